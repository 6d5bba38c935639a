/*
 * Stand-in for the audio engine library's codec parameters: the fields this project sets.
 */
package com.hikvision.audio;

public class AudioCodecParam {
    public int nCodecType;
    public int nVolume;
    public int nChannel;
    public int nBitWidth;
    public int nSampleRate;
    public int nBitRate;
}
