/*
 * Static helpers that turn encoded JPEG frames into picture or thumbnail files on disk, build
 * timestamped file names, and look up, test and delete files by path. init must be called with the
 * Application before getExternalAppFilesPath, which otherwise throws through Util.checkNotNull.
 * Thumbnails go from the public createThumbnailFile to createThumbnailBitmap (decode with
 * subsampling, then scale to 88×72) and then to the private createThumbnailFile (JPEG re-encode).
 * createPictureFile writes the JPEG bytes unchanged. Both writers create the target through
 * createNewFile and delete it again if writing throws.
 */
package com.hikvision.hatomplayer.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.hikvision.hatomplayer.core.JPEGData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public final class FileUtil {

    private static final String TAG = "PlayerFileUtils";

    public static final String PICTURE_FORMAT_NAME = ".jpg";
    public static final String VIDEO_FORMAT_NAME = ".mp4";

    /**
     * Fixed thumbnail size: createThumbnailBitmap scales every decode to exactly these dimensions,
     * so the source aspect ratio is not kept.
     */
    private static final int THUMBNAIL_WIDTH = 88;
    private static final int THUMBNAIL_HEIGHT = 72;

    private static final int PICTURE_QUALITY = 100;

    /**
     * Set only by init and shared by all callers; it is null until init runs.
     */
    private static Application mAppContext;

    private FileUtil() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static void init(Application application){
        mAppContext = application;
    }

    /**
     * Get path of /storage/emulated/0/Android/data/package/files.
     *
     * @return The path of /storage/emulated/0/Android/data/package/files.
     */
    public static String getExternalAppFilesPath() {
        Util.checkNotNull(mAppContext, "you should do HatomPlayerSDK init first");
        // Returns an empty string, not null, when external storage is not mounted or
        // getExternalFilesDir yields null.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? getAbsolutePath(mAppContext.getExternalFilesDir(null))
                : "";
    }


    /**
     * Return the absolute path of file.
     *
     * @param file The file.
     * @return the absolute path of file
     */
    private static String getAbsolutePath(final File file) {
        return file == null ? "" : file.getAbsolutePath();
    }

    /**
     * Return whether the file exists.
     *
     * @param filePath The path of file.
     * @return {@code true}: yes<br>{@code false}: no
     */
    public static boolean isFileExists(String filePath) {
        final File file = getFileByPath(filePath);
        if (file == null) return false;
        return file.exists();
    }


    /**
     * Return the file by path.
     *
     * @param filePath The path of file.
     * @return the file
     */
    public static File getFileByPath(final String filePath) {
        // Null, empty or whitespace-only paths give null instead of a File, so isFileExists and
        // deleteFile(String) treat them as absent or failed.
        return isSpace(filePath) ? null : new File(filePath);
    }

    /**
     * Return whether the string is null or white space.
     *
     * @param s The string.
     * @return {@code true}: yes<br>{@code false}: no
     */
    private static boolean isSpace(final String s) {
        if (s == null) return true;
        // Returns false at the first non-whitespace character; an empty string falls through to
        // true.
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String getFileName(String prefix) {
        Calendar c = Calendar.getInstance();
        // Appends 17 digits: four for the year, two each for month, day, hour, minute and second,
        // and three for milliseconds. The month gets +1 because Calendar.MONTH counts from zero.
        // Two calls in the same millisecond with the same prefix give the same name.
        return prefix + "_" + String.format(Locale.CHINA, "%04d%02d%02d%02d%02d%02d%03d",
                c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    }

    public static File createNewFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "createNewFile fail! filePath is empty");
            return null;
        }

        File file = new File(filePath);
        // An existing file is returned untouched; callers then open a FileOutputStream on it,
        // which truncates it before writing.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }

    public static boolean createThumbnailFile(String filePath, JPEGData data) {
        if (TextUtils.isEmpty(filePath) || data == null) {
            Log.e(TAG, "createThumbnailFile fail! filePath or data is empty");
            return false;
        }
        boolean result = false;
        // Invalid input or a decode failure comes back as a null bitmap, and the method then
        // returns false without creating a file.
        Bitmap bitmap = createThumbnailBitmap(data.mJpegBuffer, data.mJpegSize,
                data.mOriginalWidth, data.mOriginalHeight);
        if (bitmap != null) {
            result = createThumbnailFile(bitmap, filePath);
        }
        return result;
    }

    private static Bitmap createThumbnailBitmap(byte[] imageData, int size, int originalWidth,
                                                int originalHeight) {
        if (!isImageDataValid(imageData, size, originalWidth, originalHeight)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int originalArea = originalHeight * originalWidth;
        int thumbnailArea = THUMBNAIL_WIDTH * THUMBNAIL_HEIGHT;
        // integer ratio of original area to thumbnail area
        options.inSampleSize = (int) Math.abs(Math.sqrt(originalArea / thumbnailArea) - 0.5);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, size, options);
        if (bitmap != null) {
            // Stretches the decode to 88×72 whatever its size; filter=true asks for bilinear
            // filtering.
            bitmap = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, true);
        } else {
            return null;
        }
        return bitmap;
    }

    private static boolean createThumbnailFile(Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return false;
        }
        File file = createNewFile(fileName);
        if (file == null) {
            return false;
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Re-encodes the scaled bitmap as JPEG at quality 100, the maximum.
            bitmap.compress(Bitmap.CompressFormat.JPEG, PICTURE_QUALITY, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written file, so a failed write leaves nothing at the path.
            file.delete();
            return false;
        }
        return true;
    }

    public static boolean createPictureFile(String filePath, JPEGData data) {
        if (data == null || TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = createNewFile(filePath);
        if (file == null) {
            return false;
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Writes only the first mJpegSize bytes of the buffer with no decoding or re-encoding,
            // so the picture keeps the source resolution.
            fos.write(data.mJpegBuffer, 0, data.mJpegSize);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
        return true;
    }

    private static boolean isImageDataValid(byte[] imageData, int imageSize, int originalWidth,
                                            int originalHeight) {
        // Rejects a null buffer, or a size, width or height of exactly zero.
        return !(imageData == null || imageSize == 0 || originalWidth == 0 || originalHeight == 0);
    }

    public static boolean deleteFile(String filePath) {
        return deleteFile(getFileByPath(filePath));
    }

    /**
     * Delete the file.
     *
     * @param file The file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean deleteFile(final File file) {
        // A null file fails and a path that does not exist counts as success. An existing
        // directory fails because only regular files are deleted.
        return file != null && ((!file.exists()) || (file.isFile() && file.delete()));
    }
}
