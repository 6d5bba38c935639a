/*
 * Plays a local recorded file through the native Player singleton on a port the caller supplies,
 * and offers stop, seek and time queries for that port. The caller first sets the config, the
 * status callback and one render target. playFile then registers callbacks, opens the file,
 * configures overlays and the display callback, and starts rendering. Any failure releases the
 * port and returns the native error. When the file ends, FINISH is reported and the port is torn
 * down through stopPlayback, which the caller can also invoke directly.
 */
package com.hikvision.hatomplayer.decoder;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.logging.AppLog;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

class LocalPlayer implements PlayerCallBack.PlayerFileRefCB {

    /**
     * At most one of these two render targets is non-null, because each setter clears the other.
     */
    private SurfaceTexture surfaceTexture = null;
    private SurfaceHolder surfaceHolder = null;

    private PlayConfig playConfig;
    private PlayCallback.PlayStatusCallback statusCallback;

    /**
     * The player's file index notice is received here but not acted on.
     */
    @Override
    public void onFileRefDone(int playerPort) {

    }

    /**
     * setPlayConfig must be called first, because playConfig.ttfPath is dereferenced without a
     * null check. Callbacks are registered before openFile. Failures after openFile also call
     * closeFile before freePort.
     */
    public int playFile(final int port, String path) {
        // A failure before openFile only frees the port, since no file is open yet. The returned
        // value is the raw getLastError code and is not passed through ErrorCodeConverter.
        if (!Player.getInstance().setFileRefCB(port, this)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("playVideo failed! Port=" + port + " ,setFileRefCB() ErrorCode is = " + errorCode);

            Player.getInstance().freePort(port);
            return errorCode;
        }

        if (!Player.getInstance().setFileEndCB(port, new PlayerCallBack.PlayerPlayEndCB() {
            @Override
            public void onPlayEnd(int playerPort) {
                // The native layer passes the port back, and events for any other port are
                // ignored. FINISH is sent with detail "-1" before this port is stopped, closed and
                // freed.
                if (port == playerPort) {
                    if (null != statusCallback) {
                        statusCallback.onPlayerStatus(PlayCallback.Status.FINISH, "-1");
                    }
                    AppLog.info("PlayerPort=" + port + "的本地视频播放结束！");
                    stopPlayback(playerPort);
                }
            }
        })) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("playVideo failed! Port=" + port + " ,setFileEndCB() ErrorCode is = " + errorCode);

            Player.getInstance().freePort(port);
            return errorCode;
        }

        if (!Player.getInstance().openFile(port, path)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("playVideo failed! Port=" + port + " ,openFile() ErrorCode is = " + errorCode);

            Player.getInstance().freePort(port);
            return errorCode;

        }

        //设置文字、模糊、字符叠加库显示
        PlayerHelper.configureOverlay(playConfig.ttfPath, port, playConfig.privateData
                , playConfig.waterConfig != null, playConfig.waterConfig != null, null);

        // configureOverlay gets waterConfig presence for both its watermark flag and its
        // target-display flag, and a null callback, so no IVS draw callback is registered here.
        // From this point on, a failure closes the opened file before freeing the port.
        if (!PlayerHelper.setDisplayCallback(port, statusCallback)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("playVideo failed! Port=" + port + " ,setDisplayCB() ErrorCode is = " + errorCode);

            Player.getInstance().closeFile(port);
            Player.getInstance().freePort(port);
            return errorCode;
        }

        // This fails when neither setSurfaceTexture nor setSurfaceHolder has supplied a target.
        if (!startPlayback(port)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("playVideo failed! Port=" + port + " ,play() ErrorCode is = " + errorCode);

            Player.getInstance().closeFile(port);
            Player.getInstance().freePort(port);
            return errorCode;
        }

        AppLog.info("程序猿您好！接下来将由：PlayerPort=" + port + "给您播放本地录像视频");

        return 0;

    }

    /**
     * The SurfaceTexture is used through playEx when one is set. With no target at all, this
     * returns false without calling the player.
     */
    private boolean startPlayback(int port) {
        if (null != surfaceTexture) {
            return Player.getInstance().playEx(port, surfaceTexture);
        } else if (null != surfaceHolder) {
            return Player.getInstance().play(port, surfaceHolder);
        }
        return false;
    }

    /**
     * Runs stop, closeFile and freePort in that order. A failed step is only logged, and the next
     * step still runs. The method therefore returns 0, and logs the release message, even when a
     * step fails. UNKNOWN_PORT (-1) makes the call a no-op that also returns 0.
     */
    public int stopPlayback(int port) {
        if (VideoDecoder.UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, stopVideo invalid!");
            return 0;
        }

        if (!Player.getInstance().stop(port)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("MediaPlayer stop() failed! 播放库端口号是" + port + ",mErrorCode is " + errorCode);

        }

        if (!Player.getInstance().closeFile(port)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("MediaPlayer closeFile() failed! 播放库端口号是" + port + ",mErrorCode is " + errorCode);
        }

        if (!Player.getInstance().freePort(port)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("MediaPlayer freePort() failed! 播放库端口号是" + port + ",mErrorCode is " + errorCode);
        }

        AppLog.info("播放库端口号：" + port + "，释放成功");
        return 0;
    }

    /**
     * Seeks by a fraction of the file, and the time is used only as a gate. For example, 0.5 of
     * 60000 ms gives 30000, which is greater than 0, and with 1500 total frames the seek goes to
     * frame 750. A percent of 0, or a failed time query (-1), gives a time of 0 or less and
     * returns -1 without seeking.
     */
    public int setProgress(int port, double playPercent) {
        if (VideoDecoder.UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, setPlayTime invalid!");
            return -1;
        }

        //用当前总时间乘以百分比，得出时间毫秒数
        long progressTime = (long) (playPercent * getTotalTime(port));
        if (progressTime <= 0) {
            return -1;
        }

        // 按百分比换算成当前的播放帧，调用播放库的接口，从该帧开始播放
        int currentFrame = (int) (playPercent * Player.getInstance().getFileTotalFrames(port));
        if (!Player.getInstance().setCurrentFrameNum(port, currentFrame)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("MediaPlayer setCurrentFrameNum fail! playerPort=" + port
                    + "setCurrentFrameNum() ErrorCode=" + errorCode);
            return errorCode;
        }

        return 0;
    }

    /**
     * Returns -1 both for UNKNOWN_PORT and when getFileTime fails, which is logged first, so the
     * two cases share one value.
     */
    public long getTotalTime(int port) {
        if (VideoDecoder.UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, getTotalTime invalid!");
            return -1;
        }

        long totalTime = Player.getInstance().getFileTime(port);
        if (-1 == totalTime) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("MediaPlayer getTotalTime fail! playerPort=" + port
                    + "getFileTime() ErrorCode=" + errorCode);
        }

        return totalTime;
    }

    public int getPlayedTime(int port) {
        if (VideoDecoder.UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, getPlayedTime invalid!");
            return -1;
        }

        return Player.getInstance().getPlayedTime(port);
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceHolder = null;
        this.surfaceTexture = surfaceTexture;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceTexture = null;
        this.surfaceHolder = surfaceHolder;
    }

    public void setPlayConfig(PlayConfig playConfig) {
        this.playConfig = playConfig;
    }

    public void setStatusCallback(PlayCallback.PlayStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }
}
