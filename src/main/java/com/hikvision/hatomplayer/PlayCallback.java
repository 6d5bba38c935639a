/*
 * Groups the status values and listener interfaces that the player reports through; every member
 * carries @Keep so R8 or ProGuard shrinking neither removes nor renames them.
 */
package com.hikvision.hatomplayer;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

@Keep()
public class PlayCallback {

    @Keep()
    public enum Status{
        SUCCESS,    //成功
        FAILED,     //失败
        EXCEPTION,  //异常
        /**
         * FINISH covers both the normal end of playback and a dropped stream, so the status value
         * alone does not tell the two apart.
         */
        FINISH,     //播放完成，或者断流
    }


    @Keep()
    public interface PlayStatusCallback {

        @WorkerThread
        void onPlayerStatus(@NonNull Status status, String message);
    }

    @Keep()
    public interface VoiceTalkCallback {

        void onTalkStatus(@NonNull Status status, String message);
    }

    @Keep()
    public interface BroadcastCallback {
        void onBroadcastStatus(@NonNull Status status, String type, String message);
    }


    @Keep()
    public interface PrivateDataCallback {

        void onPrivateData(int type, int len, int cIVSDupVersion, int frameID,
                           int chan, int minute, int second, int millisSec, byte[] buffer);
    }

    /**
     * 录屏回调接口
     */
    @Keep()
    public interface RecordCallback {
        /**
         * @param timeS 录屏的持续时间
         */
        void recordTime(int timeS);
    }

    @Keep()
    public interface ChangeSoftCallback {
        void changeResult(boolean result);
    }

    @Keep()
    public interface DownloadDataCallback {
        void onData(int size, byte[] data, int res);

        void onError(int type, int error);
    }

}
