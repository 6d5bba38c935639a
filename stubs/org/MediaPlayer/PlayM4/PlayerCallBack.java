/*
 * Stand-in for the PlayM4 player library's callback interfaces: only what this project calls.
 */
package org.MediaPlayer.PlayM4;

/**
 * Nests five single-method callback interfaces; every method takes the player port as its first
 * argument.
 */
public class PlayerCallBack {

    public interface PlayerDisplayCB {
        void onDisplay(int port, byte[] data, int length, int width, int height, int offsetX, int offsetY,
                       int displayWidth);
    }

    public interface PlayerPlayEndCB {
        void onPlayEnd(int port);
    }

    public interface PlayerFileRefCB {
        void onFileRefDone(int port);
    }

    public interface PlayerIVSDrawFunCB {
        void onIVSDrawFun(int port, int rectType, int r, int g, int b, int left, int top, int right, int bottom,
                          byte[] ruleName);
    }

    public interface PlayerPreRecordCBEx {
        void onPreRecordEx(int port, byte[] data, int dataLen, int width, int height, int frameNum, int frameRate,
                           int reserved1, int reserved2, int reserved3, int type, int reserved4, int timeStamp);
    }
}
