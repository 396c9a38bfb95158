/*
 * Holds one row of a Wi-Fi list: it sets the name text and exposes the row's radio button as a
 * Checkable, so the checked state lives in the button itself. Because RecyclerView reuses holders,
 * binding code should set both the name and the checked state for each row.
 */
package com.zalvenix.wificam.widget;

import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvenix.tf023.R;

public class WifiViewHolder extends RecyclerView.ViewHolder implements Checkable {
    private TextView nameView;
    private RadioButton checkedButton;

    public WifiViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.wifi_name);
        checkedButton = (RadioButton) itemView.findViewById(R.id.btn_wifi_checked);
    }

    public void setName(String name) {
        nameView.setText(name);
    }


    @Override
    public boolean isChecked() {
        return checkedButton.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkedButton.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkedButton.toggle();
    }
}
