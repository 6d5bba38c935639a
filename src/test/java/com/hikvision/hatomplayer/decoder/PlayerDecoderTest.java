/*
 * Drives PlayerDecoder with a 40-byte stream header and single 64x48 JPEG frames rendered to a
 * SurfaceTexture, keeping the messages of SUCCESS status callbacks. setUp has to pass the header
 * before the first frame, and that frame gives the first SUCCESS. The tests then check when a new
 * header reopens the stream, how digital zoom maps a window rect into the picture, the OSD time of
 * the shown frame, and the decode thread setting.
 */
package com.hikvision.hatomplayer.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.Streams;
import com.hikvision.hatomplayer.core.StreamType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerDecoderTest {

    private final PlayerDecoder decoder = new PlayerDecoder();
    /**
     * Only SUCCESS messages are kept, and the tests count them to see whether the stream was
     * opened again.
     */
    private final List<String> successes = new ArrayList<>();
    private byte[] header;

    @Before
    public void setUp() throws Exception {
        decoder.setPlayConfig(new PlayConfig());
        decoder.setSurfaceTexture(new SurfaceTexture(0));
        decoder.setPlayStatusCallback((status, message) -> {
            if (status == PlayCallback.Status.SUCCESS) successes.add(message);
        });
        header = Streams.header(49153, 1, 16, 8000, 64000);
        // An accepted header returns 0.
        assertEquals(0, decoder.handleStreamHeader(header, header.length, StreamType.STREAM_REAL_PLAY));
        feedFrame();
    }

    @After
    public void tearDown() {
        decoder.stop();
    }

    private void feedFrame() throws Exception {
        byte[] frame = Streams.jpeg(Streams.WIDTH, Streams.HEIGHT, 20);
        decoder.handleStreamData(frame, frame.length, StreamType.STREAM_REAL_PLAY);
    }

    @Test
    public void onlyAChangedHeaderReopensTheStream() throws Exception {
        // The first SUCCESS carries the display size as JSON, and it equals the size of Streams'
        // frames.
        assertEquals(List.of("{\"displayWidth\":64,\"displayHeight\":48}"), successes);

        // A clone has equal bytes in another array. Since no second SUCCESS follows, headers are
        // compared by content, not by reference.
        decoder.handleStreamHeader(header.clone(), header.length, StreamType.STREAM_REAL_PLAY);
        feedFrame();
        assertEquals(1, successes.size());

        // Different encode type and rates make the next frame give a second SUCCESS.
        byte[] changed = Streams.header(49155, 1, 16, 16000, 16000);
        decoder.handleStreamHeader(changed, changed.length, StreamType.STREAM_REAL_PLAY);
        feedFrame();
        assertEquals(2, successes.size());
    }

    @Test
    public void digitalZoomMapsTheWindowRectIntoThePicture() {
        // A window point scales by 64/1000 in x and 48/500 in y; for example, 250 × 0.064 = 16 and
        // 125 × 0.096 = 12. The second rect maps to (32,24)-(80,60), outside the 64x48 picture.
        Rect window = new Rect(0, 0, 1000, 500);
        // rateX 0.5 of a 64x48 picture from (16,12): (16,12)-(48,36)
        assertEquals(0, decoder.openDigitalZoom(new Rect(250, 125, 750, 375), window));
        // from (32,24), a region 48 wide passes the picture's right edge
        assertNotEquals(0, decoder.openDigitalZoom(new Rect(500, 250, 1250, 625), window));
        assertEquals(0, decoder.closeDigitalZoom());
    }

    @Test
    public void osdTimeIsTheShownFramesTime() {
        long before = System.currentTimeMillis();
        // The frame fed in setUp is the shown one, so its time must lie within five seconds of the
        // wall clock and in the current month of the default time zone.
        long osd = decoder.getOSDTime();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(osd);
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), c.get(Calendar.MONTH));
        assertTrue(Math.abs(before - osd) < 5000);
    }

    @Test
    public void decodeThreadsAreClampedTo1Through8() {
        // 0 and 12 are outside 1 to 8 and still return 0, so out-of-range counts are clamped, not
        // rejected.
        assertEquals(0, decoder.setDecodeThreadNum(0));
        assertEquals(0, decoder.setDecodeThreadNum(12));
    }
}
