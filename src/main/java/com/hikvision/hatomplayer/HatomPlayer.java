package com.hikvision.hatomplayer;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hikvision.hatomplayer.core.CorrectType;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PTZCmd;
import com.hikvision.hatomplayer.core.PlaceType;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;

import java.util.Map;

/**
 * Contract for one player instance covering live and recorded playback, voice talk, recording,
 * screenshots, digital zoom, fish-eye correction and PTZ control. Most control calls report
 * through an int return value rather than an exception, and the implementing class decides what
 * success and error values mean. setDataSource and setVoiceDataSource need a non-null address, but
 * their header map may be null. pause, resume, seekPlayback, getTotalTime, getPlayedTime and the
 * playback speed calls are documented for recorded playback only. seekPlayback takes its time as a
 * String, and this interface does not fix its format.
 */
public interface HatomPlayer {


    /**
     * 设置播放配置参数。
     * @param playConfig  播放配置参数
     */
    void setPlayConfig(PlayConfig playConfig);

    /**
     * 设置播放回调接口，接收播放状态。
     * @param playStatusCallback  PlayStatusCallback
     */
    void setPlayStatusCallback(PlayCallback.PlayStatusCallback playStatusCallback);

    /**
     * 设置声音对讲状态监听
     * @param voiceTalkCallback  VoiceTalkCallback
     */
    void setVoiceStatusCallback(PlayCallback.VoiceTalkCallback voiceTalkCallback);
    /**
     * 设置私有数据回调接口
     * @param privateDataCallback
     */
    void setPrivateDataCallback(PlayCallback.PrivateDataCallback privateDataCallback);

    /**
     * 设置录屏回调
     * @param callback
     */
    void setRecordCallback(PlayCallback.RecordCallback callback);

    /**
     * 设置播放窗口
     *
     * @param surfaceTexture
     */
    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    /**
     * Second way to pass a SurfaceTexture, beside setSurfaceTexture. The interface sets no order
     * or priority between the two, so an implementation may handle them differently. Use one of
     * them consistently.
     */
    void setVideoWindow(SurfaceTexture surfaceTexture);

    /**
     * 设置播放窗口
     *
     * @param holder
     */
    void setSurfaceHolder(SurfaceHolder holder);

    /**
     * SurfaceHolder counterpart of the method above, beside setSurfaceHolder. The same caution
     * about mixing the two applies.
     */
    void setVideoWindow(SurfaceHolder holder);

    /**
     * 设置数据源地址。
     */
    void setDataSource(@NonNull String dataSource, @Nullable Map<String, String> headers);

    /**
     * 启动播放
     */
    void start();

    /**
     * 停止播放和释放资源。
     */
    void stop();


    /**
     * 切换播放画质
     *
     * @param quality
     * @return
     */
    int changeStream(Quality quality);


    /**
     * 设置回放播放的时间点。
     * @param time 需要设置的回放播放开始时间点。
     */
    void seekPlayback(String time);


    /**
     * 设置历史视频播放线程数
     * @param threadNum
     * @return
     */
    int setDecodeThreadNum(int threadNum);

    /**
     * 获取历史视频的总时长
     * @return
     */
    long getTotalTime();

    /**
     * 获取历史视频最新的播放时间
     * @return
     */
    long getPlayedTime();





    /**
     * 设置声音对讲数据源
     */
    void setVoiceDataSource(@NonNull String dataSource, @Nullable Map<String, String> header);

    /**
     * 启动声音对讲
     */
    void startVoiceTalk();

    /**
     * 停止声音对讲
     */
    void stopVoiceTalk();




    /**
     * 暂停回放
     */
    void pause();

    /**
     * 恢复回放
     */
    void resume();

    /**
     * 获取回放播放速度
     * @return
     */
    PlaybackSpeed getPlaybackSpeed();

    /**
     * 设置回放播放速度
     * @param speed
     * @return
     */
    boolean setPlaybackSpeed(PlaybackSpeed speed);

    /**
     * 截屏获取
     *
     * @return
     */
    JPEGData screenshot();

    /**
     * 截屏保存
     * @param path
     * @param name
     * @return
     */
    int screenshot(String path, String name);

    /**
     * 启动录屏
     * @param path 录屏文件存储路径
     *
     */

    int startRecord(@NonNull String path);

    /**
     * 启动录屏并转换格式
     */
    int startRecordAndConvert(@NonNull String path);

    /**
     * 停止录屏
     */
    int stopRecord();

    /**
     * 获取播放流量
     * @return
     */
    long getTotalTraffic();

    /**
     * 开启或关闭音频
     * @param enable
     * @return
     */
    int enableAudio(boolean enable);


    /**
     * 打开数字电子放大
     * @param srcRect
     * @param rectWndZoom
     * @return
     */
    int openDigitalZoom(Rect srcRect,Rect rectWndZoom);

    /**
     * 关闭数字电子放大
     * @return
     */
    int closeDigitalZoom();

    /**
     * 获取当前帧的OSD时间
     * @return
     */
    long getOSDTime();



    /**
     * 设置鱼眼矫正模式
     * @param fishCorrect
     * @param placeType
     * @return
     */
    int setFishEyeMode(@CorrectType int fishCorrect,@PlaceType int placeType);

    /**
     * 使能鱼眼矫正
     * @param enable
     * @return
     */
    int setFishEyeEnable(boolean enable);

    /**
     * 设置鱼眼参数
     * @param center_x 视场中心点的X坐标相对于图片原点的百分比
     * @param center_y 视场中心点的Y坐标相对于图片原点的百分比
     * @param radius_x 全景圆在X方向上的半径
     * @param radius_y 全景圆在Y方向上的半径
     */
    void setOriginalFECParam(float center_x, float center_y, int radius_x, int radius_y);


    /**
     * 鱼眼矫正设置
     * @param enable 是否开启鱼眼矫正
     * @param pan 通道的Pan转动时在X方向上的旋转角度
     * @param tilt Tilt角度表示为了使视场在Y方向上发生变化，经过必要的旋转后使其指向摄像机上方的角度
     * @param fov 视场角，即图片平面的法线与观察者之间的关系
     * @param vpRotate 视场顺时针旋转的角度
     * @return
     */
    int handleFishEyeCorrect(boolean enable, float pan, float tilt, float fov, float vpRotate);

    /**
     * 播放本地文件
     * @param filePath
     */
    void playFile(String filePath);

    /**
     * 设置当前帧
     */
    int setCurrentFrame(double frame);

    /**
     * 获取当前帧率
     * @return 当前帧率
     */
    int getFrameRate();

    /**
     *     设置帧率
     * @param ratio
     * @return
     */
    int setPrivateFatio(float ratio);

    /**
     * 设置倍速或慢速
     * @param intervalRatio
     * @return
     */
    int setExpectedFrameRate(float intervalRatio);

    /**
     * PTZ云台控制
     *
     * @param action  动作
     * @param control 控制数据
     * @param speed   控制数据速度
     * @return
     */
    int ptzControl(@PTZCmd.Action int action, @PTZCmd.Control int control, int speed);

    /**
     * PTZ云台 3D 定位。
     *
     * @param x      定位框所中心的X坐标
     * @param y      定位框所中心的Y坐标
     * @param width  定位框的宽度
     * @param height 定位框的高度
     * @return
     */
    int ptzSelZoom(int x, int y, int width, int height);

    /**
     * PTZ预设点设置和调用。
     *
     * @param action     PTZ操作动作
     * @param presetIndex 预设点编号
     * @return
     */
    int ptzPreset(@PTZCmd.Preset int action, int presetIndex);

    /**
     * PTZ巡航轨迹
     *
     * @param action      PTZ巡航轨迹操作动作
     * @param cruiseIndex 巡航轨迹编号
     * @return
     */
    int ptzCruise(@PTZCmd.Cruise int action, int cruiseIndex);




}
