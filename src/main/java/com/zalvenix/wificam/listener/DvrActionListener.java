package com.zalvenix.wificam.listener;

/**
 * 描述：记录Fragment各生命周期的监听
 */

public interface DvrActionListener {

    /**
     * Callbacks for the Fragment's lifecycle.
     */
    void onStart();

    void onStop();

    void onPause2();

    void onResume2();

}
