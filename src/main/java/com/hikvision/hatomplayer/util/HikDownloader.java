/*
 * Wraps one HPSClient recording-download session per instance. startDownload creates a native
 * session, registers a callback and starts the transfer, and stopDownload stops and destroys that
 * session. mDownSessionHandle is -1 whenever no session is open, and starting while one is open
 * stops the old one first. Native data and exception events reach the caller's
 * PlayCallback.DownloadDataCallback only when they carry this session's handle.
 */
package com.hikvision.hatomplayer.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.HPSDownloadDataCallback;
import com.hikvision.hpsclient.WaterConfig;

public class HikDownloader {
    private static final String TAG = "HikDownloader";

    /**
     * Handle of the running download, or -1 when idle; it is written only inside the synchronized
     * start and stop methods.
     */
    private volatile int mDownSessionHandle = -1;
    /**
     * Last error: -1 after a failed createSession, otherwise the HPSClient.getLastError value of
     * the failing call. It is never reset on success, so getLastError can report an earlier
     * failure.
     */
    private int mErrorCode = -1;

    private boolean downloadEx(final int streamHandle, String url, String token, String startTime, String endTime,
                               final PlayCallback.DownloadDataCallback downloadCallback, WaterConfig waterConfig) {

        // The adapter compares against the captured streamHandle rather than the field, and drops
        // events tagged with any other handle.
        HPSDownloadDataCallback cb = new HPSDownloadDataCallback() {
            @Override
            public void onHPSDownloadData(int sessionHandle, int encType, byte[] buf, int dataLen) {
                if (sessionHandle == streamHandle) {
                    if (downloadCallback != null) {
                        downloadCallback.onData(dataLen, buf, encType);
                    }
                }
            }

            @Override
            public void onHPSDownloadException(int sessionHandle, int type, int errorCode) {
                if (sessionHandle == streamHandle) {
                    if (downloadCallback != null) {
                        // Both the log line and onError sit behind the null check, so with no
                        // callback an exception goes unreported here.
                        Log.e(TAG, "HPSClient downloadEx occur an exception ,StreamHandle=" + sessionHandle +
                                "，ErrorCode=" + Integer.toHexString(errorCode));
                        downloadCallback.onError(type, errorCode);
                    }
                }
            }
        };
        // HPSClient.startDownload throws NullPointerException for an empty url, startTime or
        // endTime instead of returning false. A non-null watermark config is sent as JSON.
        return HPSClient.startDownload(streamHandle, cb, url, startTime, endTime, token, waterConfig);
    }

    /**
     * 启动录像文件下载
     *
     * @param downloadUrl   录像文件地址
     * @param token         token
     * @param startTime     下载的起始时间
     * @param endTime       下载的结束时间
     * @param downloadCallback    录像文件数据回调，可以在此接收数据流
     */
    public synchronized boolean startDownload(@NonNull String downloadUrl, @Nullable String token, @NonNull String startTime,
                                              @NonNull String endTime, WaterConfig waterConfig,
                                              @NonNull PlayCallback.DownloadDataCallback downloadCallback) {
        Util.checkStringNotNull(downloadUrl, "startDownload failed!  downloadUrl is null");
        // Only one download runs per instance, so an open session is stopped and destroyed before
        // a new one is created.
        if (-1 != mDownSessionHandle) {
            Log.i(TAG, "Current DownloadSessionHandle :" + mDownSessionHandle +
                    "--->Stop this SessionHandle that is downloading........................");
            stopDownload();
        }
        mDownSessionHandle = HPSClient.createSession();
        if (-1 == mDownSessionHandle) {
            mErrorCode = -1;
            Log.e(TAG, "startDownload failed! createSession() ErrorCode=" + mErrorCode);
            return false;
        }
        if (!downloadEx(mDownSessionHandle, downloadUrl, token, startTime, endTime, downloadCallback, waterConfig)) {
            // The error is read before destroySession so that it still belongs to the failed
            // session.
            mErrorCode = HPSClient.getLastError(mDownSessionHandle);
            Log.e(TAG, "startDownload failed! DownloadSessionHandle=" + mDownSessionHandle + ",downloadEx() ErrorCode=" +
                    Integer.toHexString(mErrorCode));
            // Frees the session created above and resets the handle, leaving the instance idle as
            // if no start had happened.
            HPSClient.destroySession(mDownSessionHandle);
            mDownSessionHandle = -1;
            return false;
        }
        Log.i(TAG, "startDownload success! DownloadSessionHandle=" + mDownSessionHandle);
        return true;
    }

    /**
     * 停止录像文件下载
     */
    public synchronized boolean stopDownload() {

        if (mDownSessionHandle == -1) {
            Log.i(TAG, "Current DownloadSessionHandle is -1, releaseSessionHandle invalid!");
            return false;
        }
        // A failure here is only logged; the session is still destroyed next.
        if (!HPSClient.stopDownload(mDownSessionHandle)) {
            mErrorCode = HPSClient.getLastError(mDownSessionHandle);
            Log.e(TAG, "HPSClient destroySession() failed! DownloadSessionHandle=" + mDownSessionHandle +
                    ",mErrorCode is " + Integer.toHexString(mErrorCode));
        }
        if (!HPSClient.destroySession(mDownSessionHandle)) {
            mErrorCode = HPSClient.getLastError(mDownSessionHandle);
            Log.e(TAG, "HPSClient destroySession() failed! DownloadSessionHandle=" + mDownSessionHandle +
                    ",mErrorCode is " + Integer.toHexString(mErrorCode));
        }
        Log.i(TAG, "Current DownloadSessionHandle ：" + mDownSessionHandle + "，releaseSessionHandle success!");
        // The handle is reset even when the native stop or destroy failed, so the method returns
        // true whenever a session was open.
        mDownSessionHandle = -1;
        return true;
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public int getLastError() {
        return mErrorCode;
    }
}
