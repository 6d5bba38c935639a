/*
 * Checks AppLog's filter, an enabled flag plus a minimum level, by reading what Robolectric's
 * ShadowLog captured. It also checks how LogcatLogger splits long messages and appends throwables.
 * tearDown resets both static AppLog settings to off and level 10 so tests don't affect each
 * other.
 */
package com.hikvision.hatomplayer.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @After
    public void tearDown() {
        AppLog.setEnabled(false);
        AppLog.setLevel(10);
    }

    @Test
    public void logsOnlyWhenEnabledAndAtOrAboveTheLevel() {
        AppLog.error("off");
        AppLog.setEnabled(true);
        // Logging is on but the level is 10, and Log.ERROR is 6, so this message is dropped too.
        AppLog.error("level 10");
        AppLog.setLevel(Log.INFO);
        // DEBUG is below INFO and is dropped, while INFO and ERROR pass.
        AppLog.debug("below");
        AppLog.info("at");
        AppLog.error("above");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HPlayerLog");
        assertEquals(2, logs.size());
        assertEquals("at", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("above", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
    }

    @Test
    public void longMessagesGoOutInPiecesOf4000() {
        // 9000 characters come out as two full 4000-character pieces and a 1000-character rest,
        // all at the same level.
        String message = "a".repeat(4000) + "b".repeat(4000) + "c".repeat(1000);
        new LogcatLogger().log(Log.WARN, "T", message, null);
        // A null message writes nothing, since only three items appear under the tag.
        new LogcatLogger().log(Log.WARN, "T", null, null);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(3, logs.size());
        assertEquals("a".repeat(4000), logs.get(0).msg);
        assertEquals("b".repeat(4000), logs.get(1).msg);
        assertEquals("c".repeat(1000), logs.get(2).msg);
        assertEquals(Log.WARN, logs.get(2).type);
    }

    @Test
    public void aThrowableFollowsTheMessage() {
        new LogcatLogger().log(Log.ERROR, "T", "failed", new IllegalStateException("boom"));

        String msg = ShadowLog.getLogsForTag("T").get(0).msg;
        // The throwable's trace text follows the message after a newline, starting with the
        // exception's toString.
        assertTrue(msg, msg.startsWith("failed\njava.lang.IllegalStateException: boom"));
    }
}
