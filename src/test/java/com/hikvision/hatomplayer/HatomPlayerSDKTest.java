/*
 * Checks that HatomPlayerSDK.init with logging on succeeds, makes AppLog write under the
 * HPlayerLog tag and reports a non-empty version, then ends the library.
 */
package com.hikvision.hatomplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.hatomplayer.logging.AppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HatomPlayerSDKTest {

    @Test
    public void initTurnsLoggingOnAndFinishLibEnds() {
        assertTrue(HatomPlayerSDK.init(RuntimeEnvironment.getApplication(), "key", true));
        AppLog.debug("after init");
        assertFalse(ShadowLog.getLogsForTag("HPlayerLog").isEmpty());
        assertFalse(HatomPlayerSDK.getVersion().isEmpty());

        HatomPlayerSDK.finishLib();
        // AppLog is configured through static calls, so logging is switched off again and later
        // tests in the same run start with it off.
        AppLog.setEnabled(false);
    }
}
