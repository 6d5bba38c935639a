/*
 * Exercises AudioEngineClient with the AudioEngine's microphone read from a file. setUp writes
 * 4000 zero bytes to that file and records the length of every chunk the client passes to its
 * audio data callback. Each test opens the client with an encode type and reads the configured bit
 * rate back from the length of the first chunk. tearDown stops the client and clears the property
 * so later tests don't see it.
 */
package com.hikvision.hatomplayer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hpsclient.AudioParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineClientTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final AudioEngineClient client = new AudioEngineClient();
    /**
     * Capacity 1000 is far above the 100 chunks that the smallest size, 40 bytes, makes of 4000
     * bytes. offer drops rather than blocks if it ever fills.
     */
    private final BlockingQueue<Integer> chunks = new ArrayBlockingQueue<>(1000);

    @Before
    public void setUp() throws Exception {
        File mic = temp.newFile("mic.pcm");
        Files.write(mic.toPath(), new byte[4000]);
        // Set before any open. If the property is absent, AudioEngine.startRecord starts no record
        // thread and no chunk ever arrives.
        System.setProperty("audioengine.mic", mic.getPath());
        client.setPlayConfig(new PlayConfig());
        client.setAudioDataCallback((data, length) -> chunks.offer(length));
    }

    @After
    public void tearDown() {
        client.stop();
        System.clearProperty("audioengine.mic");
    }

    /** The microphone hands 20 ms chunks at the codec's bit rate: bit rate / 400 bytes. */
    private int firstChunk() throws InterruptedException {
        // Waits up to five seconds. If no chunk comes, poll gives null and unboxing it throws,
        // which fails the test.
        Integer size = chunks.poll(5, TimeUnit.SECONDS);
        // Stopping and clearing before the next open keeps chunks of the previous codec from being
        // taken for the next one's.
        client.stop();
        chunks.clear();
        return size;
    }

    @Test
    public void eachEncodeTypeOpensItsCodec() throws Exception {
        assertEquals(AudioClient.OPTION_SUCCESS, client.open(49153));
        // 160 is 64000 / 400, 40 is 16000 / 400 and 320 is 128000 / 400, so each encode type sets
        // its own bit rate.
        assertEquals(160, firstChunk());
        assertEquals(AudioClient.OPTION_SUCCESS, client.open(49155));
        assertEquals(40, firstChunk());
        assertEquals(AudioClient.OPTION_SUCCESS, client.open(49171));
        assertEquals(320, firstChunk());
    }

    @Test
    public void anUnsupportedTypeFails() {
        // Both failures give the same non-success code, and openWithAAC gives it for an encode
        // type that open accepts.
        assertEquals(64028683, client.open(49999));
        AudioParam param = new AudioParam();
        param.encodeType = 49153;
        assertEquals(64028683, client.openWithAAC(param));
        // the engine was closed, so it opens again
        assertEquals(AudioClient.OPTION_SUCCESS, client.open(49153));
    }

    @Test
    public void openWithAACDefaultsUnknownFields() throws Exception {
        AudioParam param = new AudioParam();
        param.encodeType = 49157;
        // Only encodeType is set, and the 320-byte chunk shows a bit rate of 128000 filled in.
        // With bitrate set to 32000, the chunk becomes 80 bytes, which is 32000 / 400.
        assertEquals(AudioClient.OPTION_SUCCESS, client.openWithAAC(param));
        assertEquals(320, firstChunk());

        param.bitrate = 32000;
        assertEquals(AudioClient.OPTION_SUCCESS, client.openWithAAC(param));
        assertEquals(80, firstChunk());
    }

    @Test
    public void stopBeforeOpenDoesNothing() {
        // Stopping a client that never opened must not throw, and no record thread has run, so
        // nothing is recorded.
        client.stop();
        assertTrue(chunks.isEmpty());
    }
}
