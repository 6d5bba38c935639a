/*
 * Implements two-way audio on the AudioEngine library. open and openWithAAC build codec
 * parameters, set echo cancellation from the play config, apply the parameters to play and record
 * modes, register a record callback, then start playback and recording, closing the engine on any
 * later failure. Incoming stream packets are queued on one background thread and fed to the engine
 * only while running is true; stop and that queued work share the object's lock.
 */
package com.hikvision.hatomplayer.audio;

import com.hikvision.audio.AudioCodecParam;
import com.hikvision.audio.AudioEngine;
import com.hikvision.audio.AudioEngineCallBack;
import com.hikvision.hatomplayer.logging.AppLog;
import com.hikvision.hpsclient.AudioParam;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioEngineClient extends AudioClient {

    private AudioEngine engine;
    /**
     * One thread keeps incoming voice packets in arrival order and keeps the caller's thread from
     * blocking on the engine.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set true only after an open fully succeeds and false in stop; queued input checks it, so
     * data arriving before open or after stop is dropped.
     */
    private volatile boolean running = false;

    // Maps the device audio encode type to the AudioEngine codec parameters; null if unsupported
    private AudioCodecParam buildCodecParam(int audioEncodeType){
        // Every supported type gets mono, bit width 2 and volume 100; the branch then picks codec,
        // sample rate and bit rate, e.g. 49153 gives codec 2 at 8000 Hz and 64000 bps.
        AppLog.error("current audioEncodeType is "+Integer.toHexString(audioEncodeType));
        AudioCodecParam codec = new AudioCodecParam();
        codec.nVolume = 100;
        codec.nChannel = 1;
        codec.nBitWidth = 2;
        if (audioEncodeType == 49155) {
            codec.nCodecType = 3;
            codec.nSampleRate = 16000;
            codec.nBitRate = 16000;
        } else if (audioEncodeType == 49153) {
            codec.nCodecType = 2;
            codec.nSampleRate = 8000;
            codec.nBitRate = 64000;
        } else if (audioEncodeType == 49154) {
            codec.nCodecType = 1;
            codec.nSampleRate = 8000;
            codec.nBitRate = 64000;
        } else if (audioEncodeType == 49156) {
            codec.nCodecType = 4;
            codec.nSampleRate = 8000;
            codec.nBitRate = 16000;
        }else if (audioEncodeType == 49171){
            codec.nCodecType = 11;
            codec.nSampleRate = 48000;
            codec.nBitRate=128000;
        } else {
            // An unknown type returns null; open then closes the engine and returns its error
            // code.
            AppLog.error("the device audio type is not support by AudioEngineSDK for android ," + "type : " + audioEncodeType);
            return null;
        }

        return codec;
    }

    @Override
    public int handleVoiceStreamData(byte[] data, int datalen) {
        // Returns OPTION_SUCCESS as soon as the work is queued, whether or not the engine ends up
        // receiving the data.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor as the synchronized stop, so a queued packet either
                // reaches the engine before it is closed or sees running false and is discarded.
                synchronized (AudioEngineClient.this) {
                    if (!running){
                        return;
                    }
                    if (engine != null) {
                        engine.inputData(data, datalen);
                    }
                }
            }
        });
        return OPTION_SUCCESS;
    }


    @Override
    public int open(int audioEncodeType) {
        // An engine kept from an earlier stop is reused and opened again, since stop does not
        // clear the field.
        if(engine == null){
            engine = new AudioEngine(3);
        }

        int ret = engine.open();
        if(ret != 0){
            AppLog.error( "audio engine open failed, error:" + ret);
            return ret;
        }
        AudioCodecParam codec = buildCodecParam(audioEncodeType);
        if(codec == null){
            engine.close();
            return 64028683;
        }

        engine.setAECType(playConfig.useSysAEC?0:1);
        // 2: play mode
        ret = engine.setAudioParam(codec, 2);
        if (ret != 0) {
            AppLog.error( "audio.setAudioParam PARAM_MODE_PLAY failed, error:" + ret);
            engine.close();
            return ret;
        }

        // 1: record mode
        ret = engine.setAudioParam(codec, 1);
        if (ret != 0) {
            AppLog.error( "audio.setAudioParam PARAM_MODE_RECORDE failed, error:" + ret);
            engine.close();
            return ret;
        }

        // Captured frames go to whatever callback is set at that moment; reading the field into a
        // local once keeps the null check and the call on the same object.
        ret = engine.setAudioCallBack(new AudioEngineCallBack.RecordDataCallBack(){
            @Override
            public void onRecordDataCallBack(int iFrameNum, byte[] byData, int iSize) {
                RecordDataCallback callback = audioDataCallback;
                if(callback != null){
                    callback.onRecordData(byData,iSize);
                }
            }
        }, 2);
        if (ret != 0) {
            AppLog.error( "audio.setAudioCallBack RECORDE_DATA_CALLBACK failed, error:" + ret);
            engine.close();
            return ret;
        }

        ret = engine.startPlay();
        if (ret != 0) {
            AppLog.error( "audio.startPlay failed, error:" + ret);
            engine.close();
            return ret;
        }

        // Recording starts after playback; if it fails, playback is stopped too before close so
        // nothing is left running.
        ret = engine.startRecord();
        if (ret != 0) {
            AppLog.error( "audio.startRecord failed, error:" + ret);
            engine.stopPlay();
            engine.close();
            return ret;
        }
        AppLog.error("ISMSNetPlayer openAudioEngine success!");
        // Reached only when every step succeeded, which is what lets queued input through.
        running = true;
        return OPTION_SUCCESS;
    }

    @Override
    public int openWithAAC(AudioParam param) {
        // Only encode type 49157 is accepted here; anything else closes an existing engine and
        // returns the same error code used for unsupported types in open.
        if (param.encodeType != 49157) {
            if (engine != null) {
                engine.close();
            }
            return 64028683;
        }

        if(engine == null){
            engine = new AudioEngine(3);
        }

        int ret = engine.open();
        if(ret != 0){
            AppLog.error( "audio engine open failed, error:" + ret);
            return ret;
        }

        AudioCodecParam codec = new AudioCodecParam();
        codec.nVolume = 100;
        codec.nCodecType = 6;
        // Each -1 field means not given and falls back to a default of 1 channel, 48000 Hz, 128000
        // bps and bit width 2; e.g. channels -1 with samplerate 16000 gives mono at 16000 Hz.
        if(param.channels != -1){
            codec.nChannel = param.channels;
        }else{
            codec.nChannel = 1;
        }
        if(param.samplerate != -1) {
            codec.nSampleRate = param.samplerate;
        }else {
            codec.nSampleRate = 48000;
        }
        if(param.bitrate != -1) {
            codec.nBitRate = param.bitrate;
        }else {
            codec.nBitRate=128000;
        }
        if(param.bitsPerSample != -1){
            // 16 bits per sample maps to width 2; 8 and every other given size map to width 3.
            if(param.bitsPerSample == 8){
                codec.nBitWidth = 3;
            }else if(param.bitsPerSample == 16){
                codec.nBitWidth = 2;
            }else {
                codec.nBitWidth = 3;
            }
        }else {
            codec.nBitWidth = 2;
        }

        engine.setAECType(playConfig.useSysAEC?0:1);
        // 2: play mode
        ret = engine.setAudioParam(codec, 2);
        if (ret != 0) {
            AppLog.error( "audio.setAudioParam PARAM_MODE_PLAY failed, error:" + ret);
            engine.close();
            return ret;
        }

        // 1: record mode
        ret = engine.setAudioParam(codec, 1);
        if (ret != 0) {
            AppLog.error( "audio.setAudioParam PARAM_MODE_RECORDE failed, error:" + ret);
            engine.close();
            return ret;
        }

        ret = engine.setAudioCallBack(new AudioEngineCallBack.RecordDataCallBack(){
            @Override
            public void onRecordDataCallBack(int iFrameNum, byte[] byData, int iSize) {
                RecordDataCallback callback = audioDataCallback;
                if(callback != null){
                    callback.onRecordData(byData,iSize);
                }
            }
        }, 2);
        if (ret != 0) {
            AppLog.error( "audio.setAudioCallBack RECORDE_DATA_CALLBACK failed, error:" + ret);
            engine.close();
            return ret;
        }

        ret = engine.startPlay();
        if (ret != 0) {
            AppLog.error( "audio.startPlay failed, error:" + ret);
            engine.close();
            return ret;
        }

        ret = engine.startRecord();
        if (ret != 0) {
            AppLog.error( "audio.startRecord failed, error:" + ret);
            engine.stopPlay();
            engine.close();
            return ret;
        }
        AppLog.error("ISMSNetPlayer openAudioEngine success!");
        running = true;
        return OPTION_SUCCESS;
    }

    @Override
    public synchronized void stop() {
        // If no engine was ever created, stop returns without touching running.
        if(engine == null){
            return;
        }
        running = false;
        engine.stopRecord();
        engine.stopPlay();
        engine.close();
    }

}
