package com.hikvision.hpsclient;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HPSClient
 *
 */
@Keep
@SuppressWarnings("unused")
public class HPSClient {
    public static final int HPS_MSGOPT_SERVER_TCP_ADDR = 1;// 服务器的TCP地址
    public static final int HPS_MSGOPT_NOT_SUPPORT_TRANS_PS = 2;// 设备不支持转封装
    public static final int HPS_MSGOPT_OPEN_TRANS_PS_FAIL = 3;// 设备转封装失败
    public static final int HPS_MSGOPT_DEVICE_CHANGED_ENCODE = 4;// 设备编码变更
    public static final int HPS_MSGOPT_SEND_HEARTBEAT_FAIL = 5; //发送心跳失败
    public static final int HPS_MSGOPT_NOT_TRANS_PS_STREAM = 6; //设备不支持转封装PS流
    public static final int HPS_MSGOPT_RECV_MSG_FROM_SERVER = 7; //接收到服务器反馈信息
    public static final int HPS_MSGOPT_RECV_SERVER_HEAD = 8; //接收到服务器反馈的头

    public static final int HPS_MSGNOTIFY_RECV_MSG_FROM_SERVER = 9;  //接收到服务器发来的消息

    /**
     * 码流类型
     */
    public static final int STREAM_HEAD = 1;
    public static final int STREAM_DATA = 2;
    public static final int STREAM_SDP = 10;
    public static final int STREAM_ALL_FRAME_INDEX = 11;// 所有帧索引
    public static final int STREAM_SINGLE_FRAME_INFO = 12;// 单帧数据信息
    public static final int VOICE_DATA = 18;
    public static final int STREAM_PLAYBACK_FINISH = 100;

    /**
     * Transport modes are consecutive offsets from 0x9000: RTP+TCP is 0x9001, up to TCP passive at
     * 0x9004.
     */
    public static final int RTPRTSP_TRANSMODE = 0x9000;// RTP over RTSP
    public static final int RTPTCP_TRANSMODE = RTPRTSP_TRANSMODE + 1; // RTP + TCP
    public static final int RTPUDP_TRANSMODE = RTPRTSP_TRANSMODE + 2; // RTP + UDP
    public static final int RTPTCP_INITIATIVE_TRANSMODE = RTPRTSP_TRANSMODE + 3; // RTP + TCP （TCP主动模式）
    public static final int RTPTCP_PASSITIVE_TRANSMODE = RTPRTSP_TRANSMODE + 4; //RTP + TCP （TCP被动模式）

    /**
     * One Gson per key, built lazily and reused across calls.
     */
    private static final String KEY_DEFAULT = "defaultGson";
    private static final Map<String, Gson> GSONS = new ConcurrentHashMap<>();

    static {
        // crypto and ssl are loaded ahead of the two HPSClient libraries so their symbols are
        // present when those load. Any load failure throws UnsatisfiedLinkError on first use of
        // this class.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("HPSClient");
        System.loadLibrary("HPSClientSDK");
    }

    private HPSClient() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * SDK初始化接口，使用sdk前先调用此接口初始化
     *
     * @param bHWCodec 是否硬解码
     * @return 是否成功
     */
    public static native boolean initLib(boolean bHWCodec);

    /**
     * 释放SDK，使用完毕调用
     *
     * @return 是否成功
     */
    public static native boolean finishLib();

    /**
     * 创建播放会话
     *
     * @return 会话句柄
     */
    public static native int createSession();

    /**
     * 实时预览播放
     *
     * @param Handle    播放器句柄
     * @param callback  视频流数据回调
     * @param strURL    实时视频url
     * @param token     token
     * @param waterConfig 水印配置，非必传
     * @return 是否成功
     */
    public static boolean startRealPlay(int Handle, HPSDataCallback callback, String strURL, String token,
                                        WaterConfig waterConfig) {
        // A null callback or empty URL throws NullPointerException before any native call is made.
        checkNotNull(callback, "HPSDataCallback can`t is null!");
        checkStringNotNull(strURL, "RealPlay url can`t is empty!");

        // 增加水印配置参数
        String strWatermarkConfig = "";

        // Without a watermark config, the native side gets an empty string with length 0.
        if (waterConfig != null) {
            strWatermarkConfig = getGson().toJson(waterConfig);
        }

        int tokenLength = 0;
        // A null or empty token is passed with length 0. Lengths here come from String.length(), a
        // count of UTF-16 chars.
        if (!TextUtils.isEmpty(token)) {
            tokenLength = token.length();
        }
        return startRealPlay(Handle, callback, strURL, token, tokenLength, strWatermarkConfig,
                strWatermarkConfig.length());
    }

    private static native boolean startRealPlay(int Handle, HPSDataCallback callback, String strURL, String strToken,
                                                int nTokenLen, String strWatermarkConfig, int nWatermarkConfigLen);

    /**
     * 从时间点播方式播放
     *
     * @param Handle     播放器句柄
     * @param callback   视频流数据回调
     * @param strURL     录像文件url
     * @param token      token
     * @param fromTime   开始时间
     * @param toTime     结束时间
     * @return 是否成功
     */
    @Deprecated
    public static boolean playbackByTime(int Handle, HPSDataCallback callback, String strURL, String token, AbsTime fromTime,
                                         AbsTime toTime) {
        // A null callback, URL or either AbsTime throws NullPointerException.
        checkNotNull(callback, "HPSDataCallback can`t is null!");
        checkStringNotNull(strURL, "Playback url can`t is empty!");
        checkNotNull(fromTime, "From time  can`t is null!");
        checkNotNull(toTime, "To time url can`t is null!");
        int tokenLength = 0;
        if (!TextUtils.isEmpty(token)) {
            tokenLength = token.length();
        }
        return playbackByTime(Handle, callback, strURL, token, tokenLength, fromTime, toTime);
    }

    @Deprecated
    private static native boolean playbackByTime(int Handle, HPSDataCallback callback, String strURL, String strToken,
                                                 int nTokenLen, AbsTime fromTime, AbsTime toTime);

    /**
     * 从时间点播方式播放
     *
     * @param Handle    播放器句柄
     * @param callback  视频流数据回调
     * @param strURL    录像文件url
     * @param token     token
     * @param fromTime  开始时间
     * @param toTime    结束时间
     * @param waterConfig 水印配置，非必传
     * @return 是否成功
     */
    public static boolean playbackByTimeEx(int Handle, HPSDataCallback callback, String strURL, String token, String fromTime,
                                           String toTime, WaterConfig waterConfig) {
        // Times are strings here and must be non-empty. Their format is left to the native
        // library.
        checkNotNull(callback, "HPSDataCallback can`t is null!");
        checkStringNotNull(strURL, "Playback url can`t is empty!");
        checkStringNotNull(fromTime, "From time can`t is empty!");
        checkStringNotNull(toTime, "To time can`t is empty!");

        // 增加水印配置参数
        String strWatermarkConfig = "";

        if (waterConfig != null) {
            strWatermarkConfig = getGson().toJson(waterConfig);
        }

        int tokenLength = 0;
        if (!TextUtils.isEmpty(token)) {
            tokenLength = token.length();
        }
        return playbackByTimeEx(Handle, callback, strURL, token, tokenLength, fromTime, toTime, strWatermarkConfig,
                strWatermarkConfig.length());
    }

    private static native boolean playbackByTimeEx(int Handle, HPSDataCallback callback, String strURL, String strToken,
                                                   int nTokenLen, String fromTime, String toTime, String strWatermarkConfig,
                                                   int nWatermarkConfigLen);

    /**
     * 开启语音对讲
     *
     * @param handle   播放器句柄
     * @param callback 语音数据回调
     * @param strURL   语音对讲url
     * @param token    token
     * @return 是否成功
     */
    public static boolean startVoiceTalk(int handle, HPSVoiceDataCallBack callback, String strURL, String token) {
        checkNotNull(callback, "HPSVoiceDataCallBack can`t is empty!");
        checkStringNotNull(strURL, "VoiceTalk url can`t is empty!");
        int tokenLength = 0;
        if (!TextUtils.isEmpty(token)) {
            tokenLength = token.length();
        }
        return startVoiceTalk(handle, callback, strURL, token, tokenLength);
    }

    private static native boolean startVoiceTalk(int handle, HPSVoiceDataCallBack callback, String strURL, String strToken, int nTokenLen);

    /**
     * 开启广播
     *
     * @param handle       播放器句柄
     * @param callback     广播数据回调
     * @param strURL       广播url
     * @param indexCodes   资源索引编码
     * @param token        token
     * @return 是否成功
     */
    public static boolean startBroadcast(int handle, HPSBroadcastDataCallBack callback, String strURL, String indexCodes, String token) {
        // indexCodes must be non-empty, unlike token, which may be absent.
        checkNotNull(callback, "HPSVoiceDataCallBack can`t is empty!");
        checkStringNotNull(strURL, "Broadcast url can`t is empty!");
        checkStringNotNull(indexCodes, "Broadcast indexcodes can`t is empty!");
        int tokenLength = 0;
        if (!TextUtils.isEmpty(token)) {
            tokenLength = token.length();
        }

        return startBroadcast(handle, callback, strURL, indexCodes, token, tokenLength);
    }

    private static native boolean startBroadcast(int handle, HPSBroadcastDataCallBack callback, String strURL, String strIndexCode, String strToken, int nTokenLen);

    /**
     * 开始录像文件下载
     *
     * @param Handle     下载句柄
     * @param callback   录像文件数据流回调
     * @param strURL     录像文件url
     * @param fromTime   开始时间
     * @param toTime     结束时间
     * @param token      token
     * @param waterConfig 水印配置，非必传
     * @return 是否成功
     */
    public static boolean startDownload(int Handle, HPSDownloadDataCallback callback, String strURL, String fromTime,
                                        String toTime, String token, WaterConfig waterConfig) {
        // The native download call takes the token after the time range, the same order as this
        // method's parameters and unlike playbackByTimeEx.
        checkNotNull(callback, "HPSDataCallback can`t is empty!");
        checkStringNotNull(strURL, "download url can`t is empty!");
        checkStringNotNull(fromTime, "From time can`t is empty!");
        checkStringNotNull(toTime, "To time can`t is empty!");

        // 增加水印配置参数
        String strWatermarkConfig = "";

        if (waterConfig != null) {
            strWatermarkConfig = getGson().toJson(waterConfig);
        }

        int tokenLength = 0;
        if (!TextUtils.isEmpty(token)) {
            tokenLength = token.length();
        }

        return startDownloadEx(Handle, callback, strURL, fromTime, toTime, token, tokenLength, strWatermarkConfig,
                strWatermarkConfig.length());
    }

    private static native boolean startDownloadEx(int Handle, HPSDownloadDataCallback callback, String strURL, String fromTime,
                                                  String toTime, String strToken, int nTokenLen, String strWatermarkConfig,
                                                  int nWatermarkConfigLen);

    /**
     * 销毁播放会话
     *
     * @param Handle    待销毁播放会话的句柄
     * @return 是否成功
     */
    public static native boolean destroySession(int Handle);

    /**
     * 设置RTSP超时
     *
     * @param Handle    播放器句柄
     * @param timeoutMS 毫秒
     * @return 是否成功
     */
    public static native boolean setRtspTimeout(int Handle, int timeoutMS);

    /**
     * 获取error
     *
     * @param Handle    播放器句柄
     * @return error码
     */
    public static native int getLastError(int Handle);

    /**
     * 强制刷IFrame
     *
     * @param Handle    播放器句柄
     * @return 是否成功
     */
    public static native boolean forceIFrame(int Handle);

    /**
     * 抽帧设置
     *
     * @param Handle    播放器句柄
     * @param mode      抽帧模式
     * @return 是否成功
     */
    public static native boolean setExtractFrame(int Handle, int mode);

    /**
     * 设置开始和结束时间
     *
     * @param Handle    播放器句柄
     * @param fromTime  开始时间
     * @param toTime    结束时间
     * @return 是否成功
     */
    @Deprecated
    public static native boolean randomPlayByAbs(int Handle, AbsTime fromTime, AbsTime toTime);

    /**
     * 停止播放
     *
     * @param Handle    播放器句柄
     * @return 是否成功
     */
    public static native boolean stop(int Handle);

    /**
     * 停止下载录像文件
     *
     * @param Handle    下载句柄
     * @return 是否成功
     */
    public static native boolean stopDownload(int Handle);

    /**
     * 暂停播放
     *
     * @param Handle    播放器句柄
     * @return 是否成功
     */
    public static native boolean pause(int Handle);

    /**
     * 恢复播放
     *
     * @param Handle    播放器句柄
     * @return 是否成功
     */
    public static native boolean resume(int Handle);

    /**
     * 设置倍速
     *
     * @param Handle      播放器句柄
     * @param speed        倍速
     * @return 是否成功
     */
    public static native boolean changeRate(int Handle, float speed);

    /**
     * 获取音频参数
     *
     * @param Handle 播放器句柄
     * @param param 音频参数
     * @return 是否成功
     */
    public static native boolean getAudioInfo(int Handle, AudioParam param);

    /**
     * 发送语音数据 （语音对讲使用）
     *
     * @param Handle     播放器句柄
     * @param buffer     数据包
     * @param bufferSize 包长
     * @return 是否成功
     */
    public static native boolean sendVoiceData(int Handle, byte[] buffer, int bufferSize);

    /**
     * 录制码流
     *
     * @param Handle     播放器句柄
     * @param filePath   文件录制地址
     * @return 是否成功
     */
    public static native boolean recordStream(int Handle, String filePath);

    /**
     * 云台控制（实时预览使用）
     *
     * @param Handle     播放器句柄
     * @param action     动作：开始或停止
     * @param control    控制命令
     * @param speed      速度
     * @return 是否成功
     */
    public static native boolean ptzControl(int Handle, int action, int control, int speed);

    /**
     * 云台3D定位（实时预览使用）
     *
     * @param Handle     播放器句柄
     * @param x          定位框中心的X坐标
     * @param y          定位框中心的Y坐标
     * @param width      定位框的宽度
     * @param height     定位框的高度
     * @return 是否成功
     */
    public static native boolean ptzSelZoom(int Handle, int x, int y, int width, int height);

    /**
     * 云台预置点设置、清除和调用（实时预览使用）
     *
     * @param Handle      播放器句柄
     * @param action      预置点操作
     * @param presetIndex 预置点编号
     * @return 是否成功
     */
    public static native boolean ptzPreset(int Handle, int action, int presetIndex);

    /**
     * 云台巡航（实时预览使用）
     *
     * @param Handle      播放器句柄
     * @param action      巡航操作：开始或停止
     * @param cruiseIndex 巡航轨迹编号
     * @return 是否成功
     */
    public static native boolean ptzCruise(int Handle, int action, int cruiseIndex);

    /**
     * 切换码流（实时预览使用）
     *
     * @param Handle      播放器句柄
     * @param qualityType 码流号
     * @return 是否成功
     */
    public static native boolean changeStream(int Handle, int qualityType);

    /**
     * 检测空对象，对象为空则抛出异常
     *
     * @param reference    待检测对象
     * @param errorMessage 异常信息
     * @return 检测通过的对象
     */
    private static <T> T checkNotNull(T reference, @Nullable String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    /**
     * 检测字符串，为空则抛出异常
     *
     * @param str          字符串
     * @param errorMessage 异常信息
     * @return 字符串
     */
    private static String checkStringNotNull(String str, @Nullable String errorMessage) {
        if (TextUtils.isEmpty(str)) {
            throw new NullPointerException(errorMessage);
        }
        return str;
    }

    /**
     * 获取Gson，默认Config
     */
    private static Gson getGson() {
        // Two threads may each build a Gson. The later put wins, and both instances have the same
        // settings.
        Gson gson = GSONS.get(KEY_DEFAULT);
        if (gson == null) {
            gson = new GsonBuilder()
                    .serializeNulls()
                    .disableHtmlEscaping()
                    .create();
            GSONS.put(KEY_DEFAULT, gson);
        }
        return gson;
    }
}
