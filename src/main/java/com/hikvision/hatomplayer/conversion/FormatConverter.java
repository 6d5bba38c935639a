/*
 * Contract for turning recorded stream data into a file: create a handle, start with a header and
 * output path, feed data, then stop and destroy.
 */
package com.hikvision.hatomplayer.conversion;

public interface FormatConverter {

    int createHandle();


    /**
     * 启动格式转换
     */
    int startConversion(byte[] header, String outPath, String ttfPath);

    /**
     * 输入待转换的源数据
     */
    int inputSourceData(byte[] sourceData, int size);


    int stop();


    int destroyHandle();
}
