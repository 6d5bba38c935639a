/*
 * Groups the int codes passed to the PTZ methods: Action and Control go to ptzControl, Preset goes
 * to ptzPreset and Cruise goes to ptzCruise. Each nested annotation is a source-only IntDef, so
 * lint checks the argument but nothing exists at run time. Every group starts counting at 0, so
 * the same number means a different command in each method.
 */
package com.hikvision.hatomplayer.core;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 云台控制命令
 */
public final class PTZCmd {
    public static final int ACTION_START = 0;
    public static final int ACTION_STOP = 1;

    public static final int CONTROL_UP = 0;
    public static final int CONTROL_DOWN = 1;
    public static final int CONTROL_LEFT = 2;
    public static final int CONTROL_RIGHT = 3;
    public static final int CONTROL_ZOOM_IN = 4;
    public static final int CONTROL_ZOOM_OUT = 5;

    public static final int PRESET_SET = 0;
    public static final int PRESET_CLEAR = 1;
    public static final int PRESET_GOTO = 2;

    public static final int CRUISE_START = 0;
    public static final int CRUISE_STOP = 1;

    /**
     * Private so it can't be instantiated; only the constants and annotations are used.
     */
    private PTZCmd() {
    }

    @IntDef({ACTION_START, ACTION_STOP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
    }

    @IntDef({CONTROL_UP, CONTROL_DOWN, CONTROL_LEFT, CONTROL_RIGHT, CONTROL_ZOOM_IN, CONTROL_ZOOM_OUT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Control {
    }

    @IntDef({PRESET_SET, PRESET_CLEAR, PRESET_GOTO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Preset {
    }

    @IntDef({CRUISE_START, CRUISE_STOP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Cruise {
    }
}
