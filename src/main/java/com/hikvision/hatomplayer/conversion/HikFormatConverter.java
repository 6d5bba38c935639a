/*
 * Wraps the native HikFormatConversion calls around one handle, with -1 meaning no handle is held.
 */
package com.hikvision.hatomplayer.conversion;

import com.hikvision.formatconversion.HikFormatConversion;

public class HikFormatConverter implements FormatConverter {

    private volatile long handle = -1;


    @Override
    public int createHandle() {
        long newHandle = HikFormatConversion.createHandle();
        // A native result of -1 or lower counts as failure and leaves any earlier handle in place.
        if (newHandle <= -1) {
            return -1;
        }
        handle = newHandle;
        return 0;
    }

    @Override
    public int startConversion(byte[] header, String outPath, String ttfPath){
        // Without a handle, start and input fail with -1, while stop and destroy simply return 0.
        if(handle == -1){
            return -1;
        }
        if(!HikFormatConversion.start(handle, header, outPath, ttfPath)){
            return -1;
        }
        return 0;
    }

    @Override
    public int inputSourceData(byte[] sourceData, int size) {
        if(handle == -1){
            return -1;
        }
        try {
            HikFormatConversion.inputSourceData(handle, sourceData, size);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int stop() {
        if(handle == -1){
            return 0;
        }
        HikFormatConversion.stop(handle);
        return 0;
    }

    @Override
    public int destroyHandle() {
        if(handle == -1){
            return 0;
        }
        HikFormatConversion.destroyHandle(handle);
        // Resetting to -1 makes later calls on this object act as if no handle exists until
        // createHandle succeeds again.
        handle = -1;
        return 0;
    }
}
