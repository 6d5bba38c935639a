/*
 * Tests FileUtil's picture, thumbnail, new-file and delete helpers inside a TemporaryFolder.
 * picture() gives a JPEGData whose buffer runs 500 bytes past the real JPEG, with a 320x240
 * original size, so the tests can tell that only the first mJpegSize bytes are used.
 */
package com.hikvision.hatomplayer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hikvision.hatomplayer.Streams;
import com.hikvision.hatomplayer.core.JPEGData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private JPEGData picture() throws Exception {
        byte[] jpeg = Streams.jpeg(320, 240, 90);
        JPEGData data = new JPEGData();
        // The copy pads with zeros, so mJpegSize alone marks where the JPEG ends.
        data.mJpegBuffer = Arrays.copyOf(jpeg, jpeg.length + 500);
        data.mJpegSize = jpeg.length;
        data.mOriginalWidth = 320;
        data.mOriginalHeight = 240;
        return data;
    }

    @Test
    public void pictureHoldsOnlyTheJpegBytesAndTheThumbnailIs88x72() throws Exception {
        JPEGData data = picture();
        File pic = new File(temp.getRoot(), "pic.jpg");
        File thumb = new File(temp.getRoot(), "thumb.jpg");

        assertTrue(FileUtil.createPictureFile(pic.getPath(), data));
        assertTrue(FileUtil.createThumbnailFile(thumb.getPath(), data));

        // The picture file must hold exactly the JPEG bytes, without the padding.
        assertArrayEquals(Arrays.copyOf(data.mJpegBuffer, data.mJpegSize), Files.readAllBytes(pic.toPath()));
        BufferedImage image = ImageIO.read(thumb);
        // 88x72 comes out for a 320x240 source, though 4:3 and 11:9 differ, so the aspect ratio is
        // not kept.
        assertEquals(88, image.getWidth());
        assertEquals(72, image.getHeight());
    }

    @Test
    public void thumbnailNeedsThePictureSize() throws Exception {
        JPEGData data = picture();
        // With a zero original width, the thumbnail is refused and no file is left behind.
        data.mOriginalWidth = 0;
        File thumb = new File(temp.getRoot(), "thumb.jpg");

        assertFalse(FileUtil.createThumbnailFile(thumb.getPath(), data));
        assertFalse(thumb.exists());
    }

    @Test
    public void createNewFileInAMissingFolderGivesNull() {
        // A missing parent folder is not created, and both this path and an empty one give null.
        assertNull(FileUtil.createNewFile(new File(temp.getRoot(), "missing/a.mp4").getPath()));
        assertNull(FileUtil.createNewFile(""));
    }

    @Test
    public void deleteFile() throws Exception {
        File file = temp.newFile("a.jpg");
        File dir = temp.newFolder("dir");

        assertTrue(FileUtil.deleteFile(file.getPath()));
        assertFalse(file.exists());
        // Deleting a file that is already gone still returns true.
        assertTrue(FileUtil.deleteFile(file.getPath()));
        // A directory is not deleted and gives false.
        assertFalse(FileUtil.deleteFile(dir.getPath()));
        assertTrue(dir.exists());
        // A blank path gives false.
        assertFalse(FileUtil.deleteFile(" "));
    }
}
