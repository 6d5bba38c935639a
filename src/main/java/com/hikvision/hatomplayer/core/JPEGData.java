/*
 * Holds an in-memory screenshot filled by the decoder, together with the source frame's width and
 * height.
 */
package com.hikvision.hatomplayer.core;

import androidx.annotation.Keep;

/**
 * 抓图数据，只有前 mJpegSize 个字节有效
 */
@Keep
public class JPEGData {
    public byte[] mJpegBuffer;
    public int mJpegSize;
    public int mOriginalWidth;
    public int mOriginalHeight;
}
