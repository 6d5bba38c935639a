/*
 * Stand-in for the stream-to-file conversion library, which can't be had here. The converted file
 * is the stream itself, its header and then its frames, so that it plays as a local file.
 */
package com.hikvision.formatconversion;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HikFormatConversion {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong();
    private static final Map<Long, FileOutputStream> OUTPUTS = new ConcurrentHashMap<>();
    private static final Map<Long, Boolean> HANDLES = new ConcurrentHashMap<>();

    public static long createHandle() {
        long handle = NEXT_HANDLE.incrementAndGet();
        HANDLES.put(handle, true);
        return handle;
    }

    /** Creates outPath and writes the header to it; false for an unknown handle or a path that can't be written. */
    public static boolean start(long handle, byte[] header, String outPath, String ttfPath) {
        // ttfPath is ignored here, and the stream's bytes go to outPath unchanged rather than
        // being converted into another file format as the conversion library does.
        if (!HANDLES.containsKey(handle) || OUTPUTS.containsKey(handle) || header == null) return false;
        try {
            FileOutputStream out = new FileOutputStream(outPath);
            out.write(header);
            OUTPUTS.put(handle, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void inputSourceData(long handle, byte[] data, int size) throws IOException {
        FileOutputStream out = OUTPUTS.get(handle);
        if (out == null) throw new IOException("conversion " + handle + " is not started");
        out.write(data, 0, size);
    }

    public static void stop(long handle) {
        FileOutputStream out = OUTPUTS.remove(handle);
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void destroyHandle(long handle) {
        stop(handle);
        HANDLES.remove(handle);
    }
}
