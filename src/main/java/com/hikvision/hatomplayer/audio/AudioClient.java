/*
 * Base for two-way audio clients: a subclass opens an engine for a given encoding, plays stream
 * data passed to handleVoiceStreamData, and hands captured microphone data to the registered
 * RecordDataCallback.
 */
package com.hikvision.hatomplayer.audio;

import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hpsclient.AudioParam;

public abstract class AudioClient {
    /**
     * Success value returned by open; failures return the engine's own nonzero code instead of
     * OPTION_FAIL.
     */
    public static final int OPTION_SUCCESS   = 1;
    public static final int OPTION_FAIL = 0;

    /**
     * Must be set before open, since AudioEngineClient reads useSysAEC from it while opening.
     */
    protected PlayConfig playConfig;

    protected RecordDataCallback audioDataCallback;

    public void setPlayConfig(PlayConfig playConfig){
        this.playConfig = playConfig;
    }

    public void setAudioDataCallback(RecordDataCallback dataCallback){
        this.audioDataCallback = dataCallback;
    }


    public interface RecordDataCallback {
        void onRecordData(byte[] data,int datalen);
    }

    /**
     * 启动播放
     *
     * @param audioEncodeType
     * @return
     */
    public abstract int open(int audioEncodeType);

    public abstract int openWithAAC(AudioParam param);

    /**
     * 释放播放内的数据
     */
    public abstract void stop();


    /**
     * 数据输入
     *
     * @return
     */
    public abstract int handleVoiceStreamData(byte[] data, int datalen);




}
