/*
 * Single callback asking the host to switch into selection mode.
 */
package com.zalvenix.wificam.listener;

/**
 * 描述：长按进入选择模式回调
 */

public interface SelectModeListener {
    void enterSelectMode();
}
