/*
 * Stand-in for the PlayM4 decoder and renderer library, which can't be had here. It plays the
 * stream format this project's stand-ins share: a 40-byte header, then JPEG images one after
 * another, each complete JPEG being one frame. Only the members this project calls are here.
 */
package org.MediaPlayer.PlayM4;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Player {

    public static final int MAX_PORT = 16;
    public static final int HEADER_SIZE = 40;
    public static final int PRE_RECORD_HEADER = 1;
    public static final int PRE_RECORD_FRAME = 4097;
    public static final int MAX_DECODE_THREADS = 8;

    public static final int ERROR_PORT = 1;       // the port is not held
    public static final int ERROR_ORDER = 2;      // called out of order
    public static final int ERROR_PARA = 3;       // a parameter is out of range
    public static final int ERROR_OPEN_FILE = 4;  // the file can't be read
    public static final int ERROR_BUF_OVER = 5;   // the source buffer or the caller's buffer is too small

    /** A JPEG comment of the form "IVS r g b left top right bottom name" is an IVS rule to draw. */
    private static final Pattern IVS_COMMENT =
            Pattern.compile("IVS (\\d{1,3}) (\\d{1,3}) (\\d{1,3}) (\\d{1,5}) (\\d{1,5}) (\\d{1,5}) (\\d{1,5}) (.*)");

    private static final Player INSTANCE = new Player();

    private final Port[] ports = new Port[MAX_PORT];
    private final int[] errors = new int[MAX_PORT];
    private int soundPort = -1;

    public static class MPInteger {
        public int value;
    }

    public static class MPFloat {
        public float fValue;
    }

    public static class MPRect {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    public static class MPSystemTime {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int min;
        public int sec;
    }

    public static class PTZ_PARAM {
        public float ptzPositionX;
        public float ptzPositionY;
    }

    public static class CYCLE_PARAM {
        public float radiusLeft;
        public float radiusRight;
        public float radiusTop;
        public float radiusBottom;
    }

    public static class FISHEYE_PARAM {
        public int updateType;
        public float zoom;
        public float wideScanOffset;
        public PTZ_PARAM ptzParam;
        public CYCLE_PARAM cycleParam;
    }

    public static class SRTRANS_ELEMENT {
        public float fAxisX;
        public float fAxisY;
        public float fAxisZ;
        public float fValue;
    }

    public static class SRTRANS_PARAM {
        public SRTRANS_ELEMENT srtransElement;
        public int nTransCount;
    }

    /** One complete JPEG found in a stream. */
    private static class Frame {
        int start;
        int end;
        byte[] data;
        int width;
        int height;
        String comment;
    }

    private static class SubPort {
        final FISHEYE_PARAM param = new FISHEYE_PARAM();
        SRTRANS_PARAM rotate;
        Object surface;
    }

    private static class Port {
        int openMode;
        int hardDecode;
        int secretKeyType;
        boolean skipErrorData;
        int writeDataMode;
        final Map<Integer, Integer> renderFlags = new HashMap<>();
        String overlayFont;
        PlayerCallBack.PlayerDisplayCB displayCB;
        PlayerCallBack.PlayerPlayEndCB fileEndCB;
        PlayerCallBack.PlayerFileRefCB fileRefCB;
        PlayerCallBack.PlayerIVSDrawFunCB ivsCB;
        PlayerCallBack.PlayerPreRecordCBEx preRecordCB;
        boolean preRecord;
        boolean preRecordHeaderSent;
        long preRecordStart;
        Object surface;
        MPRect displayRegion;
        int speed;                       // a power of two: -4 (1/16) to 4 (16)
        float expectedFrameRate = 1f;
        float privateFatio = 1f;
        int decodeThreads = 1;
        boolean playing;
        boolean paused;
        byte[] header;
        byte[] source = new byte[0];
        int sourceLength;
        int sourceLimit;
        List<Frame> fileFrames;
        int fileFrame;
        Thread fileThread;
        Frame picture;
        long shownAt;
        final ArrayDeque<Long> shownTimes = new ArrayDeque<>();
        boolean fec;
        final Map<Integer, SubPort> subPorts = new HashMap<>();
    }

    private Player() {
    }

    public static Player getInstance() {
        return INSTANCE;
    }

    public synchronized int getPort() {
        for (int i = 0; i < MAX_PORT; i++) {
            if (ports[i] == null) {
                ports[i] = new Port();
                errors[i] = 0;
                return i;
            }
        }
        return -1;
    }

    public synchronized boolean freePort(int port) {
        Port p = held(port);
        if (p == null) return false;
        p.playing = false;
        notifyAll();
        ports[port] = null;
        if (soundPort == port) soundPort = -1;
        return true;
    }

    public synchronized int getLastError(int port) {
        return port >= 0 && port < MAX_PORT ? errors[port] : ERROR_PORT;
    }

    private Port held(int port) {
        if (port < 0 || port >= MAX_PORT) return null;
        if (ports[port] == null) errors[port] = ERROR_PORT;
        return ports[port];
    }

    private boolean fail(int port, int error) {
        errors[port] = error;
        return false;
    }

    public synchronized boolean setStreamOpenMode(int port, int mode) {
        Port p = held(port);
        if (p == null) return false;
        if (p.header != null) return fail(port, ERROR_ORDER);
        p.openMode = mode;
        return true;
    }

    public synchronized boolean setSecretKey(int port, int keyType, byte[] key, int keyLength) {
        Port p = held(port);
        if (p == null) return false;
        // The key and its length are ignored here and no stream is ever decrypted. Only the key
        // type is kept.
        p.secretKeyType = keyType;
        return true;
    }

    public synchronized boolean openStream(int port, byte[] header, int headerLength, int bufferSize) {
        Port p = held(port);
        if (p == null) return false;
        if (p.header != null || p.fileFrames != null) return fail(port, ERROR_ORDER);
        if (header == null || headerLength <= 0 || headerLength > header.length || bufferSize <= 0) {
            return fail(port, ERROR_PARA);
        }
        p.header = Arrays.copyOf(header, headerLength);
        p.sourceLimit = bufferSize;
        p.sourceLength = 0;
        return true;
    }

    public synchronized boolean closeStream(int port) {
        Port p = held(port);
        if (p == null) return false;
        if (p.header == null || p.fileFrames != null) return fail(port, ERROR_ORDER);
        p.header = null;
        p.sourceLength = 0;
        p.playing = false;
        return true;
    }

    public synchronized boolean skipErrorData(int port, int skip) {
        Port p = held(port);
        if (p == null) return false;
        p.skipErrorData = skip != 0;
        return true;
    }

    public synchronized boolean setHardDecode(int port, int hardDecode) {
        Port p = held(port);
        if (p == null) return false;
        // Only the value is kept here, and getDecoderType gives it back. The frames are handled
        // the same way whatever it is, since they are JPEGs that are found but never decoded.
        p.hardDecode = hardDecode;
        return true;
    }

    public synchronized int getDecoderType(int port) {
        Port p = held(port);
        return p == null ? -1 : p.hardDecode;
    }

    public synchronized boolean switchToSoft(int port) {
        Port p = held(port);
        if (p == null) return false;
        // Nothing changes here apart from the value getDecoderType gives back.
        p.hardDecode = 0;
        return true;
    }

    public synchronized boolean switchToWriteData(int port, int mode, int reserved) {
        Port p = held(port);
        if (p == null) return false;
        p.writeDataMode = mode;
        return true;
    }

    public synchronized boolean openDebugLogByFile(int level, boolean enable, int mode, String path, int maxSize) {
        // No log is opened or written here: the result only checks that path is not null and that
        // maxSize is positive.
        return path != null && maxSize > 0;
    }

    public synchronized boolean setOverlayPriInfoFlag(int port, int flag, int enable, String fontPath) {
        Port p = held(port);
        if (p == null) return false;
        // The flag and the font path are only kept here. No information is drawn over any picture.
        p.renderFlags.put(flag, enable);
        p.overlayFont = fontPath;
        return true;
    }

    public synchronized boolean renderPrivateData(int port, int type, int enable) {
        Port p = held(port);
        if (p == null) return false;
        // The flag is only kept here. Private data is never drawn, though IVS rules found in JPEG
        // comments still reach the IVS callback in show.
        p.renderFlags.put(type, enable);
        return true;
    }

    public synchronized boolean renderPrivateDataEx(int port, int type, int subType, int enable) {
        Port p = held(port);
        if (p == null) return false;
        p.renderFlags.put(type << 8 | subType, enable);
        return true;
    }

    public synchronized boolean setDisplayCB(int port, PlayerCallBack.PlayerDisplayCB callback) {
        Port p = held(port);
        if (p == null) return false;
        p.displayCB = callback;
        return true;
    }

    public synchronized boolean setIVSDrawFunCallback(int port, PlayerCallBack.PlayerIVSDrawFunCB callback) {
        Port p = held(port);
        if (p == null) return false;
        p.ivsCB = callback;
        return true;
    }

    public synchronized boolean setFileEndCB(int port, PlayerCallBack.PlayerPlayEndCB callback) {
        Port p = held(port);
        if (p == null) return false;
        p.fileEndCB = callback;
        return true;
    }

    public synchronized boolean setFileRefCB(int port, PlayerCallBack.PlayerFileRefCB callback) {
        Port p = held(port);
        if (p == null) return false;
        p.fileRefCB = callback;
        return true;
    }

    public synchronized boolean setPreRecordFlag(int port, boolean flag) {
        Port p = held(port);
        if (p == null) return false;
        p.preRecord = flag;
        p.preRecordHeaderSent = false;
        p.preRecordStart = System.currentTimeMillis();
        return true;
    }

    public synchronized boolean setPreRecordCallBackEx(int port, PlayerCallBack.PlayerPreRecordCBEx callback) {
        Port p = held(port);
        if (p == null) return false;
        p.preRecordCB = callback;
        return true;
    }

    public synchronized boolean playEx(int port, SurfaceTexture surface) {
        return play(port, (Object) surface);
    }

    public synchronized boolean play(int port, SurfaceHolder holder) {
        return play(port, (Object) holder);
    }

    private boolean play(int port, Object surface) {
        Port p = held(port);
        if (p == null) return false;
        if (surface == null) return fail(port, ERROR_PARA);
        if (p.header == null && p.fileFrames == null) return fail(port, ERROR_ORDER);
        // The surface is only kept here and nothing is ever drawn on it. Frames reach the caller
        // only through the display callback.
        p.surface = surface;
        p.playing = true;
        p.paused = false;
        if (p.fileFrames != null && p.fileThread == null) {
            p.fileThread = new Thread(() -> playFileFrames(port, p), "Player-file-" + port);
            p.fileThread.start();
        }
        decodeSource(port, p);
        return true;
    }

    public synchronized boolean pause(int port, int pause) {
        Port p = held(port);
        if (p == null) return false;
        if (!p.playing) return fail(port, ERROR_ORDER);
        p.paused = pause != 0;
        notifyAll();
        decodeSource(port, p);
        return true;
    }

    public synchronized boolean stop(int port) {
        Port p = held(port);
        if (p == null) return false;
        p.playing = false;
        p.paused = false;
        p.fileThread = null;
        notifyAll();
        return true;
    }

    public synchronized boolean inputData(int port, byte[] data, int length) {
        Port p = held(port);
        if (p == null) return false;
        if (p.header == null) return fail(port, ERROR_ORDER);
        if (data == null || length < 0 || length > data.length) return fail(port, ERROR_PARA);
        if (p.sourceLength + length > p.sourceLimit) return fail(port, ERROR_BUF_OVER);
        if (p.source.length < p.sourceLength + length) {
            p.source = Arrays.copyOf(p.source, Math.max(p.sourceLength + length, p.source.length * 2));
        }
        System.arraycopy(data, 0, p.source, p.sourceLength, length);
        p.sourceLength += length;
        decodeSource(port, p);
        return true;
    }

    public synchronized boolean resetSourceBuffer(int port) {
        Port p = held(port);
        if (p == null) return false;
        p.sourceLength = 0;
        return true;
    }

    /** Shows every complete frame in the source buffer while the port plays, and keeps the rest. */
    private void decodeSource(int port, Port p) {
        if (!p.playing || p.paused || p.header == null) return;
        int used = 0;
        Frame frame;
        while ((frame = scan(p.source, used, p.sourceLength)) != null) {
            show(port, p, frame);
            if (ports[port] != p || p.header == null || p.sourceLength < frame.end) return;
            used = frame.end;
        }
        int soi = indexOfSoi(p.source, used, p.sourceLength);
        used = soi >= 0 ? soi : Math.max(used, p.sourceLength - 1);
        System.arraycopy(p.source, used, p.source, 0, p.sourceLength - used);
        p.sourceLength -= used;
    }

    private void show(int port, Port p, Frame frame) {
        p.picture = frame;
        p.shownAt = System.currentTimeMillis();
        p.shownTimes.addLast(p.shownAt);
        while (p.shownTimes.peekFirst() < p.shownAt - 1000) {
            p.shownTimes.removeFirst();
        }
        if (p.displayCB != null) {
            p.displayCB.onDisplay(port, frame.data, frame.data.length, frame.width, frame.height, 0, 0,
                    frame.width);
        }
        if (p.preRecord && p.preRecordCB != null) {
            if (!p.preRecordHeaderSent) {
                p.preRecordHeaderSent = true;
                p.preRecordCB.onPreRecordEx(port, p.header, p.header.length, 0, 0, 0, 0, 0, 0, 0,
                        PRE_RECORD_HEADER, 0, 0);
            }
            int timeStamp = (int) ((System.currentTimeMillis() - p.preRecordStart) * 45);
            p.preRecordCB.onPreRecordEx(port, frame.data, frame.data.length, frame.width, frame.height, 0,
                    getCurrentFrameRate(port), 0, 0, 0, PRE_RECORD_FRAME, 0, timeStamp);
        }
        Matcher ivs = frame.comment == null ? null : IVS_COMMENT.matcher(frame.comment);
        if (p.ivsCB != null && ivs != null && ivs.matches()) {
            p.ivsCB.onIVSDrawFun(port, 1, Integer.parseInt(ivs.group(1)), Integer.parseInt(ivs.group(2)),
                    Integer.parseInt(ivs.group(3)), Integer.parseInt(ivs.group(4)), Integer.parseInt(ivs.group(5)),
                    Integer.parseInt(ivs.group(6)), Integer.parseInt(ivs.group(7)),
                    ivs.group(8).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int indexOfSoi(byte[] b, int from, int to) {
        for (int i = from; i + 1 < to; i++) {
            if (b[i] == (byte) 0xFF && b[i + 1] == (byte) 0xD8) return i;
        }
        return -1;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    /** The next complete JPEG in b[from, to), with its size from the SOF marker; null if none is complete. */
    private static Frame scan(byte[] b, int from, int to) {
        int start = indexOfSoi(b, from, to);
        if (start < 0) return null;
        Frame f = new Frame();
        f.start = start;
        int p = start + 2;
        while (true) {
            if (p + 1 >= to) return null;
            if (b[p] != (byte) 0xFF) {
                p++;
                continue;
            }
            int marker = b[p + 1] & 0xFF;
            if (marker == 0xFF) {
                p++;
                continue;
            }
            if (marker == 0xD9) {
                f.end = p + 2;
                f.data = Arrays.copyOfRange(b, start, f.end);
                return f;
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                p += 2;
                continue;
            }
            if (p + 3 >= to) return null;
            int length = u16(b, p + 2);
            if (p + 2 + length > to) return null;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                f.height = u16(b, p + 5);
                f.width = u16(b, p + 7);
            } else if (marker == 0xFE) {
                f.comment = new String(b, p + 4, length - 2, StandardCharsets.UTF_8);
            }
            p += 2 + length;
            if (marker == 0xDA) {
                // entropy-coded data: a 0xFF is followed by 0x00 or a restart marker, until the next marker
                while (true) {
                    if (p + 1 >= to) return null;
                    if (b[p] == (byte) 0xFF) {
                        int next = b[p + 1] & 0xFF;
                        if (next != 0 && (next < 0xD0 || next > 0xD7)) break;
                        p += 2;
                    } else {
                        p++;
                    }
                }
            }
        }
    }

    public synchronized boolean openFile(int port, String path) {
        Port p = held(port);
        if (p == null) return false;
        if (p.header != null || p.fileFrames != null) return fail(port, ERROR_ORDER);
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return fail(port, ERROR_OPEN_FILE);
        }
        List<Frame> frames = new ArrayList<>();
        Frame frame;
        for (int from = HEADER_SIZE; (frame = scan(file, from, file.length)) != null; from = frame.end) {
            frames.add(frame);
        }
        if (file.length < HEADER_SIZE || frames.isEmpty()) return fail(port, ERROR_OPEN_FILE);
        p.header = Arrays.copyOf(file, HEADER_SIZE);
        p.fileFrames = frames;
        p.fileFrame = 0;
        return true;
    }

    public synchronized boolean closeFile(int port) {
        Port p = held(port);
        if (p == null) return false;
        if (p.fileFrames == null) return fail(port, ERROR_ORDER);
        p.playing = false;
        p.fileThread = null;
        p.fileFrames = null;
        p.header = null;
        notifyAll();
        return true;
    }

    /** The file port's play thread: 25 frames a second, scaled by the speed and the expected frame rate. */
    private synchronized void playFileFrames(int port, Port p) {
        if (p.fileRefCB != null) {
            p.fileRefCB.onFileRefDone(port);
        }
        while (ports[port] == p && p.fileThread == Thread.currentThread()) {
            if (p.paused) {
                waitQuietly(0);
                continue;
            }
            if (p.fileFrame >= p.fileFrames.size()) {
                p.fileThread = null;
                if (p.fileEndCB != null) {
                    p.fileEndCB.onPlayEnd(port);
                }
                return;
            }
            show(port, p, p.fileFrames.get(p.fileFrame++));
            waitQuietly((long) (40 / (Math.pow(2, p.speed) * p.expectedFrameRate)));
        }
    }

    private void waitQuietly(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized int getFileTotalFrames(int port) {
        Port p = held(port);
        if (p == null) return -1;
        if (p.fileFrames == null) {
            fail(port, ERROR_ORDER);
            return -1;
        }
        return p.fileFrames.size();
    }

    public synchronized long getFileTime(int port) {
        int frames = getFileTotalFrames(port);
        return frames < 0 ? -1 : frames * 40L;
    }

    public synchronized int getPlayedTime(int port) {
        Port p = held(port);
        if (p == null) return -1;
        if (p.fileFrames == null) {
            fail(port, ERROR_ORDER);
            return -1;
        }
        return p.fileFrame * 40;
    }

    public synchronized boolean setCurrentFrameNum(int port, int frame) {
        Port p = held(port);
        if (p == null) return false;
        if (p.fileFrames == null) return fail(port, ERROR_ORDER);
        if (frame < 0 || frame >= p.fileFrames.size()) return fail(port, ERROR_PARA);
        p.fileFrame = frame;
        notifyAll();
        return true;
    }

    public synchronized boolean fast(int port) {
        return changeSpeed(port, 1);
    }

    public synchronized boolean slow(int port) {
        return changeSpeed(port, -1);
    }

    private boolean changeSpeed(int port, int step) {
        Port p = held(port);
        if (p == null) return false;
        if (Math.abs(p.speed + step) > 4) return fail(port, ERROR_PARA);
        p.speed += step;
        return true;
    }

    public synchronized boolean setExpectedFrameRate(int port, float rate, int mode) {
        Port p = held(port);
        if (p == null) return false;
        if (rate <= 0) return fail(port, ERROR_PARA);
        p.expectedFrameRate = rate;
        return true;
    }

    public synchronized boolean setPrivateFatio(int port, float ratio) {
        Port p = held(port);
        if (p == null) return false;
        if (ratio <= 0) return fail(port, ERROR_PARA);
        // The ratio is only kept here; it changes neither the frames nor the callbacks.
        p.privateFatio = ratio;
        return true;
    }

    public synchronized boolean setDecodeThreadNumber(int port, int threads) {
        Port p = held(port);
        if (p == null) return false;
        if (threads < 1 || threads > MAX_DECODE_THREADS) return fail(port, ERROR_PARA);
        // The count is only kept here; frames are still handled on the calling thread or the file
        // thread alone.
        p.decodeThreads = threads;
        return true;
    }

    /** Frames shown in the last second. */
    public synchronized int getCurrentFrameRate(int port) {
        Port p = held(port);
        if (p == null) return -1;
        long now = System.currentTimeMillis();
        return (int) p.shownTimes.stream().filter(t -> t >= now - 1000).count();
    }

    public synchronized boolean playSound(int port) {
        if (held(port) == null) return false;
        // No sound is played here: only the port is remembered, and freePort or stopSound forgets
        // it again.
        soundPort = port;
        return true;
    }

    public synchronized boolean stopSound() {
        soundPort = -1;
        return true;
    }

    public synchronized boolean getPictureSize(int port, MPInteger width, MPInteger height) {
        Port p = held(port);
        if (p == null) return false;
        if (p.picture == null) return fail(port, ERROR_ORDER);
        width.value = p.picture.width;
        height.value = p.picture.height;
        return true;
    }

    /** With a null buffer, reports the size needed; otherwise copies the current picture's JPEG. */
    public synchronized boolean getJPEG(int port, byte[] buffer, int bufferSize, MPInteger size) {
        Port p = held(port);
        if (p == null) return false;
        if (p.picture == null) return fail(port, ERROR_ORDER);
        byte[] jpeg = p.picture.data;
        size.value = jpeg.length;
        if (buffer == null) return true;
        if (bufferSize < jpeg.length || buffer.length < jpeg.length) return fail(port, ERROR_BUF_OVER);
        System.arraycopy(jpeg, 0, buffer, 0, jpeg.length);
        return true;
    }

    /** The wall time at which the current picture was shown. */
    public synchronized boolean getSystemTime(int port, MPSystemTime time) {
        Port p = held(port);
        if (p == null) return false;
        if (p.picture == null) return fail(port, ERROR_ORDER);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(p.shownAt);
        time.year = c.get(Calendar.YEAR);
        time.month = c.get(Calendar.MONTH) + 1;
        time.day = c.get(Calendar.DAY_OF_MONTH);
        time.hour = c.get(Calendar.HOUR_OF_DAY);
        time.min = c.get(Calendar.MINUTE);
        time.sec = c.get(Calendar.SECOND);
        return true;
    }

    public synchronized boolean setVideoWindowEx(int port, int region, SurfaceTexture surface) {
        return setVideoWindow(port, (Object) surface);
    }

    public synchronized boolean setVideoWindow(int port, int region, SurfaceHolder holder) {
        return setVideoWindow(port, (Object) holder);
    }

    private boolean setVideoWindow(int port, Object surface) {
        Port p = held(port);
        if (p == null) return false;
        p.surface = surface;
        return true;
    }

    public synchronized boolean setDisplayRegionEx(int port, int region, MPRect rect, SurfaceTexture surface,
                                                   int enable) {
        return setDisplayRegion(port, rect);
    }

    public synchronized boolean setDisplayRegion(int port, int region, MPRect rect, SurfaceHolder holder,
                                                 int enable) {
        return setDisplayRegion(port, rect);
    }

    /** A null rect restores the full picture; a rect must lie inside the current picture. */
    private boolean setDisplayRegion(int port, MPRect rect) {
        Port p = held(port);
        if (p == null) return false;
        if (rect != null) {
            if (p.picture == null) return fail(port, ERROR_ORDER);
            if (rect.left < 0 || rect.top < 0 || rect.right > p.picture.width || rect.bottom > p.picture.height
                    || rect.left >= rect.right || rect.top >= rect.bottom) {
                return fail(port, ERROR_PARA);
            }
        }
        // The region is only kept here. Nothing is cropped or drawn, and the display callback
        // still gets the whole frame.
        p.displayRegion = rect;
        return true;
    }

    public synchronized boolean enableFEC(int port) {
        Port p = held(port);
        if (p == null) return false;
        // This only allows sub-ports to be taken. No fish-eye correction is applied to any frame
        // here.
        p.fec = true;
        return true;
    }

    public synchronized boolean disableFEC(int port) {
        Port p = held(port);
        if (p == null) return false;
        p.fec = false;
        p.subPorts.clear();
        return true;
    }

    /** A free fish-eye sub-port, 2 to 5; -1 without enableFEC or when all are taken. */
    public synchronized int getPortFEC(int port, int placeType, int correctType) {
        Port p = held(port);
        if (p == null) return -1;
        if (!p.fec) {
            fail(port, ERROR_ORDER);
            return -1;
        }
        for (int sub = 2; sub <= 5; sub++) {
            if (!p.subPorts.containsKey(sub)) {
                SubPort s = new SubPort();
                s.param.ptzParam = new PTZ_PARAM();
                s.param.ptzParam.ptzPositionX = 0.5f;
                s.param.ptzParam.ptzPositionY = 0.5f;
                s.param.cycleParam = new CYCLE_PARAM();
                s.param.zoom = 1f;
                p.subPorts.put(sub, s);
                return sub;
            }
        }
        fail(port, ERROR_PARA);
        return -1;
    }

    public synchronized boolean delPortFEC(int port, int subPort) {
        Port p = held(port);
        if (p == null) return false;
        if (p.subPorts.remove(subPort) == null) return fail(port, ERROR_PARA);
        return true;
    }

    private SubPort subPort(int port, int subPort) {
        Port p = held(port);
        if (p == null) return null;
        SubPort s = p.subPorts.get(subPort);
        if (s == null) fail(port, ERROR_PARA);
        return s;
    }

    /** updateType says what is set: 1 the cycle, 2 the zoom, 4 the wide-scan offset, 8 the PTZ position. */
    public synchronized boolean setParamFEC(int port, int subPort, FISHEYE_PARAM param) {
        SubPort s = subPort(port, subPort);
        if (s == null) return false;
        FISHEYE_PARAM kept = s.param;
        kept.updateType = param.updateType;
        if ((param.updateType & 1) != 0) {
            kept.cycleParam.radiusLeft = param.cycleParam.radiusLeft;
            kept.cycleParam.radiusRight = param.cycleParam.radiusRight;
            kept.cycleParam.radiusTop = param.cycleParam.radiusTop;
            kept.cycleParam.radiusBottom = param.cycleParam.radiusBottom;
        }
        if ((param.updateType & 2) != 0) kept.zoom = param.zoom;
        if ((param.updateType & 4) != 0) kept.wideScanOffset = param.wideScanOffset;
        if ((param.updateType & 8) != 0) {
            kept.ptzParam.ptzPositionX = param.ptzParam.ptzPositionX;
            kept.ptzParam.ptzPositionY = param.ptzParam.ptzPositionY;
        }
        return true;
    }

    public synchronized boolean getParamFEC(int port, int subPort, FISHEYE_PARAM param) {
        SubPort s = subPort(port, subPort);
        if (s == null) return false;
        param.updateType = s.param.updateType;
        param.zoom = s.param.zoom;
        param.wideScanOffset = s.param.wideScanOffset;
        param.ptzParam.ptzPositionX = s.param.ptzParam.ptzPositionX;
        param.ptzParam.ptzPositionY = s.param.ptzParam.ptzPositionY;
        param.cycleParam.radiusLeft = s.param.cycleParam.radiusLeft;
        param.cycleParam.radiusRight = s.param.cycleParam.radiusRight;
        param.cycleParam.radiusTop = s.param.cycleParam.radiusTop;
        param.cycleParam.radiusBottom = s.param.cycleParam.radiusBottom;
        return true;
    }

    /** Moves the current PTZ position by (corrected - original) and gives it in x and y. */
    public synchronized boolean setPTZ2Window(int port, int subPort, PTZ_PARAM current, PTZ_PARAM original,
                                              PTZ_PARAM corrected, MPFloat x, MPFloat y) {
        if (subPort(port, subPort) == null) return false;
        x.fValue = current.ptzPositionX + corrected.ptzPositionX - original.ptzPositionX;
        y.fValue = current.ptzPositionY + corrected.ptzPositionY - original.ptzPositionY;
        return true;
    }

    public synchronized boolean setFish3DRotate(int port, int subPort, SRTRANS_PARAM param) {
        SubPort s = subPort(port, subPort);
        if (s == null) return false;
        // The caller's object is kept as given, not copied, and no rotation is applied to anything
        // shown.
        s.rotate = param;
        return true;
    }

    public synchronized boolean setWndEx(int port, int subPort, SurfaceTexture surface) {
        return setWnd(port, subPort, (Object) surface);
    }

    public synchronized boolean setWnd(int port, int subPort, SurfaceHolder holder) {
        return setWnd(port, subPort, (Object) holder);
    }

    private boolean setWnd(int port, int subPort, Object surface) {
        SubPort s = subPort(port, subPort);
        if (s == null) return false;
        // The surface is only kept here; nothing is drawn on it.
        s.surface = surface;
        return true;
    }
}
