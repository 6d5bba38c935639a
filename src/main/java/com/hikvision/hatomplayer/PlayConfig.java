/*
 * Plain settings object holding connection, decoding, audio and watermark options for a player;
 * fields are public and read directly by the components that use them.
 */
package com.hikvision.hatomplayer;

import androidx.annotation.Keep;

import com.hikvision.hpsclient.WaterConfig;

@Keep()
public class PlayConfig implements Cloneable {
    public boolean writePlayData = false;
    public String deviceSerial;
    public String verifyCode;

    public int fetchStreamType;

    public String ip;
    public int port;
    public String username;
    public String password;
    public String secretKey;

    public boolean hardDecode;
    public int playBuffer;//mediaCodec硬解播放最小缓冲数

    public int timeout;  // 超时时间
    public int qualityType = 0; //画质
    public int channelNum; //获取实时流时的通道号
    public String ttfPath; // 语音播报ttf库路径

    /**
     * AudioEngineClient maps true to AEC type 0 and false to type 1 when it opens the engine.
     */
    public boolean useSysAEC = true; //true 系统AEC， false 打开AudioEngine

    public WaterConfig waterConfig;//水印


    public boolean openPlayerLog = false;

    public boolean privateData; // 如果需要接收私有数据，这个值设为 true。默认值为 false


    /**
     * Object.clone makes a shallow copy, so a cloned config shares the same WaterConfig instance
     * and strings with the source.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
