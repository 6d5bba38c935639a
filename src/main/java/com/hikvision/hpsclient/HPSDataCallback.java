/*
 * Callback HPSClient calls with a playback session's packets and errors. DefaultHatomPlayer routes
 * the packets by dataType (head, data or finish) and turns exceptions into EXCEPTION statuses.
 * @Keep stops shrinking from renaming or removing the methods.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

@Keep
public interface HPSDataCallback {
    /**
     * 视频流数据回调函数
     *
     * @param Handle     播放会话句柄
     * @param dataType   数据类型
     * @param buf        视频数据
     * @param dataLen    数据长度
     */
    void onHPSStreamData(int Handle, int dataType, byte[] buf, int dataLen);

    /**
     * 视频流异常回调
     *
     * @param Handle    回调的句柄
     * @param flag      消息接收返回参数
     * @param lErrno    异常码
     * @param strMsg    异常附带信息
     */
    void onHPSStreamException(int Handle, int flag, int lErrno, String strMsg);
}
