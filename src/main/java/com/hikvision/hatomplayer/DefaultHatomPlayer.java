/*
 * Joins an HPSClient session to a PlayerDecoder. start opens the session, and its data callback
 * feeds head and data packets into the decoder while failures go to the app's status callback. The
 * open session's handle is kept in sessionHandle and shared by stop, seek, pause, resume, speed,
 * stream change and PTZ calls, with -1 meaning no session. Configuration setters pass through to
 * the decoder and the audio client, and setPlayConfig must come before start because startSession
 * reads the config. Voice talk runs a second, separate session in voiceSessionHandle that links
 * the AudioEngineClient's microphone and playback to the device.
 */
package com.hikvision.hatomplayer;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hikvision.hatomplayer.audio.AudioClient;
import com.hikvision.hatomplayer.audio.AudioEngineClient;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.decoder.PlayerDecoder;
import com.hikvision.hatomplayer.logging.AppLog;
import com.hikvision.hpsclient.AudioParam;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.HPSDataCallback;
import com.hikvision.hpsclient.HPSVoiceDataCallBack;

import java.util.Map;

/**
 * 播放器，用 HPSClient 取流，用 PlayerDecoder 解码播放
 */
public class DefaultHatomPlayer implements HatomPlayer {

    /**
     * setDataSource / setVoiceDataSource 的 headers 中的键
     */
    public static final String HEADER_TOKEN = "token";
    /**
     * start switches to recorded playback only when both of these keys are present in the headers.
     */
    public static final String HEADER_START_TIME = "startTime";
    public static final String HEADER_END_TIME = "endTime";

    /**
     * This one decoder serves every session and playFile; stop and seekPlayback reset it but never
     * replace it.
     */
    private final PlayerDecoder decoder = new PlayerDecoder();
    /**
     * Only voice talk uses it: it sends microphone data into the talk session and plays the
     * device's voice.
     */
    private final AudioEngineClient audioClient = new AudioEngineClient();

    /**
     * Stays null until setPlayConfig runs; startSession and changeStream read it without a null
     * check.
     */
    private PlayConfig playConfig;
    /**
     * Kept here as well as in the decoder, because this class reports FAILED, FINISH and EXCEPTION
     * itself.
     */
    private PlayCallback.PlayStatusCallback playStatusCallback;
    private PlayCallback.VoiceTalkCallback voiceTalkCallback;

    /**
     * setDataSource only stores it; start and seekPlayback read it when they open a session, so a
     * change takes effect on the next session.
     */
    private String dataSource;
    private Map<String, String> headers;
    private String voiceDataSource;
    private Map<String, String> voiceHeaders;

    /**
     * -1 means no session is open.
     */
    private volatile int sessionHandle = -1;
    /**
     * Follows the same -1 rule as sessionHandle, but for the voice talk session, and stop never
     * touches it.
     */
    private volatile int voiceSessionHandle = -1;
    /**
     * start picks it and seekPlayback forces it to STREAM_FILE; the data callback passes it to the
     * decoder with every packet.
     */
    private StreamType streamType = StreamType.STREAM_REAL_PLAY;
    /**
     * Follows the decoder's speed step; setPlaybackSpeed moves it one ordinal at a time, and stop
     * puts it back to NORMAL.
     */
    private PlaybackSpeed playbackSpeed = PlaybackSpeed.NORMAL;

    @Override
    public void setPlayConfig(PlayConfig playConfig) {
        // The decoder and the audio client both get the config here, so it must be set before
        // start and before startVoiceTalk.
        this.playConfig = playConfig;
        decoder.setPlayConfig(playConfig);
        audioClient.setPlayConfig(playConfig);
    }

    @Override
    public void setPlayStatusCallback(PlayCallback.PlayStatusCallback playStatusCallback) {
        this.playStatusCallback = playStatusCallback;
        // Every SUCCESS status comes from the decoder through this callback, since this class only
        // sends FAILED, FINISH and EXCEPTION.
        decoder.setPlayStatusCallback(playStatusCallback);
    }

    @Override
    public void setVoiceStatusCallback(PlayCallback.VoiceTalkCallback voiceTalkCallback) {
        // Only this class reports talk statuses; the audio client is never given this callback.
        this.voiceTalkCallback = voiceTalkCallback;
    }

    @Override
    public void setPrivateDataCallback(PlayCallback.PrivateDataCallback privateDataCallback) {
        decoder.setPrivateDataCallback(privateDataCallback);
    }

    @Override
    public void setRecordCallback(PlayCallback.RecordCallback callback) {
        decoder.setRecordCallback(callback);
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        decoder.setSurfaceTexture(surfaceTexture);
    }

    @Override
    public void setVideoWindow(SurfaceTexture surfaceTexture) {
        decoder.setVideoWindow(surfaceTexture);
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {
        decoder.setSurfaceHolder(holder);
    }

    @Override
    public void setVideoWindow(SurfaceHolder holder) {
        decoder.setVideoWindow(holder);
    }

    @Override
    public void setDataSource(@NonNull String dataSource, @Nullable Map<String, String> headers) {
        // Nothing is opened here. A null headers map is allowed because header() returns null for
        // every key.
        this.dataSource = dataSource;
        this.headers = headers;
    }

    @Override
    public void start() {
        String startTime = header(headers, HEADER_START_TIME);
        String endTime = header(headers, HEADER_END_TIME);
        // Both times make a recorded playback; otherwise the stream is live.
        streamType = startTime != null && endTime != null ? StreamType.STREAM_FILE : StreamType.STREAM_REAL_PLAY;
        // Failures are reported through the status callback with a FAILED status and are never
        // thrown; start returns nothing either way.
        startSession(startTime, endTime);
    }

    private static String header(Map<String, String> headers, String key) {
        // With a null map every key is missing: start then chooses live play, and HPSClient
        // receives a null token.
        return headers == null ? null : headers.get(key);
    }

    private void startSession(String startTime, String endTime) {
        // The session is created first; if it returns -1, the method stops with FAILED before any
        // timeout or callback is set up.
        final int handle = HPSClient.createSession();
        if (-1 == handle) {
            notifyStatus(PlayCallback.Status.FAILED, String.valueOf(HPSClient.getLastError(handle)));
            return;
        }
        // A timeout of 0 or less leaves HPSClient's own RTSP timeout unchanged.
        if (playConfig.timeout > 0) {
            HPSClient.setRtspTimeout(handle, playConfig.timeout);
        }

        // Keeps no state of its own; it reads the player's decoder and streamType at each packet.
        HPSDataCallback callback = new HPSDataCallback() {
            @Override
            public void onHPSStreamData(int sessionHandle, int dataType, byte[] buf, int dataLen) {
                // Packets are routed by dataType: a head packet sets up the decoder for the
                // stream, data packets are fed to it, and the playback-finish marker becomes
                // FINISH with the message -1. Any other type is dropped.
                if (dataType == HPSClient.STREAM_HEAD) {
                    // A nonzero result from the header is reported as FAILED with that code.
                    int ret = decoder.handleStreamHeader(buf, dataLen, streamType);
                    if (ret != 0) {
                        notifyStatus(PlayCallback.Status.FAILED, String.valueOf(ret));
                    }
                } else if (dataType == HPSClient.STREAM_DATA) {
                    // The result for data packets is not checked, so errors inside them raise no
                    // status here.
                    decoder.handleStreamData(buf, dataLen, streamType);
                } else if (dataType == HPSClient.STREAM_PLAYBACK_FINISH) {
                    notifyStatus(PlayCallback.Status.FINISH, "-1");
                }
            }

            @Override
            public void onHPSStreamException(int sessionHandle, int flag, int errorCode, String msg) {
                // The error code is logged in hex but reported to the app as a decimal string.
                AppLog.error("HPSClient stream exception, SessionHandle=" + sessionHandle + ",ErrorCode="
                        + Integer.toHexString(errorCode) + "," + msg);
                notifyStatus(PlayCallback.Status.EXCEPTION, String.valueOf(errorCode));
            }
        };

        // Live play and playback use the same token header; the token is null when the header is
        // absent.
        String token = header(headers, HEADER_TOKEN);
        boolean started;
        // playbackByTimeEx receives both window times and startRealPlay receives neither; both
        // take the watermark settings from playConfig.
        if (streamType == StreamType.STREAM_FILE) {
            started = HPSClient.playbackByTimeEx(handle, callback, dataSource, token, startTime, endTime,
                    playConfig.waterConfig);
        } else {
            started = HPSClient.startRealPlay(handle, callback, dataSource, token, playConfig.waterConfig);
        }
        // On failure the session just created is destroyed, so a failed start leaves no session
        // behind and sessionHandle keeps its earlier value.
        if (!started) {
            int errorCode = HPSClient.getLastError(handle);
            AppLog.error("start failed! SessionHandle=" + handle + ",ErrorCode=" + Integer.toHexString(errorCode));
            HPSClient.destroySession(handle);
            notifyStatus(PlayCallback.Status.FAILED, String.valueOf(errorCode));
            return;
        }
        // The handle is stored only after the stream has started; pause, resume, changeRate,
        // changeStream and PTZ use it from then on.
        sessionHandle = handle;
    }

    private void notifyStatus(PlayCallback.Status status, String message) {
        // With no callback set, the status is dropped.
        if (playStatusCallback != null) {
            playStatusCallback.onPlayerStatus(status, message);
        }
    }

    /**
     * Stops and destroys a session, if there is one.
     */
    private static void releaseSession(int handle) {
        // A -1 handle means there is nothing to release, so stop and stopVoiceTalk can be called
        // with no session open.
        if (-1 == handle) {
            return;
        }
        // The stream is stopped before its session is destroyed.
        HPSClient.stop(handle);
        HPSClient.destroySession(handle);
    }

    @Override
    public void stop() {
        // The session goes first, then the decoder. The speed goes back to NORMAL so that
        // setPlaybackSpeed counts its steps from NORMAL again.
        releaseSession(sessionHandle);
        // Resetting to -1 lets a second stop pass through, and makes pause, resume and
        // setPlaybackSpeed skip the HPSClient calls.
        sessionHandle = -1;
        decoder.stop();
        playbackSpeed = PlaybackSpeed.NORMAL;
    }

    /**
     * PTZ 和码流切换的结果：0，或 HPSClient 的错误码
     */
    private int sessionResult(boolean success) {
        return success ? 0 : HPSClient.getLastError(sessionHandle);
    }

    @Override
    public int changeStream(Quality quality) {
        // qualityType is written only when HPSClient accepts the switch, so a failed switch leaves
        // the config unchanged. Example: SUB_STREAM has value 1, so a successful switch sets
        // qualityType to 1.
        int ret = sessionResult(HPSClient.changeStream(sessionHandle, quality.getValue()));
        if (ret == 0) {
            playConfig.qualityType = quality.getValue();
        }
        return ret;
    }

    @Override
    public void seekPlayback(String time) {
        // A seek opens a new session: the old one is released and a recorded playback restarts at
        // the given time, with the same end time as before.
        releaseSession(sessionHandle);
        sessionHandle = -1;
        // Unlike stop, this does not stop the decoder; only its source buffer and display callback
        // state are reset before the new session feeds it.
        decoder.resetSourceBuffer();
        decoder.resetDisplayCB();
        // A seek always makes a recorded playback, even after a live start. The end time still
        // comes from the headers, so it is null if HEADER_END_TIME was not given.
        streamType = StreamType.STREAM_FILE;
        startSession(time, header(headers, HEADER_END_TIME));
    }

    @Override
    public int setDecodeThreadNum(int threadNum) {
        return decoder.setDecodeThreadNum(threadNum);
    }

    @Override
    public long getTotalTime() {
        return decoder.getTotalTime();
    }

    @Override
    public long getPlayedTime() {
        return decoder.getPlayedTime();
    }

    @Override
    public void setVoiceDataSource(@NonNull String dataSource, @Nullable Map<String, String> header) {
        // This only stores the source, as setDataSource does; startVoiceTalk reads it.
        this.voiceDataSource = dataSource;
        this.voiceHeaders = header;
    }

    @Override
    public void startVoiceTalk() {
        // Voice talk opens its own session apart from sessionHandle, so it can run alongside
        // playback and stop leaves it open.
        final int handle = HPSClient.createSession();
        if (-1 == handle) {
            notifyTalkStatus(PlayCallback.Status.FAILED, String.valueOf(HPSClient.getLastError(handle)));
            return;
        }
        // The microphone's data goes to the device.
        audioClient.setAudioDataCallback(new AudioClient.RecordDataCallback() {
            @Override
            public void onRecordData(byte[] data, int datalen) {
                // Sends to the local handle, the same session that is later stored in
                // voiceSessionHandle once the talk has started.
                HPSClient.sendVoiceData(handle, data, datalen);
            }
        });

        HPSVoiceDataCallBack callback = new HPSVoiceDataCallBack() {
            @Override
            public void onHPSVoiceData(int sessionHandle, int dataType, byte[] buf, int dataLen) {
                // A head packet opens audio with the device's parameters, voice packets are played
                // through the audio client, and any other type is dropped.
                if (dataType == HPSClient.STREAM_HEAD) {
                    // Uses the handle the callback received, so the audio info is read from the
                    // session that sent the head.
                    openAudio(sessionHandle);
                } else if (dataType == HPSClient.VOICE_DATA) {
                    audioClient.handleVoiceStreamData(buf, dataLen);
                }
            }

            @Override
            public void onHPSVoiceException(int sessionHandle, int flag, int errorCode, String msg) {
                AppLog.error("HPSClient voice exception, SessionHandle=" + sessionHandle + ",ErrorCode="
                        + Integer.toHexString(errorCode) + "," + msg);
                notifyTalkStatus(PlayCallback.Status.EXCEPTION, String.valueOf(errorCode));
            }
        };

        // The token comes from the voice headers, not the playback ones; null voice headers give a
        // null token.
        if (!HPSClient.startVoiceTalk(handle, callback, voiceDataSource, header(voiceHeaders, HEADER_TOKEN))) {
            // Failure is handled as in startSession, but reported through the talk callback.
            int errorCode = HPSClient.getLastError(handle);
            AppLog.error("startVoiceTalk failed! SessionHandle=" + handle + ",ErrorCode=" + Integer.toHexString(errorCode));
            HPSClient.destroySession(handle);
            notifyTalkStatus(PlayCallback.Status.FAILED, String.valueOf(errorCode));
            return;
        }
        voiceSessionHandle = handle;
    }

    /**
     * Opens the audio client with the talk stream's audio parameters, AAC (49157) through openWithAAC.
     */
    private void openAudio(int handle) {
        // If getAudioInfo fails, ret becomes HPSClient's last error; otherwise the audio client's
        // open result decides the talk status.
        AudioParam param = new AudioParam();
        int ret;
        if (!HPSClient.getAudioInfo(handle, param)) {
            ret = HPSClient.getLastError(handle);
        } else if (param.encodeType == 49157) {
            ret = audioClient.openWithAAC(param);
        } else {
            // Every other encode type goes to open by its number, and the result of open, success
            // or not, becomes the talk status.
            ret = audioClient.open(param.encodeType);
        }
        // SUCCESS carries an empty message, so the app receives SUCCESS followed by "".
        if (ret == AudioClient.OPTION_SUCCESS) {
            notifyTalkStatus(PlayCallback.Status.SUCCESS, "");
        } else {
            notifyTalkStatus(PlayCallback.Status.FAILED, String.valueOf(ret));
        }
    }

    private void notifyTalkStatus(PlayCallback.Status status, String message) {
        if (voiceTalkCallback != null) {
            voiceTalkCallback.onTalkStatus(status, message);
        }
    }

    @Override
    public void stopVoiceTalk() {
        // The audio client stops before the talk session is released.
        audioClient.stop();
        releaseSession(voiceSessionHandle);
        // Resetting to -1 lets a repeated stopVoiceTalk pass through releaseSession without any
        // calls.
        voiceSessionHandle = -1;
    }

    @Override
    public void pause() {
        // With no session, as after playFile, only the decoder pauses; resume follows the same
        // rule.
        if (-1 != sessionHandle) {
            HPSClient.pause(sessionHandle);
        }
        decoder.pause();
    }

    @Override
    public void resume() {
        if (-1 != sessionHandle) {
            HPSClient.resume(sessionHandle);
        }
        decoder.resume();
    }

    @Override
    public PlaybackSpeed getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * The decoder changes speed a step at a time: fast() doubles it and slow() halves it.
     */
    @Override
    public boolean setPlaybackSpeed(PlaybackSpeed speed) {
        // The session's rate changes first. If HPSClient refuses, false is returned and neither
        // the decoder nor playbackSpeed changes. With no session, only the decoder steps.
        if (-1 != sessionHandle && !HPSClient.changeRate(sessionHandle, speed.getRate())) {
            AppLog.error("changeRate failed! ErrorCode=" + Integer.toHexString(HPSClient.getLastError(sessionHandle)));
            return false;
        }
        PlaybackSpeed[] speeds = PlaybackSpeed.values();
        // Each decoder call moves exactly one step, so the loop walks the ordinals one by one.
        // Example: NORMAL to FOUR takes two fast() calls (NORMAL, DOUBLE, FOUR), and FOUR to HALF
        // takes three slow() calls.
        while (playbackSpeed.ordinal() < speed.ordinal()) {
            if (decoder.fast() != 0) {
                // playbackSpeed is updated after each step that succeeds, so when a step fails it
                // holds the step actually reached, not the one requested.
                return false;
            }
            playbackSpeed = speeds[playbackSpeed.ordinal() + 1];
        }
        while (playbackSpeed.ordinal() > speed.ordinal()) {
            if (decoder.slow() != 0) {
                return false;
            }
            playbackSpeed = speeds[playbackSpeed.ordinal() - 1];
        }
        return true;
    }

    @Override
    public JPEGData screenshot() {
        return decoder.getJPEGData();
    }

    @Override
    public int screenshot(String path, String name) {
        // Callers pass the picture's file path first and the thumbnail's second; the decoder
        // returns -1 when nothing is playing or the paths are empty.
        return decoder.screenshot(path, name);
    }

    @Override
    public int startRecord(@NonNull String path) {
        // Recordings from startRecord and from startRecordAndConvert can both be played again with
        // playFile.
        return decoder.startRecord(path);
    }

    @Override
    public int startRecordAndConvert(@NonNull String path) {
        return decoder.startRecordAndConvert(path);
    }

    @Override
    public int stopRecord() {
        return decoder.stopRecord();
    }

    @Override
    public long getTotalTraffic() {
        return decoder.getTotalTraffic();
    }

    @Override
    public int enableAudio(boolean enable) {
        return decoder.enableAudio(enable);
    }

    @Override
    public int openDigitalZoom(Rect srcRect, Rect rectWndZoom) {
        return decoder.openDigitalZoom(srcRect, rectWndZoom);
    }

    @Override
    public int closeDigitalZoom() {
        return decoder.closeDigitalZoom();
    }

    @Override
    public long getOSDTime() {
        return decoder.getOSDTime();
    }

    @Override
    public int setFishEyeMode(int fishCorrect, int placeType) {
        return decoder.setFishEyeMode(fishCorrect, placeType);
    }

    @Override
    public int setFishEyeEnable(boolean enable) {
        return decoder.setFishEyeEnable(enable);
    }

    @Override
    public void setOriginalFECParam(float center_x, float center_y, int radius_x, int radius_y) {
        decoder.setOriginalFECParam(center_x, center_y, radius_x, radius_y);
    }

    @Override
    public int handleFishEyeCorrect(boolean enable, float pan, float tilt, float fov, float vpRotate) {
        return decoder.handleFishEyeCorrect(enable, pan, tilt, fov, vpRotate);
    }

    @Override
    public void playFile(String filePath) {
        // playFile opens no HPSClient session; the decoder reads the file itself. Only a failure
        // is reported here, and success arrives through the decoder's callback.
        int ret = decoder.playFile(filePath);
        if (ret != 0) {
            notifyStatus(PlayCallback.Status.FAILED, String.valueOf(ret));
        }
    }

    @Override
    public int setCurrentFrame(double frame) {
        return decoder.setCurrentFrame(frame);
    }

    @Override
    public int getFrameRate() {
        return decoder.getFrameRate();
    }

    @Override
    public int setPrivateFatio(float ratio) {
        return decoder.setPrivateFatio(ratio);
    }

    @Override
    public int setExpectedFrameRate(float intervalRatio) {
        return decoder.setExpectedFrameRate(intervalRatio);
    }

    @Override
    public int ptzControl(int action, int control, int speed) {
        // The four PTZ calls need the live session. After stop the handle is -1, and the call
        // returns HPSClient's error for it.
        return sessionResult(HPSClient.ptzControl(sessionHandle, action, control, speed));
    }

    @Override
    public int ptzSelZoom(int x, int y, int width, int height) {
        return sessionResult(HPSClient.ptzSelZoom(sessionHandle, x, y, width, height));
    }

    @Override
    public int ptzPreset(int action, int presetIndex) {
        return sessionResult(HPSClient.ptzPreset(sessionHandle, action, presetIndex));
    }

    @Override
    public int ptzCruise(int action, int cruiseIndex) {
        return sessionResult(HPSClient.ptzCruise(sessionHandle, action, cruiseIndex));
    }
}
