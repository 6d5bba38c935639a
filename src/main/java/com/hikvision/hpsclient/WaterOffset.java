/*
 * Position of one watermark, passed in a list to WaterConfig.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

/**
 * 一个水印的显示位置
 */
@Keep
public class WaterOffset {
    public int x;
    public int y;
}
