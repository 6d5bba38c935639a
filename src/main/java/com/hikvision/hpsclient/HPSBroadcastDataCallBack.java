package com.hikvision.hpsclient;

import androidx.annotation.Keep;

@Keep
public interface HPSBroadcastDataCallBack {
    /**
     * 广播数据回调函数
     *
     * @param Handle         播放会话句柄
     * @param dataType       数据类型
     * @param pDataBuf      数据
     * @param dataLen        数据长度
     */
    void onHPSBroadcastData(int Handle, int dataType, byte[] pDataBuf, int dataLen);

    /**
     * 广播异常回调
     *
     * @param Handle    回调的句柄
     * @param flag      消息接收返回参数
     * @param lErrno    异常码
     * @param strMsg    异常附带信息
     */
    void onHPSBroadcastException(int Handle, int flag, int lErrno, String strMsg);
}
