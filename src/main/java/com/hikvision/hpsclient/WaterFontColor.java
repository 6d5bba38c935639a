/*
 * Watermark font colour as RGB channels, all defaulting to 255 (white).
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

@Keep
public class WaterFontColor {
    public int colorR = 255;
    public int colorG = 255;
    public int colorB = 255;
}
