/*
 * Fisheye correction types for the first argument of setFishEyeMode. The @IntDef with SOURCE
 * retention lets lint check the int argument without creating any runtime type. The numbering
 * skips 3.
 */
package com.hikvision.hatomplayer.core;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 鱼眼矫正类型
 */
@IntDef({CorrectType.FEC_CORRECT_PTZ, CorrectType.FEC_CORRECT_180, CorrectType.FEC_CORRECT_360,
        CorrectType.FEC_CORRECT_SEMISPHERE, CorrectType.FEC_CORRECT_CYLINDER,
        CorrectType.FEC_CORRECT_CYLINDER_SPLIT, CorrectType.FEC_CORRECT_PLANET})
@Retention(RetentionPolicy.SOURCE)
public @interface CorrectType {
    int FEC_CORRECT_PTZ = 0;
    int FEC_CORRECT_180 = 1;
    int FEC_CORRECT_360 = 2;
    int FEC_CORRECT_SEMISPHERE = 4;
    int FEC_CORRECT_CYLINDER = 5;
    int FEC_CORRECT_CYLINDER_SPLIT = 6;
    int FEC_CORRECT_PLANET = 7;
}
