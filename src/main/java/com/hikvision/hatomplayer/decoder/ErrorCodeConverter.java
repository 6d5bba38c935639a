/*
 * Shifts a PlayM4 error code by a fixed base, using one static method with no state. Example: a
 * code of 3 becomes PLAYER_ERROR_BASE + 3.
 */
package com.hikvision.hatomplayer.decoder;

/**
 * Maps a PlayM4 error code into this SDK's code range, so a converted code is never 0.
 */
public final class ErrorCodeConverter {

    private static final int PLAYER_ERROR_BASE = 0x03D20000;

    private ErrorCodeConverter() {
    }

    public static int convert(int playerErrorCode) {
        return PLAYER_ERROR_BASE + playerErrorCode;
    }
}
