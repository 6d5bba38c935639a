/*
 * Abstract base for a decoder bound to one native player port, which starts as UNKNOWN_PORT. It
 * keeps the play config and the callbacks given through its setters for subclasses to use. It
 * declares stream playback, recording, capture, window, speed and file playback operations that
 * every subclass must implement. Soft decode switching and the fisheye operations have defaults
 * that do nothing and return 0.
 */
package com.hikvision.hatomplayer.decoder;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.CorrectType;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PlaceType;
import com.hikvision.hatomplayer.core.StreamType;

public abstract class VideoDecoder {

    /**
     * Result codes: 0 means success and -1 means failure. The default methods below return the
     * same 0.
     */
    public static final int OPTION_SUCCESS = 0;
    public static final int OPTION_FAIL = -1;

    /**
     * -1 marks a port not yet obtained. LocalPlayer checks ports against this value and skips
     * native calls on a match.
     */
    public static final int UNKNOWN_PORT = -1;
    protected int port = UNKNOWN_PORT;

    /**
     * 5 * 1024 * 1024 = 5242880 bytes.
     */
    public static final int PLAY_BUFFER_SIZE = 5 *1024 * 1024;//输入流缓冲区大小，单位为字节(byte)

    protected PlayConfig playConfig;
    protected PlayCallback.PrivateDataCallback mPrivateDataCallback;
    protected PlayCallback.PlayStatusCallback mPlayStatusCallback;
    protected PlayCallback.RecordCallback mRecordCallback;
    protected PlayCallback.ChangeSoftCallback mChangeSoftCallback;

    public void setPlayConfig(PlayConfig playConfig) {
        this.playConfig = playConfig;
    }

    public void setPrivateDataCallback(PlayCallback.PrivateDataCallback privateDataCallback) {
        this.mPrivateDataCallback = privateDataCallback;
    }

    public void setPlayStatusCallback(PlayCallback.PlayStatusCallback playStatusCallback) {
        this.mPlayStatusCallback = playStatusCallback;
    }

    public void setRecordCallback(PlayCallback.RecordCallback recordCallback) {
        this.mRecordCallback = recordCallback;
    }

    public void setChangeSoftCallback(PlayCallback.ChangeSoftCallback changeSoftCallback) {
        this.mChangeSoftCallback = changeSoftCallback;
    }

    /** 播放库 接口 **/

    public abstract int handleStreamHeader(byte[] pHeader, int length,StreamType streamType);

    public abstract int handleStreamData(byte[] pData, int length, StreamType streamType);

    public abstract int pause();

    public abstract int resume();

    public abstract int stop();

    public abstract int enableAudio(boolean enable);

    public abstract int startRecord(String mediaSavePath);

    public abstract int startRecordAndConvert(String mediaSavePath);

    public abstract int stopRecord();

    public abstract int screenshot(String picPath, String thumbPath);

    /**
     * Does nothing and returns 0, equal to OPTION_SUCCESS, unless overridden.
     */
    public int changeSoftDecode() {
        return 0;
    }

    public abstract JPEGData getJPEGData();

    public abstract int setSurfaceTexture(SurfaceTexture surfaceTexture);

    public abstract int setSurfaceHolder(SurfaceHolder surfaceHolder);

    public abstract int setVideoWindow(SurfaceTexture surfaceTexture);
    public abstract int setVideoWindow(SurfaceHolder surfaceHolder);

    public abstract int fast();

    public abstract int slow();

    public abstract int resetSourceBuffer();

    public abstract int resetDisplayCB();

    /** 回放库 接口 **/

    public abstract int playFile(String filePath);

    public abstract int setCurrentFrame(double progress);

    public abstract int setPrivateFatio(float playRate);

    public abstract int getFrameRate();

    public abstract int setExpectedFrameRate(float playRate);

    public abstract int setDecodeThreadNum(int threadNum);

    public abstract long getTotalTime();

    public abstract int getPlayedTime();

    public abstract long getTotalTraffic();

    public abstract long getOSDTime();

    public abstract int openDigitalZoom(Rect pRect, Rect pZoom);

    public abstract int closeDigitalZoom();

    /**
     * 设置鱼眼模式
     */
    public int setFishEyeMode(@CorrectType int correctType, @PlaceType int placeType) {
        // By default the types are ignored and 0 is returned, so a caller sees success even though
        // no fisheye mode is applied.
        return 0;
    }

    public int setFishEyeEnable(boolean enable) {
        return 0;
    }

    /**
     * Does nothing by default, so the values are used only by an override.
     */
    public void setOriginalFECParam(float centerPointX, float centerPointY, int screenWidth, int screenHeight) {

    }

    public int handleFishEyeCorrect(boolean correct, float radius, float centerHeight, float x, float y) {
        return 0;
    }
}
