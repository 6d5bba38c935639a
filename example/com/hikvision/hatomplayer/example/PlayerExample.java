/*
 * Drives one DefaultHatomPlayer through its whole life in a fixed order: first configuration and
 * callbacks, then the data source and start, then a wait on a latch that the status callback
 * releases on SUCCESS, then capture and recording, and stop last. Capture and recording run only
 * after a SUCCESS has arrived, because the run stops and returns early when none comes within ten
 * seconds.
 */
package com.hikvision.hatomplayer.example;

import android.graphics.SurfaceTexture;

import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.HatomPlayerSDK;
import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's part, under Robolectric: plays the stream file named by -Dexample.stream live, takes a
 * screenshot with its thumbnail, records a few seconds and stops, printing each result. The files
 * go to target/example.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() throws Exception {
        // The example.stream property is required: System.getProperty returns null when it is
        // unset, and new File(null) then throws a NullPointerException.
        File stream = new File(System.getProperty("example.stream"));
        File out = new File("target/example");
        // The result of mkdirs is ignored, since it is also false when the directory already
        // exists.
        out.mkdirs();

        // The SDK is initialised before any player is built, and whatever init returns is printed.
        System.out.println("init: " + HatomPlayerSDK.init(RuntimeEnvironment.getApplication(), "", false));

        DefaultHatomPlayer player = new DefaultHatomPlayer();
        // Config and surface are set before start, because startSession reads playConfig.timeout
        // and playConfig.waterConfig.
        player.setPlayConfig(new PlayConfig());
        player.setSurfaceTexture(new SurfaceTexture(0));
        // The first SUCCESS status counts this down once; every later status is only printed.
        CountDownLatch shown = new CountDownLatch(1);
        player.setPlayStatusCallback((status, message) -> {
            System.out.println("status: " + status + " " + message);
            if (status == PlayCallback.Status.SUCCESS) {
                shown.countDown();
            }
        });
        // A file URI takes the place of the device URL, and only the token header is given, so
        // start picks a live stream rather than a recorded playback.
        player.setDataSource(stream.toURI().toString(),
                Collections.singletonMap(DefaultHatomPlayer.HEADER_TOKEN, "token"));
        player.start();
        // If ten seconds pass with no SUCCESS, the player is stopped and the run ends, so no
        // capture or recording files are written.
        if (!shown.await(10, TimeUnit.SECONDS)) {
            System.out.println("no picture shown");
            player.stop();
            return;
        }

        File picture = new File(out, "picture.jpg");
        File thumbnail = new File(out, "thumbnail.jpg");
        System.out.println("screenshot: " + player.screenshot(picture.getPath(), thumbnail.getPath()));
        printFile(picture);
        printFile(thumbnail);

        File recording = new File(out, "recording.mp4");
        player.setRecordCallback(timeS -> { });
        System.out.println("startRecord: " + player.startRecord(recording.getPath()));
        // About three seconds of live stream go into the recording before stopRecord.
        Thread.sleep(3000);
        System.out.println("stopRecord: " + player.stopRecord());
        player.stop();
        // Traffic is read after stop and comes from the decoder's running total.
        System.out.println("stopped, traffic: " + player.getTotalTraffic() + " bytes");
        printFile(recording);
    }

    private static void printFile(File file) {
        // File.length() is 0 for a file that was never written, so a failed capture prints as 0
        // bytes.
        System.out.println("  " + file.getAbsolutePath() + ": " + file.length() + " bytes");
    }
}
