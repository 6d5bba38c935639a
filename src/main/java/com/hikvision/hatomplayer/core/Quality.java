/*
 * Stream choices for changeStream. The value goes to HPSClient.changeStream and, when the switch
 * succeeds, into the config.
 */
package com.hikvision.hatomplayer.core;

import androidx.annotation.Keep;

/**
 * 画质，即 PlayConfig.qualityType 的码流号
 */
@Keep
public enum Quality {
    MAIN_STREAM(0),     //主码流
    SUB_STREAM(1),      //子码流
    THIRD_STREAM(2);    //第三码流

    private final int value;

    Quality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
