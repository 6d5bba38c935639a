/*
 * Argument checks that throw NullPointerException with the given message. The string and list
 * variants also treat empty as missing, and checkListEmpty returns true for null or empty lists.
 */
package com.hikvision.hatomplayer.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.List;

public class Util {
    public static <T> T checkNotNull(T reference, @Nullable String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    /**
     * An empty string throws too: "" fails while " " passes.
     */
    public static String checkStringNotNull(String str, @Nullable String errorMessage) {
        if (TextUtils.isEmpty(str)) {
            throw new NullPointerException(errorMessage);
        }
        return str;
    }

    public static <T> List<T> checkListNotNull(List<T> data, @Nullable String errorMessage) {
        if (data == null || data.size() == 0) {
            throw new NullPointerException(errorMessage);
        }
        return data;
    }

    public static <T> boolean checkListEmpty(List<T> data) {
        if (data == null || data.size() == 0) {
            return true;
        }
        return false;
    }
}
