/*
 * Stand-in for HPSClient's native streaming server client, which can't be had here: a Robolectric
 * shadow, listed in robolectric.properties, that loads no native library and implements HPSClient's
 * native methods. A session opens its URL with java.net.URL (file: URLs, or http on this machine)
 * and delivers the stream (a 40-byte header, then the payload) on a worker thread to its callback.
 * A live session also keeps the camera's state (position, zoom, presets, cruise, stream number) and
 * prints each change on one line.
 */
package com.hikvision.hpsclient;

import com.hikvision.hatomplayer.core.PTZCmd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(HPSClient.class)
public class ShadowHPSClient {

    public static final int ERROR_URL = 0x17000001;      // the URL can't be opened or read
    public static final int ERROR_HANDLE = 0x17000002;   // no such session
    public static final int ERROR_STATE = 0x17000003;    // wrong session kind or state
    public static final int ERROR_PARAM = 0x17000004;    // a value out of range

    private static final int HEADER_SIZE = 40;
    private static final int CHUNK_SIZE = 16 * 1024;
    private static final int CHUNK_MILLIS = 40;

    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger();
    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> ERRORS = new ConcurrentHashMap<>();
    private static volatile boolean initialised;

    private enum Kind { REAL_PLAY, PLAYBACK, DOWNLOAD, TALK, BROADCAST }

    /** Delivers what a session reads to the callback of its kind. */
    private interface Sink {
        void data(int type, byte[] data, int length);

        void exception(int error, String message);
    }

    private static class Session {
        final int handle;
        int timeout;
        Kind kind;
        String url;
        File received;
        Sink sink;
        volatile boolean stopped;
        volatile boolean paused;
        volatile boolean restart;
        volatile float rate = 1f;
        byte[] header;
        OutputStream record;
        int extractMode;
        Thread worker;
        int pan;
        int tilt;
        int zoom = 1;
        int cruise = -1;
        int stream;
        final Map<Integer, int[]> presets = new TreeMap<>();

        Session(int handle) {
            this.handle = handle;
        }
    }

    @Resetter
    public static void reset() {
        for (Session session : SESSIONS.values()) {
            end(session);
        }
        SESSIONS.clear();
        ERRORS.clear();
        initialised = false;
    }

    @Implementation
    protected static boolean initLib(boolean hardwareCodec) {
        // hardwareCodec is ignored here and no native library is loaded, while HPSClient's initLib
        // sets up its native library.
        initialised = true;
        return true;
    }

    @Implementation
    protected static boolean finishLib() {
        boolean was = initialised;
        reset();
        return was;
    }

    @Implementation
    protected static int createSession() {
        int handle = NEXT_HANDLE.incrementAndGet();
        SESSIONS.put(handle, new Session(handle));
        ERRORS.put(handle, 0);
        return handle;
    }

    @Implementation
    protected static boolean destroySession(int handle) {
        Session session = session(handle);
        if (session == null) return false;
        end(session);
        SESSIONS.remove(handle);
        return true;
    }

    @Implementation
    protected static int getLastError(int handle) {
        return ERRORS.getOrDefault(handle, ERROR_HANDLE);
    }

    @Implementation
    protected static boolean setRtspTimeout(int handle, int timeoutMs) {
        Session session = session(handle);
        if (session == null) return false;
        if (timeoutMs < 0) return fail(handle, ERROR_PARAM);
        session.timeout = timeoutMs;
        return true;
    }

    private static Session session(int handle) {
        Session session = SESSIONS.get(handle);
        if (session == null) ERRORS.put(handle, ERROR_HANDLE);
        return session;
    }

    private static boolean fail(int handle, int error) {
        ERRORS.put(handle, error);
        return false;
    }

    /** A session that is streaming, of one of the given kinds; else records the error and gives null. */
    private static Session streaming(int handle, Kind... kinds) {
        Session session = session(handle);
        if (session == null) return null;
        if (session.kind != null && !session.stopped) {
            for (Kind kind : kinds) {
                if (session.kind == kind) return session;
            }
        }
        fail(handle, ERROR_STATE);
        return null;
    }

    private static InputStream open(Session session) throws IOException {
        URLConnection connection = new URL(session.url).openConnection();
        connection.setConnectTimeout(session.timeout);
        connection.setReadTimeout(session.timeout);
        return connection.getInputStream();
    }

    /** Opens the URL and starts delivery on a worker thread; false when the URL can't be opened. */
    private static boolean start(int handle, Kind kind, String url, String watermark, Sink sink) {
        Session session = session(handle);
        if (session == null) return false;
        if (session.kind != null) return fail(handle, ERROR_STATE);
        session.url = url;
        InputStream in;
        try {
            in = open(session);
            if (url.startsWith("file:")) {
                session.received = new File(new URL(url).toURI().getPath() + ".received");
            }
        } catch (Exception e) {
            return fail(handle, ERROR_URL);
        }
        if (watermark != null && !watermark.isEmpty()) {
            System.out.println("HPSClient session " + handle + " watermark: " + watermark);
        }
        session.kind = kind;
        session.sink = sink;
        session.worker = new Thread(() -> deliver(session, in), "HPSClient-" + handle);
        session.worker.start();
        return true;
    }

    private static void deliver(Session session, InputStream first) {
        InputStream in = first;
        try {
            byte[] header = in.readNBytes(HEADER_SIZE);
            if (header.length < HEADER_SIZE) throw new IOException("the stream has no header");
            synchronized (session) {
                session.header = header;
                if (session.record != null) session.record.write(header);
            }
            session.sink.data(HPSClient.STREAM_HEAD, header, header.length);
            int type = session.kind == Kind.TALK || session.kind == Kind.BROADCAST
                    ? HPSClient.VOICE_DATA : HPSClient.STREAM_DATA;
            byte[] buffer = new byte[CHUNK_SIZE];
            while (!session.stopped) {
                synchronized (session) {
                    while (session.paused && !session.stopped) session.wait();
                }
                int n = session.restart ? 0 : in.readNBytes(buffer, 0, buffer.length);
                if (n <= 0) {
                    if (session.kind != Kind.REAL_PLAY && !session.restart) break;
                    // a camera doesn't end: go on from the payload's start
                    session.restart = false;
                    in.close();
                    in = open(session);
                    in.readNBytes(HEADER_SIZE);
                    continue;
                }
                byte[] chunk = Arrays.copyOf(buffer, n);
                synchronized (session) {
                    if (session.stopped) break;
                    if (session.record != null) session.record.write(chunk);
                }
                session.sink.data(type, chunk, n);
                if (session.kind != Kind.DOWNLOAD) {
                    Thread.sleep((long) (CHUNK_MILLIS / session.rate));
                }
            }
            if (!session.stopped && session.kind != Kind.REAL_PLAY) {
                session.sink.data(HPSClient.STREAM_PLAYBACK_FINISH, null, 0);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            if (!session.stopped) {
                ERRORS.put(session.handle, ERROR_URL);
                session.sink.exception(ERROR_URL, String.valueOf(e.getMessage()));
            }
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Ends delivery and closes the recording. */
    private static void end(Session session) {
        synchronized (session) {
            session.stopped = true;
            session.notifyAll();
            if (session.record != null) {
                try {
                    session.record.close();
                } catch (IOException ignored) {
                }
                session.record = null;
            }
        }
        Thread worker = session.worker;
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
            try {
                worker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Sink streamSink(int handle, HPSDataCallback callback) {
        return new Sink() {
            public void data(int type, byte[] data, int length) {
                callback.onHPSStreamData(handle, type, data, length);
            }

            public void exception(int error, String message) {
                callback.onHPSStreamException(handle, 0, error, message);
            }
        };
    }

    @Implementation
    protected static boolean startRealPlay(int handle, HPSDataCallback callback, String url, String token,
                                           int tokenLength, String watermark, int watermarkLength) {
        // The token and its length are ignored here and no server is contacted: the URL is read as
        // a plain stream.
        return start(handle, Kind.REAL_PLAY, url, watermark, streamSink(handle, callback));
    }

    @Implementation
    protected static boolean playbackByTime(int handle, HPSDataCallback callback, String url, String token,
                                            int tokenLength, AbsTime fromTime, AbsTime toTime) {
        // fromTime and toTime are ignored here, so the whole stream at the URL plays rather than
        // only the asked time range.
        return start(handle, Kind.PLAYBACK, url, null, streamSink(handle, callback));
    }

    @Implementation
    protected static boolean playbackByTimeEx(int handle, HPSDataCallback callback, String url, String token,
                                              int tokenLength, String fromTime, String toTime, String watermark,
                                              int watermarkLength) {
        return start(handle, Kind.PLAYBACK, url, watermark, streamSink(handle, callback));
    }

    @Implementation
    protected static boolean startDownloadEx(int handle, HPSDownloadDataCallback callback, String url,
                                             String fromTime, String toTime, String token, int tokenLength,
                                             String watermark, int watermarkLength) {
        return start(handle, Kind.DOWNLOAD, url, watermark, new Sink() {
            public void data(int type, byte[] data, int length) {
                callback.onHPSDownloadData(handle, type, data, length);
            }

            public void exception(int error, String message) {
                callback.onHPSDownloadException(handle, 0, error);
            }
        });
    }

    @Implementation
    protected static boolean startVoiceTalk(int handle, HPSVoiceDataCallBack callback, String url, String token,
                                            int tokenLength) {
        return start(handle, Kind.TALK, url, null, new Sink() {
            public void data(int type, byte[] data, int length) {
                callback.onHPSVoiceData(handle, type, data, length);
            }

            public void exception(int error, String message) {
                callback.onHPSVoiceException(handle, 0, error, message);
            }
        });
    }

    @Implementation
    protected static boolean startBroadcast(int handle, HPSBroadcastDataCallBack callback, String url,
                                            String indexCodes, String token, int tokenLength) {
        return start(handle, Kind.BROADCAST, url, null, new Sink() {
            public void data(int type, byte[] data, int length) {
                callback.onHPSBroadcastData(handle, type, data, length);
            }

            public void exception(int error, String message) {
                callback.onHPSBroadcastException(handle, 0, error, message);
            }
        });
    }

    @Implementation
    protected static boolean stop(int handle) {
        Session session = streaming(handle, Kind.values());
        if (session == null) return false;
        end(session);
        return true;
    }

    @Implementation
    protected static boolean stopDownload(int handle) {
        Session session = streaming(handle, Kind.DOWNLOAD);
        if (session == null) return false;
        end(session);
        return true;
    }

    @Implementation
    protected static boolean pause(int handle) {
        Session session = streaming(handle, Kind.REAL_PLAY, Kind.PLAYBACK);
        if (session == null) return false;
        session.paused = true;
        return true;
    }

    @Implementation
    protected static boolean resume(int handle) {
        Session session = streaming(handle, Kind.REAL_PLAY, Kind.PLAYBACK);
        if (session == null) return false;
        synchronized (session) {
            session.paused = false;
            session.notifyAll();
        }
        return true;
    }

    @Implementation
    protected static boolean changeRate(int handle, float rate) {
        Session session = streaming(handle, Kind.PLAYBACK);
        if (session == null) return false;
        if (rate <= 0) return fail(handle, ERROR_PARAM);
        session.rate = rate;
        return true;
    }

    @Implementation
    protected static boolean randomPlayByAbs(int handle, AbsTime fromTime, AbsTime toTime) {
        Session session = streaming(handle, Kind.PLAYBACK);
        if (session == null) return false;
        // The times are ignored here: the worker only goes back to the payload's start instead of
        // seeking to fromTime.
        session.restart = true;
        return true;
    }

    @Implementation
    protected static boolean forceIFrame(int handle) {
        // Nothing reaches a device here, so no key frame is asked for: only the session's kind and
        // state are checked.
        return streaming(handle, Kind.REAL_PLAY, Kind.PLAYBACK) != null;
    }

    @Implementation
    protected static boolean setExtractFrame(int handle, int mode) {
        Session session = streaming(handle, Kind.REAL_PLAY, Kind.PLAYBACK);
        if (session == null) return false;
        // The mode is only kept here; deliver never reads it, so every chunk is still delivered.
        session.extractMode = mode;
        return true;
    }

    @Implementation
    protected static boolean getAudioInfo(int handle, AudioParam param) {
        Session session = session(handle);
        if (session == null) return false;
        byte[] header = session.header;
        if (header == null) return fail(handle, ERROR_STATE);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        param.encodeType = b.getShort(12) & 0xFFFF;
        param.channels = header[14];
        param.bitsPerSample = header[15];
        param.samplerate = b.getInt(16);
        param.bitrate = b.getInt(20);
        return true;
    }

    /** What the device receives goes to the talk stream's file with ".received" added. */
    @Implementation
    protected static boolean sendVoiceData(int handle, byte[] buffer, int size) {
        Session session = streaming(handle, Kind.TALK, Kind.BROADCAST);
        if (session == null) return false;
        if (buffer == null || size < 0 || size > buffer.length) return fail(handle, ERROR_PARAM);
        if (session.received == null) return true;
        synchronized (session) {
            try (FileOutputStream out = new FileOutputStream(session.received, true)) {
                out.write(buffer, 0, size);
            } catch (IOException e) {
                return fail(handle, ERROR_URL);
            }
        }
        return true;
    }

    @Implementation
    protected static boolean recordStream(int handle, String path) {
        Session session = streaming(handle, Kind.REAL_PLAY, Kind.PLAYBACK);
        if (session == null) return false;
        synchronized (session) {
            if (session.record != null) return fail(handle, ERROR_STATE);
            try {
                session.record = new FileOutputStream(path);
                if (session.header != null) session.record.write(session.header);
            } catch (IOException e) {
                return fail(handle, ERROR_PARAM);
            }
        }
        return true;
    }

    private static void moveTo(Session session, int[] position) {
        session.pan = position[0];
        session.tilt = position[1];
        session.zoom = position[2];
    }

    private static boolean printCamera(Session session) {
        System.out.println("camera " + session.handle + ": pan=" + session.pan + " tilt=" + session.tilt
                + " zoom=" + session.zoom + " presets=" + session.presets.keySet() + " cruise=" + session.cruise
                + " stream=" + session.stream);
        return true;
    }

    /** A start moves the camera by speed in the direction; a stop ends the move. */
    @Implementation
    protected static boolean ptzControl(int handle, int action, int control, int speed) {
        // No command is sent to a camera here: a start only changes the session's pan, tilt or
        // zoom numbers, and a stop changes nothing.
        Session session = streaming(handle, Kind.REAL_PLAY);
        if (session == null) return false;
        if (speed <= 0 || control < PTZCmd.CONTROL_UP || control > PTZCmd.CONTROL_ZOOM_OUT
                || (action != PTZCmd.ACTION_START && action != PTZCmd.ACTION_STOP)) {
            return fail(handle, ERROR_PARAM);
        }
        if (action == PTZCmd.ACTION_STOP) return true;
        switch (control) {
            case PTZCmd.CONTROL_UP:
                session.tilt += speed;
                break;
            case PTZCmd.CONTROL_DOWN:
                session.tilt -= speed;
                break;
            case PTZCmd.CONTROL_LEFT:
                session.pan -= speed;
                break;
            case PTZCmd.CONTROL_RIGHT:
                session.pan += speed;
                break;
            case PTZCmd.CONTROL_ZOOM_IN:
                session.zoom += speed;
                break;
            default:
                session.zoom = Math.max(1, session.zoom - speed);
                break;
        }
        return printCamera(session);
    }

    /** The camera turns to the box's centre (x, y from the picture's centre) and zooms in by 100 over its larger side. */
    @Implementation
    protected static boolean ptzSelZoom(int handle, int x, int y, int width, int height) {
        Session session = streaming(handle, Kind.REAL_PLAY);
        if (session == null) return false;
        if (width <= 0 || height <= 0) return fail(handle, ERROR_PARAM);
        session.pan += x;
        session.tilt += y;
        session.zoom += Math.max(1, 100 / Math.max(width, height));
        return printCamera(session);
    }

    @Implementation
    protected static boolean ptzPreset(int handle, int action, int presetIndex) {
        Session session = streaming(handle, Kind.REAL_PLAY);
        if (session == null) return false;
        int[] preset = session.presets.get(presetIndex);
        if (action == PTZCmd.PRESET_SET) {
            session.presets.put(presetIndex, new int[]{session.pan, session.tilt, session.zoom});
        } else if (preset == null) {
            return fail(handle, ERROR_PARAM);
        } else if (action == PTZCmd.PRESET_CLEAR) {
            session.presets.remove(presetIndex);
        } else if (action == PTZCmd.PRESET_GOTO) {
            moveTo(session, preset);
        } else {
            return fail(handle, ERROR_PARAM);
        }
        return printCamera(session);
    }

    /** A cruise goes over the set presets, starting at the first. */
    @Implementation
    protected static boolean ptzCruise(int handle, int action, int cruiseIndex) {
        Session session = streaming(handle, Kind.REAL_PLAY);
        if (session == null) return false;
        if (action == PTZCmd.CRUISE_START) {
            if (session.presets.isEmpty()) return fail(handle, ERROR_PARAM);
            session.cruise = cruiseIndex;
            moveTo(session, session.presets.values().iterator().next());
        } else if (action == PTZCmd.CRUISE_STOP) {
            session.cruise = -1;
        } else {
            return fail(handle, ERROR_PARAM);
        }
        return printCamera(session);
    }

    @Implementation
    protected static boolean changeStream(int handle, int qualityType) {
        Session session = streaming(handle, Kind.REAL_PLAY);
        if (session == null) return false;
        if (qualityType < 0 || qualityType > 2) return fail(handle, ERROR_PARAM);
        // Only the number is kept and printed here; the stream being delivered stays the same.
        session.stream = qualityType;
        return printCamera(session);
    }
}
