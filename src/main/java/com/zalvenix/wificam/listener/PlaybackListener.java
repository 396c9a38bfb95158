package com.zalvenix.wificam.listener;

/**
 * Callbacks for a file upload to the camera. onProgress gets the total and the sent byte counts.
 */
public interface PlaybackListener {


    /**
     * 回放时，开始回调
     */
    void onStart();

    /**
     * 时间进度回调
     * @param total     the file's length in bytes
     * @param current   the bytes sent so far
     */
    void onProgress(long total, long current);

    /**
     * Called when the transfer is stopped before its end
     */
    void onCancel();

    /**
     * Called when the transfer fails
     */
    void onError();

    /**
     * 停止回调
     */
    void onStop();

    /**
     * Called when the whole file has been sent
     */
    void onComplete();

    /**
     * 播放完毕后回调
     */
    void onFinish();


}
