/*
 * Holds watermark settings for a stream request. HPSClient serializes an instance to JSON with
 * Gson, nulls included, and passes that string to the native start calls. Field names and types
 * therefore form the JSON keys and values.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

import java.util.List;

@Keep
@SuppressWarnings("unused")
public class WaterConfig {

    /**
     * 是否开启前端水印配置 1为打开，0为关闭
     */
    private int isWaterTrans;

    /**
     * 用户水印字符串
     */
    private List<String> userWaterContent;

    /**
     * 水印显示位置
     */
    private List<WaterOffset> waterOffset;

    /**
     * 水印字体颜色
     */
    private WaterFontColor waterFontColor;

    /**
     * 水印字体的宽度
     */
    private int waterFontWidth = 10;

    /**
     * 水印字体的高度
     */
    private int waterFontHeight = 10;

    /**
     * 水印显示的透明度
     */
    private int waterTransparent = 80;

    /**
     * 水印显示的旋转角度
     */
    private int waterRotateAngle = 0;

    /**
     * Always installs a fresh white WaterFontColor, while transparency 80 and rotation 0 keep
     * their field defaults. Both lists are stored as given, not copied, so later changes to them
     * show up in the serialized config.
     */
    public WaterConfig(int isWaterTrans, List<String> userWaterContent, List<WaterOffset> waterOffset,
                       int waterFontWidth, int waterFontHeight) {
        this.isWaterTrans = isWaterTrans;
        this.userWaterContent = userWaterContent;
        this.waterOffset = waterOffset;
        this.waterFontColor = new WaterFontColor();
        this.waterFontWidth = waterFontWidth;
        this.waterFontHeight = waterFontHeight;
    }

    public int getIsWaterTrans() {
        return isWaterTrans;
    }

    public void setIsWaterTrans(int isWaterTrans) {
        this.isWaterTrans = isWaterTrans;
    }

    public List<String> getUserWaterContent() {
        return userWaterContent;
    }

    public void setUserWaterContent(List<String> userWaterContent) {
        this.userWaterContent = userWaterContent;
    }

    public List<WaterOffset> getWaterOffset() {
        return waterOffset;
    }

    public void setWaterOffset(List<WaterOffset> waterOffset) {
        this.waterOffset = waterOffset;
    }

    public WaterFontColor getWaterFontColor() {
        return waterFontColor;
    }

    public void setWaterFontColor(WaterFontColor waterFontColor) {
        this.waterFontColor = waterFontColor;
    }

    public int getWaterFontWidth() {
        return waterFontWidth;
    }

    public void setWaterFontWidth(int waterFontWidth) {
        this.waterFontWidth = waterFontWidth;
    }

    public int getWaterFontHeight() {
        return waterFontHeight;
    }

    public void setWaterFontHeight(int waterFontHeight) {
        this.waterFontHeight = waterFontHeight;
    }

    public int getWaterTransparent() {
        return waterTransparent;
    }

    public void setWaterTransparent(int waterTransparent) {
        this.waterTransparent = waterTransparent;
    }

    public int getWaterRotateAngle() {
        return waterRotateAngle;
    }

    public void setWaterRotateAngle(int waterRotateAngle) {
        this.waterRotateAngle = waterRotateAngle;
    }
}
