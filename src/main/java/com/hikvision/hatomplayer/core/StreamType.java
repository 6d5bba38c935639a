package com.hikvision.hatomplayer.core;

import androidx.annotation.Keep;

@Keep
public enum StreamType {
    STREAM_REAL_PLAY,//实时预览流
    STREAM_FILE,    //回放
    STREAM_TALK,    //对讲
    STREAM_BROADCAST;//广播
}
