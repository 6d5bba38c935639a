/*
 * Tests HikDownloader on streams from Streams.video, written to temporary files and passed as file
 * URIs. Each test waits on its Recorder's latch for the end of a download before checking the
 * calls it recorded. The tests cover the order of header, data and end; a URL that can't be
 * opened; and a second start that takes over from a running one.
 */
package com.hikvision.hatomplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.Streams;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.ShadowHPSClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HikDownloaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final HikDownloader downloader = new HikDownloader();

    /** Records each onData as {size, res}, and counts down at the end of the stream. */
    private static class Recorder implements PlayCallback.DownloadDataCallback {
        /**
         * onData may run on another thread than the test, so a concurrent list is used.
         */
        final List<int[]> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void onData(int size, byte[] data, int res) {
            calls.add(new int[]{size, res});
            // With a count of 1, the latch opens on the first end code and stays open.
            if (res == HPSClient.STREAM_PLAYBACK_FINISH) finished.countDown();
        }

        @Override
        public void onError(int type, int error) {
        }
    }

    private String url(byte[] stream) throws Exception {
        // System.nanoTime keeps each file name distinct when one test writes two streams into the
        // same folder.
        return Streams.write(temp.getRoot(), "record" + System.nanoTime() + ".stream", stream).toURI().toString();
    }

    @Test
    public void downloadDeliversTheHeaderThenThePayloadThenTheEnd() throws Exception {
        byte[] stream = Streams.video(30);
        Recorder recorder = new Recorder();

        // Returns once the download has started, and its data arrives later through the recorder.
        assertTrue(downloader.startDownload(url(stream), "token", "2024-01-01T00:00:00Z",
                "2024-01-01T01:00:00Z", null, recorder));
        assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
        assertTrue(downloader.stopDownload());

        List<int[]> calls = recorder.calls;
        // The first call carries the whole 40-byte header.
        assertEquals(40, calls.get(0)[0]);
        assertEquals(HPSClient.STREAM_HEAD, calls.get(0)[1]);
        int payload = 0;
        // Every call between the header and the last one must be STREAM_DATA, and their sizes must
        // add up to the file minus the header. The last call is the end code, so the payload is
        // neither lost nor repeated.
        for (int[] call : calls.subList(1, calls.size() - 1)) {
            assertEquals(HPSClient.STREAM_DATA, call[1]);
            payload += call[0];
        }
        assertEquals(stream.length - 40, payload);
    }

    @Test
    public void aUrlThatCantBeOpenedFails() {
        String missing = new File(temp.getRoot(), "missing.stream").toURI().toString();

        // A file that can't be opened fails at start, not through the recorder, and the reason
        // stays available from getLastError.
        assertFalse(downloader.startDownload(missing, null, "a", "b", null, new Recorder()));
        assertEquals(ShadowHPSClient.ERROR_URL, downloader.getLastError());
    }

    @Test
    public void aSecondDownloadReplacesTheRunningOne() throws Exception {
        // Holds the download thread for ten seconds inside the first onData, the header, so the
        // first download can't go on while the second starts.
        Recorder first = new Recorder() {
            @Override
            public void onData(int size, byte[] data, int res) {
                super.onData(size, data, res);
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    // stopped by the second download
                }
            }
        };
        Recorder second = new Recorder();

        assertTrue(downloader.startDownload(url(Streams.video(10)), null, "a", "b", null, first));
        assertTrue(downloader.startDownload(url(Streams.video(10)), null, "a", "b", null, second));

        assertTrue(second.finished.await(10, TimeUnit.SECONDS));
        // The first recorder saw only the header while the second ran to its end, so the second
        // start ended the first.
        assertEquals(1, first.calls.size());
        assertEquals(HPSClient.STREAM_HEAD, first.calls.get(0)[1]);
        downloader.stopDownload();
    }
}
