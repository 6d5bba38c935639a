/*
 * Fisheye mounting positions for the second argument of setFishEyeMode, checked by lint through a
 * source-only IntDef. The numbering starts at 1.
 */
package com.hikvision.hatomplayer.core;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 鱼眼安装方式
 */
@IntDef({PlaceType.FEC_PLACE_WALL, PlaceType.FEC_PLACE_FLOOR, PlaceType.FEC_PLACE_CEILING})
@Retention(RetentionPolicy.SOURCE)
public @interface PlaceType {
    int FEC_PLACE_WALL = 1;
    int FEC_PLACE_FLOOR = 2;
    int FEC_PLACE_CEILING = 3;
}
