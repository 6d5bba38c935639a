/*
 * Writes a message, with an optional stack trace, to Android logcat under the given priority and
 * tag, splitting long text into pieces. An empty message counts as absent. An absent message is
 * replaced by the throwable's stack trace, or dropped when there is no throwable.
 */
package com.hikvision.hatomplayer.logging;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogcatLogger implements Logger {

    @Override
    public void log(int priority, String tag, String message, Throwable tr) {
        if (message != null && message.length() == 0) {
            message = null;
        }
        if (message == null) {
            if (tr == null) {
                /* Swallow message if it's null and there's no valid Throwable. */
                return;
            }
            message = stackTraceOf(tr);
        } else {
            if (tr != null) {
                // The stack trace follows the message on a new line.
                message = message + "\n" + stackTraceOf(tr);
            }
        }
        logChunked(priority, tag, message);
    }

    private String stackTraceOf(Throwable throwable) {
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    // Logcat truncates long entries, so the message is written in 4000-character pieces
    private void logChunked(int priority, String tag, String msg) {
        // For example, 9000 characters give chunkCount 2, so the pieces are [0,4000) and
        // [4000,8000), followed by the 1000-character tail. At exactly 8000 characters the tail is
        // an empty string and is still printed. Text shorter than 4000 characters is printed
        // whole.
        int chunkCount = msg.length() / 4000;
        int i = 0;
        if (chunkCount > 0) {
            int substrBegin = 0;
            while (i < chunkCount) {
                int substrEnd = substrBegin + 4000;
                printLog(priority, tag, msg.substring(substrBegin, substrEnd));
                substrBegin = substrEnd;
                i++;
            }
            printLog(priority, tag, msg.substring(substrBegin));
            return;
        }
        printLog(priority, tag, msg);
    }

    /**
     * Any value other than the android.util.Log priorities is logged as verbose.
     */
    private void printLog(int priority, @NonNull String tag, @NonNull String msg) {
        switch (priority) {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.ASSERT:
                Log.wtf(tag, msg);
                break;
            default:
                Log.v(tag, msg);
                break;
        }
    }
}
