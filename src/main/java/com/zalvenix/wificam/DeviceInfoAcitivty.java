/*
 * Shows the values under the JSON keys brand, model, fw_ver, updater_ver, hw_ver and WiFi-MAC from
 * the string returned by app.getDeviceInfo(). The page closes itself on EventBus events 43521 and
 * 35. onCreate binds the views, wires the back button and fills the text once.
 */
package com.zalvenix.wificam;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.StatusBarUtil;

import org.json.JSONObject;

public class DeviceInfoAcitivty extends BaseActivity  implements View.OnClickListener {
	
	private LinearLayout backBtn;
	private TextView deviceNameView;
	private TextView modelView;
	private TextView firmwareVersionView;
	private TextView updaterVersionView;
	private TextView hardwareVersionView;
	private TextView macView;
	

	@Override
	protected void onInit() {
	    // 收到以下事件时关闭本页面
	    addDisposable(EventBus.getInstance().observe(43521, Object.class)
	            .observeOn(AndroidSchedulers.mainThread())
	            .subscribe(new Consumer<Object>() {
	                @Override
	                public void accept(Object ev) {
	                     finish();
	                }
	            }));
	    // The second event closes the page the same way. Both observers switch to the main thread
	    // before calling finish.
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
		setContentView(R.layout.device_info_activity);
		StatusBarUtil.setColor(DeviceInfoAcitivty.this,getResources().getColor(R.color.wifi_activity_color));
		pageName = "device_info_activity";
		initBase();
		setListeners();
		initData();
		
	}
	
	private void initBase()  {
		backBtn = (LinearLayout) findViewById(R.id.btn_dev_info_back);
		deviceNameView = (TextView) findViewById(R.id.tv_dev_name);
		modelView = (TextView) findViewById(R.id.tv_dev_model);
		firmwareVersionView = (TextView) findViewById(R.id.tv_dev_fw_ver);
		updaterVersionView = (TextView) findViewById(R.id.tv_dev_updater_ver);
		hardwareVersionView = (TextView) findViewById(R.id.tv_dev_hw_ver);
		macView = (TextView) findViewById(R.id.tv_dev_wifi_mac);
	}
	
	private void setListeners() {
		backBtn.setOnClickListener(this);
	}
	
	private void initData() {
		fillDeviceInfo();
	}
	
	
	private void fillDeviceInfo() {
		try {
			// The string must parse as a JSON object. If it does not, the exception is printed and
			// every view keeps its layout text; views filled before a later failure keep their new
			// values.
			JSONObject deviceInfoJson = new JSONObject(app.getDeviceInfo());
			// Each field is shown only when the camera sent its key.
			if (deviceInfoJson.has("brand")) {
				deviceNameView.setText(deviceInfoJson.getString("brand"));
			}
			if (deviceInfoJson.has("model")) {
				modelView.setText(deviceInfoJson.getString("model"));
			}
			if (deviceInfoJson.has("fw_ver")) {
				firmwareVersionView.setText(deviceInfoJson.getString("fw_ver"));
			}
			if (deviceInfoJson.has("hw_ver")) {
				hardwareVersionView.setText(deviceInfoJson.getString("hw_ver"));
			}
			if (deviceInfoJson.has("updater_ver")) {
				updaterVersionView.setText(deviceInfoJson.getString("updater_ver"));
			}
			if (deviceInfoJson.has("WiFi-MAC")) {
				macView.setText(deviceInfoJson.getString("WiFi-MAC"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dev_info_back:
			finish();
			break;
		default:
			break;
		}
	}

}
