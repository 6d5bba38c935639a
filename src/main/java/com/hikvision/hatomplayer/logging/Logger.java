/*
 * Receives each log line as a priority, a tag, the message text and a Throwable.
 */
package com.hikvision.hatomplayer.logging;

public interface Logger {

    void log(int priority, String tag, String message, Throwable tr);
}
