/*
 * A one-button confirmation dialog: the constructor inflates the layout, shows the message and
 * routes the confirm button's clicks to this class, which passes them to an optional
 * OnConfirmListener. Confirming does not close the dialog here, so closing it after a confirm is
 * left to the listener; the back key does dismiss it.
 */
package com.zalvenix.wificam.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvenix.tf023.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private TextView messageView;
    private OnConfirmListener listener;
    private String message;
    private Context context;

    public ConfirmDialog(Context context, String message) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.message = message;

        // initView must run first: it sets the content view, and without it the button lookup in
        // bindListeners finds nothing.
        this.initView();
        this.bindListeners();
    }

    private void initView() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_info, null);
        this.setContentView(contentView);
        messageView = findViewById(R.id.dialog_tips_info);
        messageView.setText(message);
    }

    private void bindListeners() {
        this.findViewById(R.id.btn_dialog_confirm).setOnClickListener(this);
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
        // messageView exists from construction on, so the text can be changed while the dialog is
        // showing.
        messageView.setText(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_confirm:
                // With no listener set, a confirm press does nothing.
                if (this.listener != null) {
                    this.listener.onConfirm();
                }
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key event still goes on to the superclass after the dismiss.
            this.dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }

    public interface OnConfirmListener {
        public void onConfirm();
    }
}
