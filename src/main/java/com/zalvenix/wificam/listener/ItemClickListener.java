/*
 * Callback for a tap and a long press on a list item.
 */
package com.zalvenix.wificam.listener;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view,int position);
    void onItemLongClick(View view,int position);
}
