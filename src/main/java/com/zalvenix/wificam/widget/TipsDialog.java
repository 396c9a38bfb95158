/*
 * Shows a message in a dialog drawn with the app's dialog style and turns taps on its two buttons
 * into callbacks. The constructor inflates the layout and wires the clicks, so setMessage can rely
 * on the title view already existing. The listener is read on each click, so one set later still
 * takes effect, and with none set the taps do nothing. Neither button dismisses the dialog itself;
 * that is left to the listener.
 */
package com.zalvenix.wificam.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvenix.tf023.R;

public class TipsDialog extends Dialog implements View.OnClickListener {
    private String message;
    private TextView titleText;
    private TextView confirmButton;
    private TextView cancelButton;
    private Context context;
    private TipsListener listener;

    /**
     * Order matters: initViews must run before setListeners, since the latter uses the button
     * views the former looks up.
     */
    public TipsDialog(Context context, String message) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.message = message;
        initViews();
        setListeners();
    }


    private void initViews() {
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_tips_info, null);
        setContentView(root);

        titleText = (TextView) root.findViewById(R.id.tips_dialog_title);
        cancelButton = (TextView) root.findViewById(R.id.btn_tips_cancel);
        confirmButton = (TextView) root.findViewById(R.id.btn_tips_confirm);

        titleText.setText(message);
    }

    private void setListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public void setListener(TipsListener listener) {
        this.listener = listener;
    }

    /**
     * Updates both the stored text and the visible title, so the text can change while the dialog
     * is showing.
     */
    public void setMessage(String message) {
        this.message = message;
        titleText.setText(message);
    }

    @Override
    public void onClick(View v) {
        // Only the two button ids reach the listener; any other view falls through with no effect.
        switch (v.getId()) {
            case R.id.btn_tips_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                break;

            case R.id.btn_tips_confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                break;

            default:
                break;
        }
    }


    /**
     * onConfirm is called for the confirm button and onCancel for the cancel button.
     */
    public interface TipsListener {
        void onConfirm();

        void onCancel();
    }
}
