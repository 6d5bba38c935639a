package com.hikvision.hpsclient;

import androidx.annotation.Keep;

@Keep
public interface HPSDownloadDataCallback {
    /**
     * 录像文件下载数据回调函数
     *
     * @param Handle     下载录像文件返回的句柄
     * @param dataType       数据类型
     * @param buf        视频数据
     * @param dataLen        数据长度
     */
    void onHPSDownloadData(int Handle, int dataType, byte[] buf, int dataLen);

    /**
     * 录像文件下载异常回调
     *
     * @param Handle    回调的句柄
     * @param flag      消息接收返回参数
     * @param lErrno    异常码
     */
    void onHPSDownloadException(int Handle, int flag, int lErrno);
}
