/*
 * Shows the device SD card's total, used and free space. initData asks app for total and then free
 * space unless the SD status is -1. The answers arrive as EventBus event 14 and are collected in
 * spaceValues; when the second one arrives, updateSpaceViews fills the three views, deriving used
 * space as total minus free. Events 43521 and 35 close the page.
 */
package com.zalvenix.wificam;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class DeviceSDSpaceActivity extends BaseActivity  implements View.OnClickListener {
	
	private LinearLayout backBtn;
	private TextView totalSpaceView;
	private TextView usedSpaceView;
	private TextView freeSpaceView;
	/**
	 * Replies in arrival order. Index 0 is read as total and index 1 as free, matching the order
	 * in which requestSpaceInfo sends the queries.
	 */
	private List<String> spaceValues = new ArrayList<>();

	@Override
	protected void onInit() {
		// 监听sd卡空间
		addDisposable(EventBus.getInstance().observe(14, Object.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object ev) {
						// Null events are skipped. The views are filled only when the list reaches
						// exactly two entries, so later values do not redraw them.
						if(ev != null) {
							String spaceValue = ev.toString();
							spaceValues.add(spaceValue);
							if(spaceValues.size() == 2) {
								updateSpaceViews();
							}

						}
					}
				}));

	    // 收到以下事件时关闭本页面
	    addDisposable(EventBus.getInstance().observe(43521, Object.class)
	            .observeOn(AndroidSchedulers.mainThread())
	            .subscribe(new Consumer<Object>() {
	                @Override
	                public void accept(Object ev) {
	                	finish();
	                }
	            }));
	    // Event 35 closes the page just like event 43521 above.
	    addDisposable(EventBus.getInstance().observe(35, Object.class)
	            .observeOn(AndroidSchedulers.mainThread())
	            .subscribe(new Consumer<Object>() {
	                @Override
	                public void accept(Object ev) {
	                	finish();
	                }
	            }));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_sd_space_activity);
		StatusBarUtil.setColor(DeviceSDSpaceActivity.this,getResources().getColor(R.color.wifi_activity_color));
		pageName = "device_sd_space_activity";
		initBase();
		setListeners();
		initData();
	}
	
	private void initBase()  {
		backBtn = (LinearLayout) findViewById(R.id.btn_device_space_back);
		totalSpaceView = (TextView) findViewById(R.id.tv_dev_total_space);
		usedSpaceView = (TextView) findViewById(R.id.tv_dev_used_space);
		freeSpaceView = (TextView) findViewById(R.id.tv_dev_free_space);

	}
	
	private void setListeners() {
		backBtn.setOnClickListener(this);
	}
	
	private void initData() {
		// Emptied before querying so that indexes 0 and 1 hold this request's replies.
		spaceValues.clear();
		requestSpaceInfo();

	}

	private void requestSpaceInfo() {
		// Status -1 shows a toast instead of sending queries, so the views keep their layout text.
		if(app.getSdStatus() == -1) {
			ToastUtils.showToastById(context, R.string.check_sdcard, 2000);
		} else {
			app.queryTotalSpace();
			app.queryFreeSpace();
		}
	}

	private void updateSpaceViews() {
		DecimalFormat df = new DecimalFormat("0.00");
		long totalValue = Long.parseLong(spaceValues.get(0));
		long freeValue =  Long.parseLong(spaceValues.get(1));
		// Each value is divided by 1024 twice and shown with two decimals and "GB". For example,
		// total 31116288 and free 10485760 show 29.67GB and 10.00GB, and used becomes 19.67GB.
		String totalStr = df.format((float) (totalValue / 1024.0 / 1024.0)) + "GB";
		String freeStr = df.format((float) (freeValue / 1024.0 / 1024.0)) + "GB";
		String usedStr = df.format((float) ((totalValue - freeValue )/ 1024.0 / 1024.0)) + "GB";
		totalSpaceView.setText(totalStr);
		freeSpaceView.setText(freeStr);
		usedSpaceView.setText(usedStr);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_device_space_back:
			finish();
			break;
		default:
			break;
		}
	}

}
