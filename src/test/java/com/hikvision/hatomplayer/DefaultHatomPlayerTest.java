/*
 * Runs DefaultHatomPlayer under Robolectric with stream sources written as files in a temp folder
 * and given as file URIs. setUp wires a shared config, a surface and a status callback that queues
 * "STATUS message" strings. next() takes those strings in order with a ten-second limit, and
 * tearDown stops the player after every test. Streams builds the inputs, and ShadowHPSClient's
 * error constants are the expected failure codes.
 */
package com.hikvision.hatomplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import com.hikvision.hatomplayer.core.CorrectType;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PlaceType;
import com.hikvision.hatomplayer.core.PTZCmd;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.ShadowHPSClient;
import com.hikvision.hpsclient.WaterConfig;
import com.hikvision.hpsclient.WaterOffset;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DefaultHatomPlayerTest {

    /**
     * The message sent with every SUCCESS, because all streams in these tests are 64 by 48.
     */
    static final String SIZE = "{\"displayWidth\":64,\"displayHeight\":48}";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    final DefaultHatomPlayer player = new DefaultHatomPlayer();
    /**
     * Each test gets a fresh player and config. The config is kept in a field so tests can set
     * waterConfig or privateData before start and read qualityType afterwards.
     */
    final PlayConfig config = new PlayConfig();
    final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        HatomPlayerSDK.init(RuntimeEnvironment.getApplication(), "key", false);
        player.setPlayConfig(config);
        player.setSurfaceTexture(new SurfaceTexture(0));
        player.setPlayStatusCallback((status, message) -> statuses.add(status + " " + message));
    }

    @After
    public void tearDown() {
        player.stop();
    }

    String next() throws InterruptedException {
        // Returns "nothing" instead of null on timeout, so a missing status fails assertEquals
        // with a readable value.
        String status = statuses.poll(10, TimeUnit.SECONDS);
        return status == null ? "nothing" : status;
    }

    String url(byte[] stream) throws Exception {
        // nanoTime in the file name gives each call its own file, so one test can write several
        // streams.
        return Streams.write(temp.getRoot(), "s" + System.nanoTime() + ".stream", stream).toURI().toString();
    }

    void playLive(byte[] stream) throws Exception {
        player.setDataSource(url(stream), Map.of(DefaultHatomPlayer.HEADER_TOKEN, "token"));
        player.start();
        // A live start counts as done only once the SUCCESS with the frame size arrives.
        assertEquals("SUCCESS " + SIZE, next());
    }

    @Test
    public void livePlaysUntilStopped() throws Exception {
        WaterOffset offset = new WaterOffset();
        offset.x = 5;
        offset.y = 7;
        // The watermark must be set before start, because startSession passes config.waterConfig
        // to the client.
        config.waterConfig = new WaterConfig(1, List.of("user-a"), List.of(offset), 12, 14);
        playLive(Streams.video(5));
        // Traffic grows between two reads 200 ms apart, showing that data keeps flowing until
        // stop.
        long traffic = player.getTotalTraffic();
        Thread.sleep(200);
        assertTrue(player.getTotalTraffic() > traffic);
        player.stop();
        // After stop, a screenshot to files returns -1.
        assertEquals(-1, player.screenshot("a.jpg", "b.jpg"));
    }

    @Test
    public void aUrlThatCantBeOpenedFailsAndLeavesNoSession() throws Exception {
        player.setDataSource(new File(temp.getRoot(), "missing").toURI().toString(), null);
        player.start();

        // A URL that can't be opened fails with the client's URL error code.
        assertEquals("FAILED " + ShadowHPSClient.ERROR_URL, next());
        // The test relies on handles growing by one, so next - 1 is the handle the failed start
        // created; destroySession returning false shows that handle is already gone.
        int next = HPSClient.createSession();
        assertFalse(HPSClient.destroySession(next - 1));
    }

    @Test
    public void recordedPlaybackFinishesPausesChangesSpeedAndSeeks() throws Exception {
        // Both window times are given, so start picks recorded playback, and the stream reaches
        // FINISH -1 after SUCCESS.
        player.setDataSource(url(Streams.video(10)), Map.of(DefaultHatomPlayer.HEADER_TOKEN, "token",
                DefaultHatomPlayer.HEADER_START_TIME, "2024-01-01T00:00:00Z",
                DefaultHatomPlayer.HEADER_END_TIME, "2024-01-01T00:10:00Z"));
        player.start();
        assertEquals("SUCCESS " + SIZE, next());
        assertEquals("FINISH -1", next());

        // pause and resume report no status; the test only checks that they don't disturb what
        // follows.
        player.pause();
        player.resume();
        // From NORMAL, FOUR takes two fast steps; HALF then takes three slow steps back.
        assertTrue(player.setPlaybackSpeed(PlaybackSpeed.FOUR));
        assertEquals(PlaybackSpeed.FOUR, player.getPlaybackSpeed());
        assertTrue(player.setPlaybackSpeed(PlaybackSpeed.HALF));
        assertEquals(PlaybackSpeed.HALF, player.getPlaybackSpeed());

        // The seek opens a new session, so SUCCESS and FINISH arrive again.
        player.seekPlayback("2024-01-01T00:05:00Z");
        assertEquals("SUCCESS " + SIZE, next());
        assertEquals("FINISH -1", next());
    }

    @Test
    public void screenshots() throws Exception {
        playLive(Streams.video(5));

        JPEGData data = player.screenshot();
        assertEquals(64, data.mOriginalWidth);
        // Only the first mJpegSize bytes of the buffer are decoded as the image.
        assertEquals(48, ImageIO.read(new java.io.ByteArrayInputStream(data.mJpegBuffer, 0, data.mJpegSize)).getHeight());

        File pic = new File(temp.getRoot(), "pic.jpg");
        File thumb = new File(temp.getRoot(), "thumb.jpg");
        assertEquals(0, player.screenshot(pic.getPath(), thumb.getPath()));
        byte[] picture = Files.readAllBytes(pic.toPath());
        // The first two bytes must be the JPEG start-of-image marker 0xFFD8.
        assertEquals(0xFFD8, (picture[0] & 0xFF) << 8 | picture[1] & 0xFF);
        assertEquals(64, ImageIO.read(pic).getWidth());
        BufferedImage thumbnail = ImageIO.read(thumb);
        // The thumbnail has its own fixed size, not the frame's 64 by 48.
        assertEquals(88, thumbnail.getWidth());
        assertEquals(72, thumbnail.getHeight());
        // Empty paths fail with -1 even while a stream is playing.
        assertEquals(-1, player.screenshot("", ""));
    }

    private File record(boolean convert) throws Exception {
        // The test waits for three record-time callbacks, so the file holds some stream before
        // stopRecord.
        CountDownLatch times = new CountDownLatch(3);
        player.setRecordCallback(timeS -> times.countDown());
        File file = new File(temp.getRoot(), "record" + convert + ".mp4");
        // convert chooses startRecordAndConvert over startRecord; both must return 0.
        assertEquals(0, convert ? player.startRecordAndConvert(file.getPath()) : player.startRecord(file.getPath()));
        assertTrue(times.await(10, TimeUnit.SECONDS));
        assertEquals(0, player.stopRecord());
        return file;
    }

    @Test
    public void recordingsPlayAsFiles() throws Exception {
        playLive(Streams.video(5));
        File raw = record(false);
        File converted = record(true);
        // Live play stops first, because playFile reuses the same decoder.
        player.stop();

        player.playFile(raw.getPath());
        assertEquals("SUCCESS " + SIZE, next());
        player.stop();
        player.playFile(converted.getPath());
        assertEquals("SUCCESS " + SIZE, next());
    }

    @Test
    public void localFilePlaysSeeksAndFinishes() throws Exception {
        File file = Streams.write(temp.getRoot(), "local.stream", Streams.video(25));

        player.playFile(file.getPath());
        assertEquals("SUCCESS " + SIZE, next());
        // The 25-frame file reports a total of 1000. After the position is set to 0.5, the played
        // time must be at least 480, just under half.
        assertEquals(1000, player.getTotalTime());
        assertEquals(0, player.setCurrentFrame(0.5));
        assertTrue(player.getPlayedTime() >= 480);
        assertEquals("FINISH -1", next());

        // A missing local file fails; only the FAILED prefix is checked, because the code comes
        // from the decoder.
        player.playFile(new File(temp.getRoot(), "missing").getPath());
        assertTrue(next().startsWith("FAILED "));
    }

    @Test
    public void aPlayingPortServesZoomFishEyeAudioRatesOsdWindowAndPrivateData() throws Exception {
        BlockingQueue<String> privateData = new LinkedBlockingQueue<>();
        // privateData must be on before start so that the decoder reports private frames.
        config.privateData = true;
        player.setPrivateDataCallback((type, len, version, frameID, chan, minute, second, millis, buffer) ->
                privateData.add(len + " " + version + " " + frameID + " " + chan + " " + minute + " " + second
                        + " " + millis + " " + new String(buffer)));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(Streams.video(3));
        stream.write(Streams.jpegWithComment("IVS 255 0 0 10 12 30 40 person"));
        playLive(stream.toByteArray());

        // The comment text after "IVS " fills the callback's fields in order: len 255, version 0,
        // frameID 0, chan 10, minute 12, second 30, millis 40 and buffer "person".
        assertEquals("255 0 0 10 12 30 40 person", privateData.poll(10, TimeUnit.SECONDS));

        // Each of these controls only has to return 0 while the stream plays.
        assertEquals(0, player.openDigitalZoom(new Rect(0, 0, 50, 50), new Rect(0, 0, 100, 100)));
        assertEquals(0, player.closeDigitalZoom());

        assertEquals(0, player.setFishEyeEnable(true));
        // Fisheye runs PTZ correction on a ceiling mount, then 180 on a wall mount; each sets its
        // own center and radius before the correct call.
        assertEquals(0, player.setFishEyeMode(CorrectType.FEC_CORRECT_PTZ, PlaceType.FEC_PLACE_CEILING));
        player.setOriginalFECParam(32, 24, 64, 48);
        assertEquals(0, player.handleFishEyeCorrect(true, 2f, 0f, 40f, 30f));
        assertEquals(0, player.setFishEyeMode(CorrectType.FEC_CORRECT_180, PlaceType.FEC_PLACE_WALL));
        player.setOriginalFECParam(10, 0, 64, 48);
        assertEquals(0, player.handleFishEyeCorrect(false, 0f, 0f, 40f, 0f));
        assertEquals(0, player.setFishEyeEnable(false));

        assertEquals(0, player.enableAudio(true));
        assertEquals(0, player.enableAudio(false));
        assertTrue(player.getFrameRate() > 0);
        assertEquals(0, player.setPrivateFatio(1.5f));
        assertEquals(0, player.setExpectedFrameRate(2f));
        assertEquals(0, player.setDecodeThreadNum(4));
        // The OSD time must be within five seconds of the wall clock.
        assertTrue(Math.abs(player.getOSDTime() - System.currentTimeMillis()) < 5000);

        player.setVideoWindow(new SurfaceTexture(1));
        // The queue is cleared after the surface switch, so the poll sees only private data sent
        // afterwards, showing delivery goes on on the new window.
        privateData.clear();
        assertEquals("255 0 0 10 12 30 40 person", privateData.poll(10, TimeUnit.SECONDS));
    }

    void awaitFile(File file, byte[] expected) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, until the file is at least as long
        // as expected, then compares the whole contents.
        for (int i = 0; i < 100 && (!file.exists() || file.length() < expected.length); i++) {
            Thread.sleep(100);
        }
        assertTrue(java.util.Arrays.equals(expected, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void voiceTalkJoinsTheDeviceAndTheAudioEngine() throws Exception {
        byte[] mic = new byte[800];
        byte[] device = new byte[3000];
        // Both buffers hold known byte patterns, so the output files can be compared byte for
        // byte.
        for (int i = 0; i < device.length; i++) {
            device[i] = (byte) i;
            mic[i % mic.length] = (byte) (i * 7);
        }
        File speaker = new File(temp.getRoot(), "speaker.pcm");
        // The properties point the audio engine at a mic file to read and a speaker file to write;
        // the finally block clears them so later tests are unaffected.
        System.setProperty("audioengine.mic", Streams.write(temp.getRoot(), "mic.pcm", mic).getPath());
        System.setProperty("audioengine.speaker", speaker.getPath());
        ByteArrayOutputStream talk = new ByteArrayOutputStream();
        // The talk stream is a header of audio parameters followed by the device's raw bytes.
        talk.write(Streams.header(49153, 1, 16, 8000, 64000));
        talk.write(device);
        File talkFile = Streams.write(temp.getRoot(), "talk.stream", talk.toByteArray());
        player.setVoiceStatusCallback((status, message) -> statuses.add("talk " + status + " " + message));
        try {
            player.setVoiceDataSource(talkFile.toURI().toString(), Map.of(DefaultHatomPlayer.HEADER_TOKEN, "token"));
            player.startVoiceTalk();
            assertEquals("talk SUCCESS ", next());
            // The device's voice must land in the speaker file, and the mic data in the
            // ".received" file next to the talk stream.
            awaitFile(speaker, device);
            awaitFile(new File(talkFile.getPath() + ".received"), mic);
            player.stopVoiceTalk();

            // The audio client refuses this encode type, so openAudio reports FAILED with the
            // result of open.
            File unsupported = Streams.write(temp.getRoot(), "other.stream", Streams.header(49999, 1, 16, 8000, 64000));
            player.setVoiceDataSource(unsupported.toURI().toString(), null);
            player.startVoiceTalk();
            assertEquals("talk FAILED 64028683", next());
            player.stopVoiceTalk();
        } finally {
            System.clearProperty("audioengine.mic");
            System.clearProperty("audioengine.speaker");
        }
    }

    @Test
    public void ptzMovesTheLiveCamera() throws Exception {
        playLive(Streams.video(3));
        // System.out is captured because the client prints the camera state after PTZ calls;
        // finally puts the original stream back.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, player.ptzControl(PTZCmd.ACTION_START, PTZCmd.CONTROL_RIGHT, 3));
            assertEquals(0, player.ptzControl(PTZCmd.ACTION_STOP, PTZCmd.CONTROL_RIGHT, 3));
            assertEquals(0, player.ptzSelZoom(10, 5, 50, 40));
            assertEquals(0, player.ptzPreset(PTZCmd.PRESET_SET, 1));
            assertEquals(0, player.ptzControl(PTZCmd.ACTION_START, PTZCmd.CONTROL_UP, 2));
            assertEquals(0, player.ptzPreset(PTZCmd.PRESET_GOTO, 1));
            assertEquals(0, player.ptzCruise(PTZCmd.CRUISE_START, 4));
            assertEquals(0, player.ptzCruise(PTZCmd.CRUISE_STOP, 4));
            // Preset 2 was never set, so going to it fails with the client's parameter error.
            assertEquals(ShadowHPSClient.ERROR_PARAM, player.ptzPreset(PTZCmd.PRESET_GOTO, 2));
        } finally {
            System.setOut(out);
        }
        // Nine calls give seven lines. lines[2], the preset set at tilt 5, is not checked. After
        // the move up raises tilt to 7, going to preset 1 brings tilt back to 5 in lines[4].
        String[] lines = printed.toString().split("\n");
        assertEquals(7, lines.length);
        assertTrue(lines[0], lines[0].endsWith("pan=3 tilt=0 zoom=1 presets=[] cruise=-1 stream=0"));
        assertTrue(lines[1], lines[1].endsWith("pan=13 tilt=5 zoom=3 presets=[] cruise=-1 stream=0"));
        assertTrue(lines[3], lines[3].endsWith("pan=13 tilt=7 zoom=3 presets=[1] cruise=-1 stream=0"));
        assertTrue(lines[4], lines[4].endsWith("pan=13 tilt=5 zoom=3 presets=[1] cruise=-1 stream=0"));
        assertTrue(lines[5], lines[5].endsWith("cruise=4 stream=0"));
        assertTrue(lines[6], lines[6].endsWith("cruise=-1 stream=0"));

        player.stop();
        // After stop the handle is -1, and PTZ returns the client's handle error.
        assertEquals(ShadowHPSClient.ERROR_HANDLE, player.ptzControl(PTZCmd.ACTION_START, PTZCmd.CONTROL_UP, 1));
    }

    @Test
    public void changeStreamSwitchesTheQualityAndKeepsPlaying() throws Exception {
        playLive(Streams.video(3));

        // SUB_STREAM has value 1, which changeStream writes into the shared config on success.
        assertEquals(0, player.changeStream(Quality.SUB_STREAM));
        assertEquals(1, config.qualityType);
        // Traffic still grows after the switch, showing the stream kept playing.
        long traffic = player.getTotalTraffic();
        Thread.sleep(200);
        assertTrue(player.getTotalTraffic() > traffic);
    }
}
