/*
 * Builds a dialog anchored to the bottom of the screen from the dialog_hint_info layout, with
 * confirm and cancel buttons. It forwards a tap on either button, or a Back key release, to a
 * ButtonListener. None of these handlers dismisses the dialog itself.
 */
package com.zalvenix.wificam.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvenix.tf023.R;

public class HintDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private ButtonListener listener;
	
	private TextView confirmButton;
	private TextView cancelButton;

	public HintDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_hint_info, null);
		setContentView(view);

		
		confirmButton = (TextView) view.findViewById(R.id.btn_dialog_confirm);
		confirmButton.setOnClickListener(this);
		
		cancelButton = (TextView) view.findViewById(R.id.btn_dialog_cancel);
		cancelButton.setOnClickListener(this);
		
		
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.HintDialogTheme);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		lp.y = -20;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();	//获取屏幕尺寸
		lp.width = metrics.widthPixels;
		//设置高度为dialog布局的高度加屏幕高度的20%
		view.measure(0, 0);
		int offset = (int) (metrics.heightPixels * 0.2);
		lp.height = view.getMeasuredHeight() + offset;
		lp.alpha = 9.0f;	//透明度
		dialogWindow.setAttributes(lp);
	}
	
	public void setListener(ButtonListener listener) {
		this.listener = listener;
	}
	
	public void setConfirmText(String hint){
		confirmButton.setText(hint);
	}
	
	public interface ButtonListener {
		public void onConfirm();
		public void onCancel();
	}

	@Override
	public void onClick(View v) {
		// listener is called without a null check, so setListener must run before the dialog can
		// receive a tap or a Back key.
		switch (v.getId()) {
		case R.id.btn_dialog_confirm:
			listener.onConfirm();
			break;
		case R.id.btn_dialog_cancel:
			listener.onCancel();
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is answered with onCancel and reported as handled, so super.onKeyUp, and the
		// dialog's default back handling there, is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			listener.onCancel();
			handled = true;
		}
		if (!handled) {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}
}
