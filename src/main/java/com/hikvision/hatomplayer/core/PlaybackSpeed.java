/*
 * Speed steps in ascending order. setPlaybackSpeed walks ordinals one at a time, so the
 * declaration order must stay sorted by rate.
 */
package com.hikvision.hatomplayer.core;

import androidx.annotation.Keep;

/**
 * 回放倍速，相邻两档相差一倍
 */
@Keep
public enum PlaybackSpeed {
    ONE_SIXTEENTH(1 / 16f),
    ONE_EIGHTH(1 / 8f),
    QUARTER(1 / 4f),
    HALF(1 / 2f),
    NORMAL(1f),
    DOUBLE(2f),
    FOUR(4f),
    EIGHT(8f),
    SIXTEEN(16f);

    /**
     * Passed to HPSClient.changeRate unchanged.
     */
    private final float rate;

    PlaybackSpeed(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }
}
