/*
 * Static helpers that drive the native Player singleton for one port per call. They grab the
 * current picture as JPEG bytes, switch overlay and private-data rendering flags, and install a
 * display callback that reports the first shown frame. Capture returns null after any failure and
 * logs an error code converted by ErrorCodeConverter. The display helper returns the native
 * registration result.
 */
package com.hikvision.hatomplayer.decoder;

import android.os.Environment;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.logging.AppLog;
import com.hikvision.hatomplayer.util.FileUtil;

import java.io.File;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

public class PlayerHelper {

    /**
     * Returns null when the picture size query, the buffer size or the JPEG grab fails. On
     * success, mJpegBuffer can be longer than the image, so mJpegSize holds the valid length.
     */
    public static JPEGData getJpegData(int port) {

        JPEGData jpegData = new JPEGData();
        Player.MPInteger pWidth = new Player.MPInteger();
        Player.MPInteger pHeight = new Player.MPInteger();

        // 获得当前显示视频的宽高大小，据此估计BMP位图的buffer大小
        if (!Player.getInstance().getPictureSize(port, pWidth, pHeight)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player getPictureSize fail! playerPort=" + port
                    + " errorCode is " + errorCode);
            return null;
        }

        jpegData.mOriginalHeight = pHeight.value;
        jpegData.mOriginalWidth = pWidth.value;

        //通常地，原始数据 = 宽 *高 *4(ARGB之和)
        int bufferSize = pWidth.value * pHeight.value * 4 + 54;//bmp图片格式的文件头大小是54
        // The first estimate for 1920x1080 is 1920*1080*4+54 = 8294454 bytes. It is kept only when
        // the decoder type is not 1; otherwise the queried size replaces it.
        Player.MPInteger jpegSize = new Player.MPInteger();

        // The size query passes a null buffer. If it fails, the error is only logged and
        // bufferSize still takes jpegSize.value; the <= 0 check below rejects a non-positive
        // result.
        if (Player.getInstance().getDecoderType(port) == 1) {
            //先查询所需的缓冲区大小
            if (!Player.getInstance().getJPEG(port, null, 0, jpegSize)) {
                int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
                AppLog.error("Player getJPEG fail! playerPort=" + port
                        + " errorCode is " + errorCode);
            }
            bufferSize = jpegSize.value;
        }

        //校验buffersize有效性
        if (bufferSize <= 0) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player getJPEG size <= 0 ! playerPort=" + port
                    + " errorCode is " + errorCode);
            return null;
        }

        // The same jpegSize object now receives the actual encoded length, which can be smaller
        // than bufferSize.
        byte[] jpegBuffer = new byte[bufferSize];
        if (!Player.getInstance().getJPEG(port, jpegBuffer, bufferSize, jpegSize)) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player getJPEG() fail! playerPort=" + port
                    + " errorCode is " + errorCode);
            return null;
        }

        if (jpegSize.value <= 0) {
            int errorCode = ErrorCodeConverter.convert(Player.getInstance().getLastError(port));
            AppLog.error("Player  jpegSize.value <= 0 ! playerPort=" + port
                    + " errorCode is " + errorCode);
            return null;
        }

        jpegData.mJpegBuffer = jpegBuffer;
        jpegData.mJpegSize = jpegSize.value;

        AppLog.info("Player getJPEGData success! playerPort=" + port);

        return jpegData;
    }

    /**
     * 设置文字、模糊、字符叠加库显示
     */
    public static void configureOverlay(String ttfPath, int port, boolean isPrivateData
            , boolean isWaterMark, boolean haveReportTargetDisplay, final PlayCallback.PrivateDataCallback privateDataCallback) {
        // If FileUtil does not find the given file, Roboto-Black.ttf under the system root's fonts
        // directory is used instead for setOverlayPriInfoFlag.
        if(!FileUtil.isFileExists(ttfPath)) {
            ttfPath = Environment.getRootDirectory().getAbsolutePath() + File.separator + "fonts" + File.separator
                    + "Roboto-Black.ttf";
        }

        Player.getInstance().setOverlayPriInfoFlag(port, 32, 1, ttfPath);

        //不显示私有数据时关闭各类叠加信息
        if (!isPrivateData) {
            // With private data off, each flag is switched to 0 except flag 4. The method then
            // returns before any IVS callback can be registered.
            Player.getInstance().renderPrivateData(port, 1, 0);
            Player.getInstance().renderPrivateData(port, 2, 0);
            // The same flag follows haveReportTargetDisplay in both branches, whatever
            // isPrivateData is.
            if (haveReportTargetDisplay) {
                Player.getInstance().renderPrivateData(port, 4, 1);
            } else {
                Player.getInstance().renderPrivateData(port, 4, 0);
            }
            Player.getInstance().renderPrivateData(port, 8, 0);
            Player.getInstance().renderPrivateData(port, 16, 0);
            Player.getInstance().renderPrivateData(port, 32, 0);
            return;
        }

        // With private data on, flags 1, 2, 8, 16 and 32 are switched on, and 16 and 32 also get
        // their sub-flags enabled through renderPrivateDataEx.
        Player.getInstance().renderPrivateData(port, 1, 1);
        Player.getInstance().renderPrivateData(port, 2, 1);

        if (haveReportTargetDisplay) {
            Player.getInstance().renderPrivateData(port, 4, 1);
        } else {
            Player.getInstance().renderPrivateData(port, 4, 0);
        }

        Player.getInstance().renderPrivateData(port, 8, 1);

        Player.getInstance().renderPrivateData(port, 16, 1);

        Player.getInstance().renderPrivateDataEx(port, 16, 1, 1);
        Player.getInstance().renderPrivateDataEx(port, 16, 2, 1);
        Player.getInstance().renderPrivateDataEx(port, 16, 4, 1);
        Player.getInstance().renderPrivateDataEx(port, 16, 8, 1);

        Player.getInstance().renderPrivateData(port, 32, 1);
        Player.getInstance().renderPrivateDataEx(port, 32, 1, 1);
        Player.getInstance().renderPrivateDataEx(port, 32, 2, 1);
        Player.getInstance().renderPrivateDataEx(port, 32, 4, 1);

        // This is registered only when a callback is given. The port is dropped, and the rectangle
        // type, color, edges and rule name are forwarded unchanged.
        if (null != privateDataCallback) {
            //回调检测框的颜色与位置数据
            Player.getInstance().setIVSDrawFunCallback(port, new PlayerCallBack.PlayerIVSDrawFunCB() {
                @Override
                public void onIVSDrawFun(int playerPort, int rectType, int r, int g, int b, int left, int top, int right, int bottom, byte[] ruleName) {
                    privateDataCallback.onPrivateData(rectType, r, g, b, left, top, right, bottom, ruleName);
                }
            });
        }
    }

    public static boolean setDisplayCallback(final int port, final PlayCallback.PlayStatusCallback statusCallback) {
        // A one-element array serves as a flag the anonymous callback can change, because captured
        // locals must be final. Each call creates a fresh flag, so registering again reports the
        // first frame again.
        final boolean[] firstFrameShown = new boolean[1];//标识第一帧

        // Returns the result of setDisplayCB, and LocalPlayer treats false as a failed start.
        return Player.getInstance().setDisplayCB(port, new PlayerCallBack.PlayerDisplayCB() {
            @Override
            public void onDisplay(int playerPort, byte[] data, int length, int allWidth, int allHeight, int offsetX, int offsetY, int displayWidth) {
                // SUCCESS is reported once, for the first frame on this port, using the full
                // picture size, for example {"displayWidth":1920,"displayHeight":1080}. If
                // statusCallback is null, the flag is never set and nothing is reported.
                if ((port == playerPort) && (null != statusCallback) && (!firstFrameShown[0])) {
                    firstFrameShown[0] = true;//首帧回调已回

                    statusCallback.onPlayerStatus(PlayCallback.Status.SUCCESS, "{\"displayWidth\":" + allWidth + ",\"displayHeight\":" + allHeight + "}");
                    AppLog.info("PlayerPort=" + port + "正在为您播放本地视频中\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
                }
            }
        });
    }
}
