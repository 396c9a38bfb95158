/*
 * Shows the dialog_share layout as a dialog with four share buttons and routes each tap to the
 * matching ShareListener method. With no listener set, taps are ignored, and no handler dismisses
 * the dialog.
 */
package com.zalvenix.wificam.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zalvenix.tf023.R;

public class ShareDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private ShareListener listener;

	public ShareDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_share, null);
		setContentView(view);
		
		view.findViewById(R.id.btn_share_friend).setOnClickListener(this);
		view.findViewById(R.id.btn_share_weixin).setOnClickListener(this);
		view.findViewById(R.id.btn_share_qq).setOnClickListener(this);
		// The dialog itself listens to every button, and onClick tells them apart by view id.
		view.findViewById(R.id.btn_share_weibo).setOnClickListener(this);
	}
	
	public void setShareListener(ShareListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_share_friend:
			// Each branch checks listener, so the dialog can be shown before setShareListener is
			// called.
			if (listener != null) {
				listener.onShareFriend();
			}
			break;
		case R.id.btn_share_weixin:
			if (listener != null) {
				listener.onShareWeixin();
			}
			break;
		case R.id.btn_share_qq:
			if (listener != null) {
				listener.onShareQq();
			}
			break;
		case R.id.btn_share_weibo:
			if (listener != null) {
				listener.onShareWeibo();
			}
			break;
		}
	}
	
	public interface ShareListener {
		public void onShareFriend();
		public void onShareWeixin();
		public void onShareQq();
		public void onShareWeibo();
	}
}
