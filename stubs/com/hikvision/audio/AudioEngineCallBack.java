/*
 * Stand-in for the audio engine library's callback interfaces: the record data callback alone.
 */
package com.hikvision.audio;

public class AudioEngineCallBack {

    public interface RecordDataCallBack {
        void onRecordDataCallBack(int frameNum, byte[] data, int size);
    }
}
