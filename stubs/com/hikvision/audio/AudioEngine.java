/*
 * Stand-in for the audio engine library (microphone and speaker), which can't be had here. The
 * microphone is the file named by the system property audioengine.mic, read in 20 ms chunks at
 * the codec's bit rate and paced in time; the speaker is the file named by audioengine.speaker,
 * to which played data is appended. Calls out of order fail with a non-zero code.
 */
package com.hikvision.audio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioEngine {

    public static final int ERROR_ORDER = 0x80000001;
    public static final int ERROR_PARAM = 0x80000002;
    public static final int ERROR_DEVICE = 0x80000003;

    public static final int PARAM_MODE_RECORD = 1;
    public static final int PARAM_MODE_PLAY = 2;

    private final int mode;
    private boolean opened;
    private int aecType;
    private AudioCodecParam playParam;
    private AudioCodecParam recordParam;
    private AudioEngineCallBack.RecordDataCallBack recordCallback;
    private FileOutputStream speaker;
    private volatile Thread recordThread;

    public AudioEngine(int mode) {
        this.mode = mode;
    }

    public synchronized int open() {
        if (opened) return ERROR_ORDER;
        opened = true;
        return 0;
    }

    public synchronized int close() {
        if (!opened) return ERROR_ORDER;
        stopRecord();
        stopPlay();
        opened = false;
        playParam = null;
        recordParam = null;
        recordCallback = null;
        return 0;
    }

    public synchronized int setAECType(int type) {
        if (!opened) return ERROR_ORDER;
        aecType = type;
        return 0;
    }

    public synchronized int setAudioParam(AudioCodecParam param, int paramMode) {
        if (!opened) return ERROR_ORDER;
        if (param == null || param.nBitRate <= 0) return ERROR_PARAM;
        if (paramMode == PARAM_MODE_RECORD) {
            recordParam = param;
        } else if (paramMode == PARAM_MODE_PLAY) {
            playParam = param;
        } else {
            return ERROR_PARAM;
        }
        return 0;
    }

    public synchronized int setAudioCallBack(AudioEngineCallBack.RecordDataCallBack callback, int type) {
        if (!opened) return ERROR_ORDER;
        recordCallback = callback;
        return 0;
    }

    public synchronized int startPlay() {
        if (!opened || playParam == null || speaker != null) return ERROR_ORDER;
        String path = System.getProperty("audioengine.speaker");
        if (path != null) {
            try {
                speaker = new FileOutputStream(path, true);
            } catch (IOException e) {
                return ERROR_DEVICE;
            }
        }
        return 0;
    }

    public synchronized int stopPlay() {
        if (speaker != null) {
            try {
                speaker.close();
            } catch (IOException ignored) {
            }
            speaker = null;
        }
        return 0;
    }

    public synchronized int inputData(byte[] data, int size) {
        if (!opened || playParam == null) return ERROR_ORDER;
        if (speaker != null) {
            try {
                speaker.write(data, 0, size);
            } catch (IOException e) {
                return ERROR_DEVICE;
            }
        }
        return 0;
    }

    public synchronized int startRecord() {
        if (!opened || recordParam == null || recordThread != null) return ERROR_ORDER;
        String path = System.getProperty("audioengine.mic");
        if (path == null) return 0;
        InputStream mic;
        try {
            mic = new FileInputStream(path);
        } catch (IOException e) {
            return ERROR_DEVICE;
        }
        int chunk = Math.max(1, recordParam.nBitRate / 8 / 50);
        AudioEngineCallBack.RecordDataCallBack callback = recordCallback;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[chunk];
            try (InputStream in = mic) {
                for (int frame = 0; recordThread == Thread.currentThread(); frame++) {
                    int n = in.readNBytes(buffer, 0, chunk);
                    if (n <= 0) break;
                    if (callback != null) {
                        callback.onRecordDataCallBack(frame, buffer.clone(), n);
                    }
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }, "AudioEngine-record");
        recordThread = thread;
        thread.start();
        return 0;
    }

    public synchronized int stopRecord() {
        Thread thread = recordThread;
        recordThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        return 0;
    }
}
