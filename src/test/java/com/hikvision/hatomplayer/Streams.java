/*
 * Builds the byte inputs for the player tests. It makes solid-colour JPEG images through ImageIO,
 * a JPEG with an extra segment, a fixed-layout little-endian header, and video streams made of
 * that header followed by JPEG frames. video combines header and jpeg. write saves any of these
 * arrays to disk so tests can pass a path or file URI.
 */
package com.hikvision.hatomplayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Test inputs: JPEG frames made with javax.imageio and stream files of a 40-byte header and a payload.
 */
public final class Streams {

    /**
     * This is the default picture size for video and jpegWithComment, and PlayerDecoderTest
     * expects it back as the display size, 64x48.
     */
    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;

    private Streams() {
    }

    /**
     * Fills the whole image with one colour: red = shade, green = 255 - shade, blue = 128. shade
     * must be 0 to 255 or Color throws; for example, shade 20 gives (20, 235, 128).
     */
    public static byte[] jpeg(int width, int height, int shade) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(shade, 255 - shade, 128));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A JPEG holding a comment segment (FF FE) right after its SOI. */
    public static byte[] jpegWithComment(String comment) throws IOException {
        byte[] jpeg = jpeg(WIDTH, HEIGHT, 40);
        byte[] text = comment.getBytes("UTF-8");
        // The 4 extra bytes are the two marker bytes and the two length bytes.
        ByteBuffer out = ByteBuffer.allocate(jpeg.length + 4 + text.length);
        // The first two bytes copied are the SOI marker. The segment length counts its own two
        // bytes plus the text, so a 5-byte comment is written with length 7, big-endian by
        // ByteBuffer's default order as JPEG needs.
        out.put(jpeg, 0, 2).put((byte) 0xFF).put((byte) 0xFE).putShort((short) (text.length + 2)).put(text);
        out.put(jpeg, 2, jpeg.length - 2);
        return out.array();
    }

    /** The 40-byte header: audio encode type, channels, bits per sample, sample and bit rate. */
    public static byte[] header(int encodeType, int channels, int bitsPerSample, int sampleRate, int bitRate) {
        ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        // Absolute puts into a zeroed buffer, so offsets 4 to 11 and 24 to 39 stay zero.
        b.put(0, (byte) 'S').put(1, (byte) 'T').put(2, (byte) 'R').put(3, (byte) 'M');
        // The encode type is a little-endian short at 12, and channels and bits per sample are
        // single bytes at 14 and 15, so values above 255 wrap. The sample rate and bit rate are
        // little-endian ints at 16 and 20.
        b.putShort(12, (short) encodeType).put(14, (byte) channels).put(15, (byte) bitsPerSample);
        b.putInt(16, sampleRate).putInt(20, bitRate);
        return b.array();
    }

    public static byte[] video(int frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every video gets the same header, and the frames follow it back to back with no length
        // or separator bytes.
        out.write(header(49153, 1, 16, 8000, 64000));
        for (int i = 0; i < frames; i++) {
            // Shade steps by 10 and wraps at 250, so frame 25 has shade 0 again and every shade
            // stays inside Color's range.
            out.write(jpeg(WIDTH, HEIGHT, i * 10 % 250));
        }
        return out.toByteArray();
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        // Files.write creates or truncates the file, and dir must already exist.
        Files.write(file.toPath(), data);
        return file;
    }
}
