/*
 * Decodes and renders a live or recorded video stream through the PlayM4 Player singleton, using
 * the inherited port, which stays UNKNOWN_PORT until a stream header or a file opens one.
 * handleStreamHeader opens a port and starts playback on whichever surface was set last,
 * handleStreamData then feeds bytes into it, and stop releases it; most other controls return -1
 * while no port is open. Recording installs a pre-record callback that either writes raw chunks to
 * a file or pipes them through a FormatConverter. Fish-eye correction runs as a sequence:
 * setFishEyeEnable(true), setFishEyeMode, setOriginalFECParam, then repeated handleFishEyeCorrect.
 * Local file playback is handed to a LocalPlayer that is given the same config, surface and status
 * callback.
 */
package com.hikvision.hatomplayer.decoder;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.conversion.FormatConverter;
import com.hikvision.hatomplayer.conversion.HikFormatConverter;
import com.hikvision.hatomplayer.core.CorrectType;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.logging.AppLog;
import com.hikvision.hatomplayer.util.FileUtil;
import com.hikvision.hatomplayer.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.Player.CYCLE_PARAM;
import org.MediaPlayer.PlayM4.Player.FISHEYE_PARAM;
import org.MediaPlayer.PlayM4.Player.MPFloat;
import org.MediaPlayer.PlayM4.Player.MPInteger;
import org.MediaPlayer.PlayM4.Player.MPRect;
import org.MediaPlayer.PlayM4.Player.MPSystemTime;
import org.MediaPlayer.PlayM4.Player.PTZ_PARAM;
import org.MediaPlayer.PlayM4.Player.SRTRANS_ELEMENT;
import org.MediaPlayer.PlayM4.Player.SRTRANS_PARAM;
import org.MediaPlayer.PlayM4.PlayerCallBack;

/**
 * 播放解码器，实现了{@link VideoDecoder}的功能。主要调用 PlayM4 播放库实现功能的类
 *
 */
public class PlayerDecoder extends VideoDecoder {
    /**
     * Header that opened the current port. handleStreamHeader compares each new header against it,
     * so a repeated identical header keeps the running port instead of reopening it. stop() clears
     * it after releasing the port, so the next header always opens afresh.
     */
    private byte[] lastHeader = null;
    /**
     * Becomes true once a record call succeeds, so stop() tears the record down even before any
     * pre-record data arrives.
     */
    private boolean recording = false;
    /**
     * Render targets. The two setters keep at most one of them non-null, and every
     * window-dependent helper (playPort, setDisplayRegion, setFECWindow, detachVideoWindow,
     * restoreVideoWindow) tries the texture first, then the holder, and returns false when neither
     * is set.
     */
    private SurfaceTexture surfaceTexture = null;
    private SurfaceHolder surfaceHolder = null;

    /**
     * Raw-record output. startRawRecord creates recordFile, and recordStream is opened lazily on
     * the first chunk written. Both are cleared together when a write fails or the record is
     * closed.
     */
    private FileOutputStream recordStream = null;
    private File recordFile = null;
    /**
     * Running sum of dataLen over every handleStreamData call. It is not reset anywhere in this
     * class, including by stop().
     */
    private long totalTraffic = 0;

    /**
     * Reused across getOSDTime calls, so each query does not allocate a new calendar and a new
     * native time struct.
     */
    private Calendar osdCalendar = null;
    private MPSystemTime systemTime = null;

    /**
     * Image size passed to setOriginalFECParam and used by handleFishEyeCorrect to scale pointer
     * coordinates. Both stay 0 until that call.
     */
    private int imageWidth = 0, imageHeight = 0;
    /**
     * FEC sub-port returned by getPortFEC for the active correction mode, or UNKNOWN_PORT.
     * fishEyeEnabled records whether enableFEC succeeded on the main port, and setFishEyeMode
     * refuses to run while it is false.
     */
    private int fishEyePort = UNKNOWN_PORT;
    private boolean fishEyeEnabled;

    /**
     * Correction mode set by the last successful setFishEyeMode. It selects the branch taken in
     * setOriginalFECParam and handleFishEyeCorrect.
     */
    @CorrectType
    private int fishEyeType;

    /**
     * PTZ state for fish-eye dragging: the position at drag start, the current position, and the
     * two floats that setPTZ2Window fills and setFishEyeParam then sends back. setOriginalFECParam
     * creates them on first use, and resetFishEye drops them.
     */
    private PTZ_PARAM originalPtzParam = null;
    private PTZ_PARAM correctedPtzParam = null;
    private MPFloat ptzFloatX, ptzFloatY;
    /**
     * FEC parameters read back by getFishEyeParam. While this is null, handleFishEyeCorrect skips
     * the PTZ, 180 and 360 branches.
     */
    private FISHEYE_PARAM fishEyeParam;
    /**
     * True while playbackController owns the port for file playback. stop, setCurrentFrame,
     * getTotalTime and getPlayedTime branch on it.
     */
    private boolean filePlayback = false;
    private LocalPlayer playbackController = new LocalPlayer();

    /**
     * Converter used by startRecordAndConvert. One instance is reused across records: createHandle
     * runs at start, and stop plus destroyHandle run on stop or on failure.
     */
    private FormatConverter streamFormatter = new HikFormatConverter();

    @Override
    public void setPlayConfig(PlayConfig playConfig) {
        // Forwards the config to the file player too, so local file playback gets the same
        // settings as stream playback.
        super.setPlayConfig(playConfig);

        playbackController.setPlayConfig(playConfig);
    }

    @Override
    public void setPlayStatusCallback(PlayCallback.PlayStatusCallback callback) {
        // The same status callback is handed to the file player, so both playback paths report to
        // one listener.
        super.setPlayStatusCallback(callback);

        playbackController.setStatusCallback(callback);
    }

    @Override
    public int handleStreamHeader(byte[] header, int headerLen, StreamType streamType) {
        // Arrays.equals is true for equal contents and also for two nulls. An identical header
        // therefore returns 0 and keeps the current port, and a null header while lastHeader is
        // null also returns 0 without opening anything. Any different header releases the old port
        // and opens a new one.
        if (Arrays.equals(lastHeader, header)) {
            return 0;
        } else {
            return openStreamWithHeader(header, headerLen, streamType);
        }
    }

    @Override
    public int handleStreamData(byte[] data, int dataLen, StreamType streamType) {
        // The bytes are counted before they are fed, so the traffic total includes chunks the
        // player rejects. A failed inputData is only logged, and the caller always gets 0.
        totalTraffic += dataLen;
        if (!Player.getInstance().inputData(port, data, dataLen)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("An exception occurs with Player inputData(), PlayerPort=" + port + ",ErrorCode is = " + errorCode);
        }

        return 0;
    }

    @Override
    public int pause() {
        // Pause and resume use the same library call: flag 1 here and flag 0 in resume. A failure
        // returns the code mapped through ErrorCodeConverter.
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, pause invalid!");
            return -1;
        }
        if (!Player.getInstance().pause(port, 1)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("pause fail! playerPort=" + port + "pause() ErrorCode=" + errorCode);
            return errorCode;
        }
        AppLog.info("Player pausing play! playerPort=" + port);
        return 0;
    }

    @Override
    public int resume() {
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current  PlayerPort is -1, resume invalid!");
            return -1;
        }
        if (!Player.getInstance().pause(port, 0)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player resume fail! playerPort=" + port + "resume() ErrorCode=" + errorCode);
            return errorCode;
        }
        AppLog.info("Player resume play! playerPort=" + port);
        return 0;
    }

    @Override
    public int stop() {
        // Recording is stopped first, while port is still valid. stopRecord needs the port to
        // detach the pre-record callback and returns early on UNKNOWN_PORT.
        if (recording) {
            AppLog.info("Current This player stopping record........................");
            stopRecord();
        }

        // In file mode the LocalPlayer owns the port and tears it down itself. Stream playback
        // goes through releasePort instead. Both branches return 0 whatever the release reports.
        if (filePlayback) {
            playbackController.stopPlayback(port);
            port = UNKNOWN_PORT;
            filePlayback = false;
            return 0;
        } else {
            releasePort();
            // Cleared so that the next header, even one identical to the previous, opens a fresh
            // port.
            lastHeader = null;
            return 0;
        }
    }

    @Override
    public int enableAudio(boolean open) {
        // Sound is started per port, but stopSound takes no port. Its error is still read from
        // this port.
        if (UNKNOWN_PORT == port) {
            AppLog.error("Current PlayerPort is -1, openAudio invalid!");
            return -1;
        }
        if (open) {
            if (!Player.getInstance().playSound(port)) {
                int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
                AppLog.error("playSound failed! Port=" + port + "，ErrorCode = " + errorCode);
                return errorCode;
            }
        } else {
            if (!Player.getInstance().stopSound()) {
                int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
                AppLog.error("stopSound failed! Port=" + port + "，ErrorCode = " + errorCode);
                return errorCode;
            }
        }
        AppLog.info("声音操作 success! playerPort=" + port);
        return 0;
    }

    @Override
    public int startRecord(String mediaSavePath) {
        // Raw recording writes the player's pre-record chunks straight to mediaSavePath through
        // startRawRecord. Error codes from that helper are returned unchanged.
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, startRecord invalid!");
            return -1;
        }

        if (TextUtils.isEmpty(mediaSavePath)) {
            AppLog.error("Player startRecord failed, mediaFilePath is empty!");
            return -1;
        }

        int ret = startRawRecord(mediaSavePath, port);
        if (ret != 0) return ret;

        AppLog.info("Player start record! playerPort=" + port);
        return 0;
    }

    @Override
    public int startRecordAndConvert(String mediaSavePath) {
        // Same checks as startRecord, but the chunks go through streamFormatter, which writes the
        // converted output to mediaSavePath.
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, startRecord invalid!");
            return -1;
        }

        if (TextUtils.isEmpty(mediaSavePath)) {
            AppLog.error("Player startRecord failed, mediaFilePath is empty!");
            return -1;
        }

        int ret = startRecordConvert(mediaSavePath, port);
        if (ret != 0) return ret;

        AppLog.info("Player start record! playerPort=" + port);
        return 0;
    }

    @Override
    public int stopRecord() {
        // The callback is detached and the flag cleared before the converter is stopped, so no
        // further chunk is handed to the converter after it is torn down. Both record modes are
        // undone together: the converter is stopped and destroyed even after a raw record, and
        // closeRecordFile returns at once when no file stream was opened.
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, stopRecord invalid!");
            return -1;
        }

        Player.getInstance().setPreRecordCallBackEx(port, null);
        Player.getInstance().setPreRecordFlag(port, false);
        streamFormatter.stop();
        streamFormatter.destroyHandle();
        recording = false;
        // The record-time listener is dropped here, so a later record needs it registered again.
        mRecordCallback = null;
        closeRecordFile();
        AppLog.info("Player stop record! playerPort=" + port);
        return 0;
    }

    @Override
    public int screenshot(String picPath, @Nullable String thumbPath) {
        // Either path may be empty, but not both. Only the full picture decides the result: a
        // failed thumbnail is logged and the method still returns 0.
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, capture invalid!");
            return -1;
        }

        if (TextUtils.isEmpty(picPath) && TextUtils.isEmpty(thumbPath)) {
            AppLog.error("Player captureBitmap failed, path is empty!");
            return -1;
        }

        JPEGData data = getJPEGData();
        if (data == null) {
            AppLog.error("Player captureBitmap getJPEGData failed !");
            return -1;
        }

        if (FileUtil.createPictureFile(picPath, data)) {
            if (!FileUtil.createThumbnailFile(thumbPath, data)) {
                AppLog.error("Player createThumbnailFile failed !");
            }

            AppLog.debug("Player createPictureFile success ! bitmapPath = " + picPath);
            return 0;
        } else {
            AppLog.error("Player createPictureFile failed !");
            return -1;
        }
    }

    @Override
    public JPEGData getJPEGData() {
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, getJPEGData invalid!");
            return null;
        }

        // Grabs the current frame as JPEG through PlayerHelper. screenshot treats a null result as
        // failure.
        return PlayerHelper.getJpegData(port);
    }

    @Override
    public int setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // Only stores the target. The texture takes effect at the next play, FEC-window or
        // display-region call, not on a port that is already playing. Clearing the holder keeps
        // the two targets mutually exclusive.
        this.surfaceTexture = surfaceTexture;
        this.surfaceHolder = null;
        playbackController.setSurfaceTexture(surfaceTexture);

        return 0;
    }

    @Override
    public int setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceTexture = null;
        // Mirror of setSurfaceTexture: the holder becomes the only stored target, and the file
        // player gets it as well.
        this.surfaceHolder = surfaceHolder;
        playbackController.setSurfaceHolder(surfaceHolder);

        return 0;
    }

    @Override
    public int setVideoWindow(SurfaceTexture surfaceTexture) {
        // Rebinds region 0 of the open port to the given texture directly. The stored
        // surfaceTexture field is not updated, so later FEC or zoom calls still use the target set
        // through setSurfaceTexture.
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, setVideoWindow invalid!");
            return -1;
        }

        if (!Player.getInstance().setVideoWindowEx(port, 0, surfaceTexture)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.info("setVideoWindow fail! playerPort=" + port + "setVideoWindowEx() ErrorCode=" + errorCode);

            return errorCode;
        }
        return 0;
    }

    @Override
    public int setVideoWindow(SurfaceHolder surfaceHolder) {
        // Holder variant of the call above. It also leaves the stored surfaceHolder untouched.
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, setVideoWindow invalid!");
            return -1;
        }
        if (!Player.getInstance().setVideoWindow(port, 0, surfaceHolder)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.info("setVideoWindow fail! playerPort=" + port + "setVideoWindow() ErrorCode=" + errorCode);

            return errorCode;
        }
        return 0;
    }

    @Override
    public int fast() {
        // Steps the playback speed up through the library. With no port it returns -1 without
        // logging, as slow() does.
        if (UNKNOWN_PORT == port) {
            return -1;
        }

        if (!Player.getInstance().fast(port)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player fast fail! playerPort=" + port + " ErrorCode=" + errorCode);
            return errorCode;
        }

        return 0;
    }

    @Override
    public int slow() {
        if (UNKNOWN_PORT == port) {
            return -1;
        }

        if (!Player.getInstance().slow(port)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player slow fail! playerPort=" + port + " ErrorCode=" + errorCode);
            return errorCode;
        }

        return 0;
    }

    @Override
    public int resetSourceBuffer() {
        // Unlike most controls, this returns 0 when no port is open, since there is no buffer to
        // clear.
        if (UNKNOWN_PORT == port) {
            return 0;
        }

        if (!Player.getInstance().resetSourceBuffer(port)) {
            int errCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("resetSourceBuffer failed, errorCode is " + errCode);
            return errCode;
        }

        return 0;
    }

    @Override
    public int resetDisplayCB() {
        // Re-registers the display callback built from the current mPlayStatusCallback.
        // changeSoftDecode replaces that callback with its own, and this call restores it. Returns
        // 0 when no port is open.
        if (UNKNOWN_PORT == port) {
            return 0;
        }

        if (!PlayerHelper.setDisplayCallback(port, mPlayStatusCallback)) {
            int errCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("resetSourceBuffer failed, errorCode is " + errCode);
            return errCode;
        }

        return 0;
    }

    @Override
    public long getTotalTraffic() {
        return totalTraffic;
    }

    @Override
    public long getOSDTime() {
        // Reads the player's system time for the port and converts it to epoch milliseconds in the
        // default time zone.
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, getOSDTime invalid!");
            return -1;
        }

        if (null == systemTime) {
            systemTime = new MPSystemTime();
        }

        // The fields are zeroed before each query. A call that reports success but fills nothing
        // then leaves year 0, which the check below rejects.
        systemTime.month = 0;
        systemTime.year = 0;
        systemTime.sec = 0;
        systemTime.min = 0;
        systemTime.hour = 0;
        systemTime.day = 0;
        if (!Player.getInstance().getSystemTime(port, systemTime)) {
            int ret = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player getSystemTime() failed, errorCode is " + ret);
            return -1;
        }

        int year = systemTime.year;
        int month = systemTime.month;
        int day = systemTime.day;
        int hour = systemTime.hour;
        int min = systemTime.min;
        int sec = systemTime.sec;
        if (year == 0) {
            int ret = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player getSystemTime() error, year == 0 and  errorCode is " + ret);
            return -1;
        }
        if (null == osdCalendar) {
            osdCalendar = new GregorianCalendar();
        }
        // Calendar months are zero-based while the player's month is one-based, so month 12
        // becomes Calendar.DECEMBER (11). Milliseconds are cleared because set(...) leaves that
        // field alone, and the result would otherwise carry milliseconds from an earlier moment.
        osdCalendar.set(year, month - 1, day, hour, min, sec);
        osdCalendar.set(Calendar.MILLISECOND, 0);
        return osdCalendar.getTimeInMillis();
    }

    @Override
    public int openDigitalZoom(@NonNull Rect rect, @NonNull Rect windowSize) {
        Util.checkNotNull(rect, "Rect is null");
        Util.checkNotNull(windowSize, "Rect is null");

        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, openDigitalZoom invalid!");
            return -1;
        }

        MPInteger pWidth = new MPInteger();
        MPInteger pHeight = new MPInteger();
        if (!Player.getInstance().getPictureSize(port, pWidth, pHeight)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("getPictureSize failed! Port=" + port + "，ErrorCode = " + errorCode);
            return errorCode;
        }

        // Maps the selection from view pixels to picture pixels. Only the horizontal ratio sizes
        // the region, while left and top are scaled per axis. Example: a 1920x1080 picture in a
        // 960x540 window, with a 480 px wide selection at offset (240, 135), gives rateX 0.5 and a
        // 960x540 region at (480, 270).
        float rateX = (float) (rect.width() * 1.0 / windowSize.width());
        float width = rateX * pWidth.value;
        float height = rateX * pHeight.value;
        float left = (float) (pWidth.value * Math.abs(windowSize.left - rect.left) * 1.0 / windowSize.width());
        float top = (float) (pHeight.value * Math.abs(windowSize.top - rect.top) * 1.0 / windowSize.height());

        MPRect mpRect = new MPRect();
        mpRect.left = (int) left;
        mpRect.top = (int) top;
        mpRect.right = (int) (width + left);
        mpRect.bottom = (int) (height + top);

        // Region 0 is set with show mode 1 on whichever surface is stored. The call fails when
        // neither surface is set.
        if (!setDisplayRegion(port, 0, mpRect, 1)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("setDisplayRegion failed! Port=" + port + "，ErrorCode = " + errorCode + "，openDigitalZoom failed");
            return errorCode;
        } else {
            AppLog.info("Player openDigitalZoom success! playerPort=" + port);
        }
        return 0;
    }

    @Override
    public int closeDigitalZoom() {
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, closeDigitalZoom invalid!");
            return -1;
        }
        // A null source rectangle for region 0 is how the zoom is ended here.
        if (!setDisplayRegion(port, 0, null, 1)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("setDisplayRegion failed! Port=" + port + "，ErrorCode = " + errorCode + "，closeDigitalZoom failed");
            return errorCode;
        } else {
            AppLog.info("Player closeDigitalZoom success! playerPort=" + port);
        }
        return 0;
    }

    @Override
    public int setFishEyeMode(int correctType, int placeType) {
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, openFishEyeMode invalid!");
            return -1;
        }

        if (!fishEyeEnabled) {
            return -1;
        }

        // Only the first FEC window needs the main video window detached
        boolean firstWindow = true;

        // Selecting a new mode replaces the current FEC port. Because the main window was already
        // detached for the first one, firstWindow turns false.
        if (UNKNOWN_PORT != fishEyePort) {
            AppLog.info("PortFEC:" + fishEyePort + "--->Current playing FEC ，deleting this port........................");
            Player.getInstance().delPortFEC(port, fishEyePort);
            fishEyePort = UNKNOWN_PORT;
            firstWindow = false;
        }

        // Only return values 2 to 5 count as a usable FEC sub-port. Any other value turns fish-eye
        // off on the main port and puts the video window back, so the caller must enable fish-eye
        // again before retrying.
        int fecPort = Player.getInstance().getPortFEC(port, placeType, correctType);
        AppLog.error("openFishEyeMode Player getPortFEC=" + fecPort);
        if (fecPort <= 5 && fecPort >= 2) {

            // A failure at either window step unwinds the same way: delete the new sub-port,
            // disable FEC, clear fishEyeEnabled and reattach region 0 to the stored surface. Any
            // previous sub-port was already deleted above, so no FEC port remains afterwards.
            if (!detachVideoWindow(port, firstWindow)) {
                int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
                AppLog.error("openFishEyeMode failed! Port=" + port + " ,setVideoWindowEx() ErrorCode is = " + errorCode);
                Player.getInstance().delPortFEC(port, fecPort);
                Player.getInstance().disableFEC(port);
                fishEyeEnabled = false;
                restoreVideoWindow(port, 0);
                return errorCode;
            }
            if (!setFECWindow(port, fecPort)) {
                int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
                AppLog.error("openFishEyeMode failed! Port=" + port + " ,setWnd() ErrorCode is = " + errorCode);
                Player.getInstance().delPortFEC(port, fecPort);
                Player.getInstance().disableFEC(port);
                fishEyeEnabled = false;
                restoreVideoWindow(port, 0);
                return errorCode;
            }
            // fishEyeType is only assigned on success. A failed switch leaves the previous type in
            // place while fishEyePort is UNKNOWN_PORT.
            fishEyePort = fecPort;
            fishEyeType = correctType;
            AppLog.info("openFishEyeMode success! FishEyePort=" + fishEyePort);
            return 0;
        } else {
            fishEyeEnabled = false;
            Player.getInstance().disableFEC(port);
            restoreVideoWindow(port, 0);
            return -1;
        }
    }

    @Override
    public void setOriginalFECParam(float ptzX, float ptzY, int width, int height) {
        // Called at the start of a drag. It creates the PTZ holders on first use, records the
        // image size, and reads the current FEC parameters into fishEyeParam for
        // handleFishEyeCorrect.
        if (originalPtzParam == null) {
            originalPtzParam = new PTZ_PARAM();
        }
        if (correctedPtzParam == null) {
            correctedPtzParam = new PTZ_PARAM();
        }
        if (ptzFloatX == null) {
            ptzFloatX = new MPFloat();
        }
        if (ptzFloatY == null) {
            ptzFloatY = new MPFloat();
        }
        imageWidth = width;
        imageHeight = height;
        fishEyeParam = getFishEyeParam();

        switch (fishEyeType) {
            case CorrectType.FEC_CORRECT_PTZ:
                // PTZ stores positions as fractions of the image size. For example, x 960 on
                // width 1920 gives 0.5. Width and height must be non-zero, since float division by
                // zero yields Infinity or NaN rather than throwing.
                originalPtzParam.ptzPositionX = ptzX / imageWidth;
                originalPtzParam.ptzPositionY = ptzY / imageHeight;
                // When the stored PTZ position is exactly the centre (0.5, 0.5), the view is first
                // moved to (0.49, 0.49) with update type 8. The parameters are then read again, so
                // later PTZ math starts from the shifted position.
                if (fishEyeParam.ptzParam.ptzPositionX == 0.5 && fishEyeParam.ptzParam.ptzPositionY == 0.5) {
                    setFishEyeParam(8, 0.0F, 0.0F, 0.49f, 0.49f, 0.0f, 0.0f, 0.0f, 0.0f);
                    fishEyeParam = getFishEyeParam();
                }
                break;
            case CorrectType.FEC_CORRECT_180:
            case CorrectType.FEC_CORRECT_360:
                // The 180 and 360 modes pan horizontally only, so only x is kept, in pixels.
                originalPtzParam.ptzPositionX = ptzX;
                break;
            case CorrectType.FEC_CORRECT_SEMISPHERE:
            case CorrectType.FEC_CORRECT_CYLINDER:
            case CorrectType.FEC_CORRECT_CYLINDER_SPLIT:
            case CorrectType.FEC_CORRECT_PLANET:
                // The 3D modes keep both coordinates in pixels. handleFishEyeCorrect subtracts
                // them from the pointer position to get the drag distance.
                originalPtzParam.ptzPositionX = ptzX;
                originalPtzParam.ptzPositionY = ptzY;
                break;
            default:
                break;
        }
    }

    @Override
    public int handleFishEyeCorrect(boolean correct, float radius, float centerHeight, float x, float y) {
        int ret;
        // PTZ, 180 and 360 act only after setOriginalFECParam has filled fishEyeParam. Errors from
        // this method are raw library codes, not passed through ErrorCodeConverter. Any other type
        // does nothing and returns 0.
        switch (fishEyeType) {
            case CorrectType.FEC_CORRECT_PTZ:
                if (fishEyeParam != null) {
                    // The current pointer is normalized the same way as the start point.
                    // setPTZ2Window turns the pair into a new PTZ position in ptzFloatX and
                    // ptzFloatY, which is then sent with update type 2 and radius as zoom when
                    // correct is true, or with type 8 and no zoom otherwise.
                    correctedPtzParam.ptzPositionX = x / imageWidth;
                    correctedPtzParam.ptzPositionY = y / imageHeight;
                    if (!Player.getInstance().setPTZ2Window(port, fishEyePort, fishEyeParam.ptzParam, originalPtzParam, correctedPtzParam, ptzFloatX, ptzFloatY)) {
                        int errorCode = Player.getInstance().getLastError(port);
                        AppLog.error("handleFishEyePTZ FEC_CORRECT_PTZ failed!  setPTZ2Window() ErrorCode is = " + errorCode);
                        return errorCode;
                    }

                    if (correct) {
                        ret = setFishEyeParam(2, radius, 0.0f, ptzFloatX.fValue, ptzFloatY.fValue, 0.0f, 0.0f, 0.0f, 0.0f);
                        if (ret != 0) {
                            AppLog.error("setParamFEC FEC_CORRECT_PTZ failed!");
                            return ret;
                        }
                    } else {
                        ret = setFishEyeParam(8, 0.0f, 0.0f, ptzFloatX.fValue, ptzFloatY.fValue, 0.0f, 0.0f, 0.0f, 0.0f);
                        if (ret != 0) {
                            AppLog.error("setParamFEC FEC_CORRECT_PTZ failed!");
                            return ret;
                        }
                    }
                }
                break;
            case CorrectType.FEC_CORRECT_180:
                if (fishEyeParam != null) {
                    // The horizontal drag is mapped to degrees across the image width, added to
                    // the offset read at drag start, and clamped to 0..180. Example: width 1920, a
                    // 480 px drag and a start offset of 30 give 45 + 30 = 75.
                    float moveX = x - originalPtzParam.ptzPositionX;
                    float offset = 180.0f / imageWidth * moveX + fishEyeParam.wideScanOffset;
                    if (offset < 0) {
                        offset = 0.0f;
                    } else if (offset > 180.0f) {
                        offset = 180.0f;
                    }
                    ret = setFishEyeParam(4, 0.0f, offset, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                    if (ret != 0) {
                        AppLog.error("setParamFEC FEC_CORRECT_180 failed!");
                        return ret;
                    }
                }
                break;

            case CorrectType.FEC_CORRECT_360:
                if (fishEyeParam != null) {
                    // Same mapping over 360 degrees, but out-of-range results jump to the opposite
                    // end instead of clamping: -10 becomes 360 and 370 becomes 0. Example: width
                    // 1920, a 960 px drag and a start offset of 300 give 480, which is sent as 0.
                    float moveX = x - originalPtzParam.ptzPositionX;
                    float offset = 360.0f / imageWidth * moveX + fishEyeParam.wideScanOffset;
                    if (offset < 0) {
                        offset = 360.0f;
                    } else if (offset > 360.0f) {
                        offset = 0.0f;
                    }
                    ret = setFishEyeParam(4, 0.0f, offset, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                    if (ret != 0) {
                        AppLog.error("setParamFEC FEC_CORRECT_360 failed!");
                        return ret;
                    }
                }
                break;
            case CorrectType.FEC_CORRECT_SEMISPHERE:
            case CorrectType.FEC_CORRECT_CYLINDER:
            case CorrectType.FEC_CORRECT_CYLINDER_SPLIT:
            case CorrectType.FEC_CORRECT_PLANET:
                // In correct mode both angles stay zero, and only centerHeight is sent as the
                // value of the rotation.
                float angle1 = 0F;
                float angle2 = 0F;
                if (correct) {
                    if (fishEyeType == CorrectType.FEC_CORRECT_SEMISPHERE) {
                        // In correct mode the pixel centre height is scaled by image height, with
                        // factor 3 for SEMISPHERE, 4 for CYLINDER and 2 for CYLINDER_SPLIT. PLANET
                        // passes the raw value. For example, 540 px on a 1080 px image under
                        // SEMISPHERE gives 1.5.
                        centerHeight = centerHeight * 3 / imageHeight;
                    } else if (fishEyeType == CorrectType.FEC_CORRECT_CYLINDER) {
                        centerHeight = centerHeight * 4 / imageHeight;
                    } else if (fishEyeType == CorrectType.FEC_CORRECT_CYLINDER_SPLIT) {
                        centerHeight = centerHeight * 2 / imageHeight;
                    }

                    ret = setFish3DRotate(angle1, angle2, 0.0f, centerHeight, 0);
                    if (ret != 0) {
                        AppLog.error("setFish3DRotate FEC_CORRECT_PTZ failed!");
                        return ret;
                    }
                } else {
                    // Rotate mode. The drag in pixels from the start point is zeroed on any axis
                    // that moved under 5 px, then divided by three times the image size. The
                    // vertical drag drives the X axis and the horizontal drag drives the Y axis.
                    // Example: a 300 px drag to the right on a 1920 px wide image gives angleY 300
                    // / 5760 ≈ 0.052.
                    angle1 = x - originalPtzParam.ptzPositionX;
                    if (Math.abs(angle1) < 5.0f) {
                        angle1 = 0.0f;
                    }
                    angle2 = y - originalPtzParam.ptzPositionY;
                    if (Math.abs(angle2) < 5.0f) {
                        angle2 = 0.0f;
                    }
                    float angleX = angle2 / (imageHeight * 3);
                    float angleY = angle1 / (imageWidth * 3);

                    ret = setFish3DRotate(angleX, angleY, 0.0f, 0.0f, 0);
                    if (ret != 0) {
                        AppLog.error("setFish3DRotate FEC_CORRECT_PTZ failed!");
                        return ret;
                    }
                }
                break;
        }
        return 0;
    }

    @Override
    public int setFishEyeEnable(boolean enable) {
        // Enabling only turns FEC on for the main port; a mode must still be chosen with
        // setFishEyeMode. Disabling goes through resetFishEye, which also drops the PTZ state.
        if (enable) {
            return enableFishEye();
        } else {
            return resetFishEye();
        }
    }

    @Override
    public int changeSoftDecode() {
        if (UNKNOWN_PORT == port) {
            return -1;
        }

        // The port is copied so that the callback compares frames against the port in use at this
        // moment, even if this.port changes later.
        int portNum = port;
        int type = Player.getInstance().getDecoderType(portNum);
        // Decoder type 1 means hardware decoding. A one-shot display callback reports success on
        // the first frame displayed for this port after the switch. The changed flag is a
        // one-element array so the anonymous class can set it, and it limits the report to a
        // single call. This callback replaces the one set when the stream was opened.
        if (type == 1) {
            AppLog.error("current is HardDecode, switchToSoft ");
            final boolean[] changed = new boolean[1];
            if (!Player.getInstance().setDisplayCB(portNum, new PlayerCallBack.PlayerDisplayCB() {
                @Override
                public void onDisplay(int displayPort, byte[] pBuf, int size, int width, int height, int stamp, int frameType, int reserved) {
                    if (portNum == displayPort) {
                        if (!changed[0]) {
                            changed[0] = true;
                            if (mChangeSoftCallback != null) {
                                mChangeSoftCallback.changeResult(true);
                            }
                        }
                    }
                }
            })) {
                // A failure at either step is reported to mChangeSoftCallback with false and also
                // returned as the converted error code.
                int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(portNum));
                AppLog.error("setDisplayCB failed! Port=" + portNum + " ,switchToSoft() ErrorCode is = " + errorCode);
                if (mChangeSoftCallback != null) {
                    mChangeSoftCallback.changeResult(false);
                }
                return errorCode;
            }

            if (!Player.getInstance().switchToSoft(portNum)) {
                int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(portNum));
                AppLog.error("setFishEyeEnable failed! Port=" + portNum + " ,switchToSoft() ErrorCode is = " + errorCode);
                if (mChangeSoftCallback != null) {
                    mChangeSoftCallback.changeResult(false);
                }
                return errorCode;
            }
            return 0;
        }

        // The port is already using software decoding, so success is reported at once.
        if (mChangeSoftCallback != null) {
            mChangeSoftCallback.changeResult(true);
        }
        return 0;
    }

    @Override
    public int playFile(String filePath) {
        // Any open stream or file is stopped first. An empty path throws instead of returning a
        // code, and this check runs after the stop, so a bad path still ends the current playback.
        if (UNKNOWN_PORT != port) {
            stop();
        }

        if (TextUtils.isEmpty(filePath)) {
            throw new NullPointerException("playFile fail! filePath is null");
        }

        // The port comes straight from the player, and the LocalPlayer does the opening and
        // playing. filePlayback is set before that call and stays true even if it fails, so stop
        // still routes through the LocalPlayer.
        int playPort = Player.getInstance().getPort();
        if (playPort == UNKNOWN_PORT) {
            return -1;
        }

        port = playPort;
        filePlayback = true;

        return playbackController.playFile(port, filePath);
    }

    @Override
    public int setCurrentFrame(double progress) {
        // Seeking applies only to file playback. For a live stream it does nothing and returns 0.
        if (filePlayback) {
            return playbackController.setProgress(port, progress);
        } else {
            return 0;
        }
    }

    @Override
    public int setPrivateFatio(float scale) {
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, setPrivateFatio invalid!");
            return -1;
        }

        // The boolean result is mapped to 0 or -1, and no library error code is passed on.
        return Player.getInstance().setPrivateFatio(port, scale) ? 0 : -1;
    }

    @Override
    public int getFrameRate() {
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, getFrameRate invalid!");
            return -1;
        }

        // The library's current frame rate is logged and returned as it is.
        int frame = Player.getInstance().getCurrentFrameRate(port);
        AppLog.info("getFrameRate is " + frame);
        return frame;
    }

    @Override
    public int setExpectedFrameRate(float rate) {
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, setExpectedFrameRate invalid!");
            return -1;
        }
        // Refused with -1 under hardware decoding (type 1), as setDecodeThreadNum is. On failure
        // the raw library code is returned, not a converted one.
        int type = Player.getInstance().getDecoderType(port);
        if (type == 1) {
            AppLog.error("current DecodeType is HardDecode,do not support setExpectedFrameRate");
            return -1;
        }

        if (!Player.getInstance().setExpectedFrameRate(port, rate, 1)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("setExpectedFrameRate failed with: Port=" + port + " , ErrorCode is = " + errorCode);
            return errorCode;
        }
        return 0;
    }

    @Override
    public int setDecodeThreadNum(int threads) {
        if (UNKNOWN_PORT == port) {
            AppLog.info("Current PlayerPort is -1, setDecodeThreadNum invalid!");
            return -1;
        }
        int type = Player.getInstance().getDecoderType(port);
        if (type == 1) {
            AppLog.error("current DecodeType is HardDecode,do not support setDecodeThreadNum");
            return -1;
        }
        // The thread count is clamped to 1..8, so 0 becomes 1 and 12 becomes 8.
        if (threads > 8) {
            threads = 8;
        }
        if (threads < 1) {
            threads = 1;
        }
        if (!Player.getInstance().setDecodeThreadNumber(port, threads)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("setDecodeThreadNum failed with: Port=" + port + " , ErrorCode is = " + errorCode);
            return errorCode;
        }

        return 0;
    }

    @Override
    public long getTotalTime() {
        // Total time is only available for file playback; -1 is returned for a stream.
        if (filePlayback) {
            return playbackController.getTotalTime(port);
        } else {
            return -1;
        }
    }

    @Override
    public int getPlayedTime() {
        if (filePlayback) {
            // Played time likewise comes from the LocalPlayer only during file playback.
            return playbackController.getPlayedTime(port);
        } else {
            return -1;
        }
    }

    /**
     * Opens in this order: release any previous port, get a port, set the open mode, apply an
     * optional key, openStream, then decoder and overlay setup, the display callback, and finally
     * play on the stored surface. A failure before openStream only frees the port; a failure after
     * it also closes the stream. this.port and lastHeader change only once play succeeds.
     */
    private int openStreamWithHeader(byte[] header, int headLen, StreamType streamType) {
        if (UNKNOWN_PORT != port) {
            // The old port's source buffer is cleared before the port is released.
            Player.getInstance().resetSourceBuffer(port);
            releasePort();
        }

        // Player debug logging is written under the app's external files directory when the config
        // asks for it.
        if (playConfig.openPlayerLog) {
            String logPath = FileUtil.getExternalAppFilesPath() + "/playerLog/log";
            Player.getInstance().openDebugLogByFile(1, true, 1, logPath, 5242880);
        }

        // A local port shadows the field, so setup works on the new port while this.port is not
        // yet changed.
        int port = Player.getInstance().getPort();
        if (UNKNOWN_PORT == port) {
            AppLog.error("handleHeaderData fail! Player getPort is -1");
            return -1;
        }

        int streamMode;
        // Real-time streams use open mode 0; every other StreamType uses 1.
        if (StreamType.STREAM_REAL_PLAY == streamType) {
            streamMode = 0;
        } else {
            streamMode = 1;
        }

        if (!Player.getInstance().setStreamOpenMode(port, streamMode)) {
            int errCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("handleHeaderData failed! Port=" + port + " ,setStreamOpenMode() ErrorCode is = " + errCode);
            Player.getInstance().freePort(port);
            return errCode;
        }

        String secretKey = playConfig.secretKey;
        // The key is applied only when it is non-empty. String.getBytes() uses the platform
        // default charset.
        if (!TextUtils.isEmpty(secretKey)) {
            Player.getInstance().setSecretKey(port, 1, secretKey.getBytes(), 128);
        }

        if (!Player.getInstance().openStream(port, header, headLen, 10485760)) {
            int errCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("handleHeaderData failed! Port=" + port + " ,openStream() ErrorCode is = " + errCode);
            Player.getInstance().freePort(port);
            return errCode;
        }

        // Decoding is set to hardware or software from playConfig.hardDecode after openStream
        // succeeds and before playback starts.
        Player.getInstance().skipErrorData(port, 1);//跳过错误数据
        Player.getInstance().setHardDecode(port, playConfig.hardDecode ? 1 : 0);
        AppLog.info("setHardDecode is " + (playConfig.hardDecode ? "Hard decode!" : "Soft decode！") + "Port=" + port);
        PlayerHelper.configureOverlay(playConfig.ttfPath, port,
                playConfig.privateData, playConfig.waterConfig != null, playConfig.waterConfig != null,
                mPrivateDataCallback);

        if (!PlayerHelper.setDisplayCallback(port, mPlayStatusCallback)) {
            int errCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("handleHeaderData failed! Port=" + port + " ,setDisplayCB() ErrorCode is = " + errCode);
            Player.getInstance().closeStream(port);
            Player.getInstance().freePort(port);
            return errCode;
        }

        if (playConfig.writePlayData) {
            Player.getInstance().switchToWriteData(port, 1, 0);
        }

        if (!playPort(port)) {
            int errCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("handleHeaderData failed! Port=" + port + " ,playEx() ErrorCode is = " + errCode);
            Player.getInstance().closeStream(port);
            Player.getInstance().freePort(port);
            return errCode;
        }
        // Assigned only now, so handleStreamHeader treats a later identical header as already
        // open.
        this.port = port;
        lastHeader = header;

        AppLog.info("Hi boy！Next, PlayerPort=" + this.port + "   will decode and play video！");
        return 0;
    }

    private int startRecordConvert(final String mediaSavePath, final int port) {
        // Order is createHandle, flag, then callback, and each failure undoes the steps before it.
        if (streamFormatter.createHandle() == -1) return -1;

        if (!Player.getInstance().setPreRecordFlag(port, true)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player setPreRecordFlag fail! mErrorCode is " + errorCode);

            streamFormatter.stop();
            streamFormatter.destroyHandle();
            return errorCode;
        }
        if (!Player.getInstance().setPreRecordCallBackEx(port, new PlayerCallBack.PlayerPreRecordCBEx() {
            @Override
            public void onPreRecordEx(int playerPort, byte[] data, int dataLen, int width, int height, int frameNum, int frameRate, int reserved1, int reserved2, int reserved3, int type, int reserved4, int timeStamp) {
                // PlayerDecoder.this.port is read on every call, so once the decoder moves to
                // another port, chunks tagged with the old one are dropped.
                if (playerPort == PlayerDecoder.this.port) {
                    // type 1 carries the stream header
                    if (type == 1) {
                        // If conversion cannot start, the converter handle is stopped and
                        // destroyed, and the failure is logged.
                        if (streamFormatter.startConversion(data, mediaSavePath, playConfig.ttfPath) == -1) {
                            streamFormatter.stop();
                            streamFormatter.destroyHandle();
                            AppLog.error("HikFormatClient start failed");
                        }
                    } else {
                        streamFormatter.inputSourceData(data, dataLen);
                        // The callback's timeStamp is divided by 45 before it is reported, so
                        // 90000 becomes 2000.
                        notifyRecordTime(type, timeStamp / 45);
                    }
                }
            }
        })) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player setPreRecordCallBack fail! mErrorCode is " + errorCode);

            Player.getInstance().setPreRecordFlag(port, false);
            streamFormatter.stop();
            streamFormatter.destroyHandle();
            return errorCode;
        }

        recording = true;
        return 0;
    }

    private void notifyRecordTime(int type, int recordTime) {
        // Only chunk types 4097 and 4099 trigger a record-time report; every other type is
        // skipped.
        if (type != 4097 &&
                type != 4099) {
            return;
        }

        if (mRecordCallback != null) {
            mRecordCallback.recordTime(recordTime);
        }
    }

    private int startRawRecord(final String mediaSavePath, final int port) {
        // The file is created first, then the flag is set, then the callback is installed. If a
        // later step fails, the recordFile reference is dropped and the flag is turned back off
        // when it was set.
        recordFile = FileUtil.createNewFile(mediaSavePath);
        if (recordFile == null) {
            AppLog.error("Player create mediaFile failed!");
            return -1;
        }

        if (!Player.getInstance().setPreRecordFlag(port, true)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player setPreRecordFlag fail! mErrorCode is " + errorCode);

            recordFile = null;
            return errorCode;
        }
        if (!Player.getInstance().setPreRecordCallBackEx(port, new PlayerCallBack.PlayerPreRecordCBEx() {
            @Override
            public void onPreRecordEx(int playerPort, byte[] data, int dataLen, int width, int height, int frameNum, int frameRate, int reserved1, int reserved2, int reserved3, int type, int reserved4, int timeStamp) {
                // recordFile is checked on every chunk because writeRecordData and closeRecordFile
                // set it to null. That makes the callback skip any chunks still arriving after a
                // failed write or a close.
                if (playerPort == PlayerDecoder.this.port && recordFile != null) {
                    writeRecordData(data, dataLen);
                    notifyRecordTime(type, timeStamp / 45);
                }
            }
        })) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player setPreRecordCallBack fail! mErrorCode is " + errorCode);

            Player.getInstance().setPreRecordFlag(port, false);
            recordFile = null;
            return errorCode;
        }
        recording = true;
        return 0;
    }

    private int releasePort() {
        // Tears down in this order: fish-eye, stop, hardware decoding off, closeStream, freePort.
        // A failed step returns its code at once and leaves this.port set, so later calls still
        // see that port.
        final int port = this.port;
        if (UNKNOWN_PORT == port) {
            return 0;
        }

        if (fishEyeEnabled) {
            resetFishEye();
        }

        if (!Player.getInstance().stop(port)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player stop() failed! PlayerPort=" + port + ",mErrorCode is " + errorCode);
            return errorCode;
        }
        // When the config enabled hardware decoding, it is switched back to 0 on the port before
        // the stream is closed.
        if (playConfig.hardDecode) {
            Player.getInstance().setHardDecode(port, 0);
        }

        if (!Player.getInstance().closeStream(port)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player closeStream() failed! PlayerPort=" + port + ",mErrorCode is " + errorCode);
            return errorCode;
        }
        if (!Player.getInstance().freePort(port)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player freePort() failed! PlayerPort=" + port + ",mErrorCode is " + errorCode);
            return errorCode;
        }

        AppLog.info("PlayerPort=" + port + "，releasePlayerPort success!");
        this.port = UNKNOWN_PORT;

        return 0;
    }

    private boolean writeRecordData(byte[] data, int dataLen) {
        boolean succ = true;
        try {
            // The output stream is opened on the first chunk. A record that receives no data
            // therefore opens nothing, and closeRecordFile has nothing to close.
            if (recordStream == null) {
                recordStream = new FileOutputStream(recordFile);
            }
            recordStream.write(data, 0, dataLen);
        } catch (Exception e) {
            e.printStackTrace();
            // If opening the stream itself failed, there is nothing to close. recordFile stays
            // set, so the next chunk tries to open it again.
            if (recordStream == null) {
                return false;
            }
            try {
                recordStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // The record ends here, so later chunks are neither written nor timed.
            recordStream = null;
            recordFile = null;
            succ = false;
            AppLog.error("录像写流数据失败了");
        }

        return succ;
    }

    private void closeRecordFile() {
        // Flushes, then closes in finally, so both references are cleared even when flush throws.
        if (null == recordStream) return;

        try {
            recordStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                recordStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            recordStream = null;
            recordFile = null;
        }

    }

    private boolean detachVideoWindow(int port, boolean firstWindow) {
        // Frees region 0 of the main port by setting its window to null, but only for the first
        // FEC window. When a mode is replaced, the main window is already detached and this
        // returns true. With no surface stored it returns false, which setFishEyeMode treats as
        // failure.
        if (!firstWindow) return true;

        if (surfaceTexture != null) {
            return Player.getInstance().setVideoWindowEx(port, 0, null);
        } else {
            if (surfaceHolder != null) {
                return Player.getInstance().setVideoWindow(port, 0, null);
            }
        }

        return false;
    }

    private boolean setFECWindow(int port, int fecPort) {
        // Attaches the FEC sub-port to the same stored surface the main port uses: setWndEx for a
        // texture, setWnd for a holder.
        if (surfaceTexture != null) {
            return Player.getInstance().setWndEx(port, fecPort, surfaceTexture);
        } else {
            if (surfaceHolder != null) {
                return Player.getInstance().setWnd(port, fecPort, surfaceHolder);
            }
        }

        return false;
    }

    private int resetFishEye() {
        // Undoes the fish-eye setup: deletes the sub-port, disables FEC, reattaches region 0 and
        // drops the PTZ holders, so setOriginalFECParam creates them again. fishEyeType and
        // fishEyeParam are not cleared.
        if (UNKNOWN_PORT == port) {
            return 0;
        }

        Player.getInstance().delPortFEC(port, fishEyePort);
        Player.getInstance().disableFEC(port);
        restoreVideoWindow(port, 0);
        fishEyePort = UNKNOWN_PORT;
        fishEyeEnabled = false;
        originalPtzParam = null;
        correctedPtzParam = null;
        ptzFloatX = null;
        ptzFloatY = null;

        return 0;
    }

    private int enableFishEye() {
        // Returns 0 at once if FEC is already on. setFishEyeMode refuses to run until this has
        // succeeded.
        if (UNKNOWN_PORT == port) {
            return -1;
        }
        if (fishEyeEnabled) {
            return 0;
        }

        if (!Player.getInstance().enableFEC(port)) {
            fishEyeEnabled = false;
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("setFishEyeMode failed! Port=" + port + " ,enableFEC() ErrorCode is = " + errorCode);
            return errorCode;
        } else {
            fishEyeEnabled = true;
        }
        return 0;
    }

    private FISHEYE_PARAM getFishEyeParam() {
        // Fresh holder structs are allocated for the library to fill. A failed read is only
        // logged, and the param is still returned as allocated.
        FISHEYE_PARAM param = new FISHEYE_PARAM();
        param.cycleParam = new CYCLE_PARAM();
        param.ptzParam = new PTZ_PARAM();
        if (!Player.getInstance().getParamFEC(port, fishEyePort, param)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("getParamFEC is failed!Port=" + port + " , ErrorCode is = " + errorCode);
        }

        return param;
    }

    private int setFishEyeParam(int updateType, float zoom, float angle, float ptzX, float ptzY, float left, float top, float right, float bottom) {
        // Builds a complete FEC parameter set for the current sub-port from scratch. Callers pass
        // an update type and zeros for the fields they do not use. On failure the raw library
        // error is returned.
        PTZ_PARAM ptzParam = new PTZ_PARAM();
        ptzParam.ptzPositionX = ptzX;
        ptzParam.ptzPositionY = ptzY;

        CYCLE_PARAM cycleParam = new CYCLE_PARAM();
        cycleParam.radiusLeft = left;
        cycleParam.radiusRight = right;
        cycleParam.radiusTop = top;
        cycleParam.radiusBottom = bottom;

        FISHEYE_PARAM fishEyeParam = new FISHEYE_PARAM();
        fishEyeParam.updateType = updateType;
        fishEyeParam.zoom = zoom;
        fishEyeParam.wideScanOffset = angle;
        fishEyeParam.ptzParam = ptzParam;
        fishEyeParam.cycleParam = cycleParam;
        if (!Player.getInstance().setParamFEC(port, fishEyePort, fishEyeParam)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("setParamFEC is failed! Port=" + port + " , ErrorCode is = " + errorCode);
            return errorCode;
        } else {
            return 0;
        }
    }

    private int setFish3DRotate(float axisX, float axisY, float axisZ, float value, int transCount) {
        // Wraps one rotation element (three axes and a value) with a transform count and sends it
        // for the current FEC sub-port. On failure the raw library error is returned.
        SRTRANS_PARAM param = new SRTRANS_PARAM();
        SRTRANS_ELEMENT element = new SRTRANS_ELEMENT();
        param.srtransElement = element;
        element.fAxisX = axisX;
        element.fAxisY = axisY;
        element.fAxisZ = axisZ;
        element.fValue = value;
        param.nTransCount = transCount;
        if (!Player.getInstance().setFish3DRotate(port, fishEyePort, param)) {
            int errorCode = Player.getInstance().getLastError(port);
            AppLog.error("setFish3DRotate is failed with: Port=" + port + " , ErrorCode is = " + errorCode);
            return errorCode;
        } else {
            return 0;
        }
    }

    private boolean playPort(int port) {
        // Starts playback on the stored texture with playEx or on the holder with play. With
        // neither set it returns false, and openStreamWithHeader then closes the stream and frees
        // the port.
        if (surfaceTexture != null) {
            return Player.getInstance().playEx(port, surfaceTexture);
        } else {
            if (surfaceHolder != null) {
                return Player.getInstance().play(port, surfaceHolder);
            }
        }

        return false;
    }

    private boolean setDisplayRegion(int port, int nRegionNum, MPRect pSrcRect, int nShowMode) {
        // Same texture-then-holder choice, applied to display regions. Both digital zoom calls use
        // it.
        if (surfaceTexture != null) {
            return Player.getInstance().setDisplayRegionEx(port, nRegionNum, pSrcRect, surfaceTexture, nShowMode);
        } else {
            if (surfaceHolder != null) {
                return Player.getInstance().setDisplayRegion(port, nRegionNum, pSrcRect, surfaceHolder, nShowMode);
            }
        }

        return false;
    }

    /**
     * Called with region 0 to put the main window back on the current surface after fish-eye is
     * turned off.
     */
    private boolean restoreVideoWindow(int port, int regionNum) {
        if (surfaceTexture != null) {
            return Player.getInstance().setVideoWindowEx(port, regionNum, surfaceTexture);
        } else {
            if (surfaceHolder != null) {
                return Player.getInstance().setVideoWindow(port, regionNum, surfaceHolder);
            }
        }
        return false;
    }
}
