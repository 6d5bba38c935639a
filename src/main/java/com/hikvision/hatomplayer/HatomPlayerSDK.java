/*
 * Initializes and shuts down the native playback library. init first binds file utilities to the
 * application, then turns app logging on or off with the debug flag at level 0, and returns
 * whether the native client library started; finishLib tears that library down.
 */
package com.hikvision.hatomplayer;

import android.app.Application;

import com.hikvision.hatomplayer.logging.AppLog;
import com.hikvision.hatomplayer.util.FileUtil;
import com.hikvision.hpsclient.HPSClient;

/**
 * 播放器SDK初始化辅助类
 */
public class HatomPlayerSDK {

    /**
     * 初始化播放库
     *
     * @param context   上下文
     * @param accessKey 用户身份标识（当前未使用）
     * @param debug    是否开启调试模式
     * @return 播放库是否初始化成功
     */
    public static boolean init(Application context, String accessKey, boolean debug){
        FileUtil.init(context);
        AppLog.setEnabled(debug);
        AppLog.setLevel(0);
        return HPSClient.initLib(debug);
    }

    public static void setAccessToken(String path) {
    }

    public static String getAccessToken(String accessKey) {
        return "";
    }

    public static void finishLib(){
        HPSClient.finishLib();
    }

    public static String getVersion() {
        return "2024-12-05 16:41:29";
    }


}
