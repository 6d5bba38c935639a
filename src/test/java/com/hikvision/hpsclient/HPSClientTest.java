/*
 * Tests HPSClient session calls on stream files reached by file URI: broadcast with voice data
 * sent back, real play with recording to a file, and argument checks. Each test creates a session,
 * starts one operation with a callback and waits on latches for its data. It then stops and
 * destroys the session, in that order. ignore drops all data for calls whose output is not
 * checked.
 */
package com.hikvision.hpsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hikvision.hatomplayer.Streams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HPSClientTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final HPSDataCallback ignore = new HPSDataCallback() {
        @Override
        public void onHPSStreamData(int handle, int dataType, byte[] buf, int dataLen) {
        }

        @Override
        public void onHPSStreamException(int handle, int flag, int errno, String msg) {
        }
    };

    @Test
    public void broadcastSendsVoiceDataToTheDevice() throws Exception {
        // 4000 zero bytes serve as the talk stream, and what is sent back lands beside it in a
        // file with .received appended to its name.
        File talk = Streams.write(temp.getRoot(), "talk.stream", new byte[4000]);
        CountDownLatch header = new CountDownLatch(1);
        int handle = HPSClient.createSession();

        assertTrue(HPSClient.startBroadcast(handle, new HPSBroadcastDataCallBack() {
            @Override
            public void onHPSBroadcastData(int h, int dataType, byte[] data, int dataLen) {
                // Only the header is awaited, and voice data is sent once it has come.
                if (dataType == HPSClient.STREAM_HEAD) header.countDown();
            }

            @Override
            public void onHPSBroadcastException(int h, int flag, int errno, String msg) {
            }
        }, talk.toURI().toString(), "camera1", "token"));
        assertTrue(header.await(5, TimeUnit.SECONDS));
        // Length 3 of a 4-byte array means only the first three bytes go out, as the check against
        // the .received file shows.
        assertTrue(HPSClient.sendVoiceData(handle, new byte[]{1, 2, 3, 4}, 3));
        // stop comes before destroySession, and the received file is read only after both.
        assertTrue(HPSClient.stop(handle));
        assertTrue(HPSClient.destroySession(handle));

        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(talk.getPath() + ".received").toPath()));
    }

    @Test
    public void recordStreamWritesTheHeaderAndWhatWasDelivered() throws Exception {
        File live = Streams.write(temp.getRoot(), "live.stream", Streams.video(5));
        File record = new File(temp.getRoot(), "record.stream");
        // recording stays closed until recordStream has been called.
        CountDownLatch recording = new CountDownLatch(1);
        // Counts three deliveries, the header among them, before the test stops the session.
        CountDownLatch looped = new CountDownLatch(3);
        ByteArrayOutputStream delivered = new ByteArrayOutputStream();
        int handle = HPSClient.createSession();

        assertTrue(HPSClient.startRealPlay(handle, new HPSDataCallback() {
            @Override
            public void onHPSStreamData(int h, int dataType, byte[] buf, int dataLen) {
                try {
                    // Holds the header callback for up to five seconds, so nothing past the header
                    // is delivered before recording starts.
                    if (dataType == HPSClient.STREAM_HEAD) recording.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // If the wait is interrupted, this buffer is left out of delivered.
                    return;
                }
                delivered.write(buf, 0, dataLen);
                looped.countDown();
            }

            @Override
            public void onHPSStreamException(int h, int flag, int errno, String msg) {
            }
        }, live.toURI().toString(), "token", null));
        // Runs while the header callback is held, so the record file gets the header as well.
        assertTrue(HPSClient.recordStream(handle, record.getPath()));
        recording.countDown();
        assertTrue(looped.await(5, TimeUnit.SECONDS));
        assertTrue(HPSClient.stop(handle));
        HPSClient.destroySession(handle);

        // The record file must equal exactly the bytes delivered through the callback, header
        // first.
        assertArrayEquals(delivered.toByteArray(), Files.readAllBytes(record.toPath()));
    }

    @Test
    public void emptyArgumentsThrowBeforeTheSessionStarts() throws Exception {
        String url = Streams.write(temp.getRoot(), "a.stream", Streams.video(2)).toURI().toString();
        int handle = HPSClient.createSession();

        // An empty URL, an empty time string, an AbsTime left as constructed and an empty camera
        // id each throw NullPointerException before anything starts.
        assertThrows(NullPointerException.class,
                () -> HPSClient.startRealPlay(handle, ignore, "", "token", null));
        assertThrows(NullPointerException.class,
                () -> HPSClient.playbackByTimeEx(handle, ignore, url, "token", "", "b", null));
        assertThrows(NullPointerException.class,
                () -> HPSClient.playbackByTime(handle, ignore, url, "token", new AbsTime(), null));
        assertThrows(NullPointerException.class,
                () -> HPSClient.startBroadcast(handle, new HPSBroadcastDataCallBack() {
                    @Override
                    public void onHPSBroadcastData(int h, int dataType, byte[] data, int dataLen) {
                    }

                    @Override
                    public void onHPSBroadcastException(int h, int flag, int errno, String msg) {
                    }
                }, url, "", "token"));

        // The same handle still starts real play after the failed calls, so none of them left the
        // session started.
        assertTrue(HPSClient.startRealPlay(handle, ignore, url, "token", null));
        HPSClient.stop(handle);
        HPSClient.destroySession(handle);
    }
}
