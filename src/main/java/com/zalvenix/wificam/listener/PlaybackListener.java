package com.zalvenix.wificam.listener;

/**
 * Callbacks for playback state. Times in onProgress use the same unit as duration.
 */
public interface PlaybackListener {


    /**
     * 回放时，开始回调
     */
    void onStart();

    /**
     * 时间进度回调
     * @param currentTime   当前时间
     * @param duration      持续时间
     */
    void onProgress(long currentTime, long duration);

    /**
     * 暂停后回调
     */
    void onPause();

    /**
     * 恢复后回调
     */
    void onResume();

    /**
     * 停止回调
     */
    void onStop();

    /**
     * 播放错误回调
     */
    void onError();

    /**
     * 播放完毕后回调
     */
    void onFinish();


}
