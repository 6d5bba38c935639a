/*
 * Audio format filled by HPSClient.getAudioInfo; openAudio checks encodeType to choose openWithAAC
 * or the general open.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

/**
 * 音频参数，-1 表示未知
 */
@Keep
public class AudioParam {
    public int encodeType = -1;
    public int channels = -1;
    public int samplerate = -1;
    public int bitrate = -1;
    public int bitsPerSample = -1;
}
