package com.zalvenix.wificam;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.utils.StatusBarUtil;

/**
 * Shows the disclaimer page; the back button only closes this activity and returns to whatever
 * screen started it.
 */
public class DisclaimerActivity extends BaseActivity{
	
	private LinearLayout backButton;
	
	@Override
	protected void onInit() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
		pageName = "disclaimer_activity";
		
		// The cast needs the layout to use a LinearLayout for this id, or it throws
		// ClassCastException.
		backButton = (LinearLayout) findViewById(R.id.btn_disclaimer_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only this page closes; the screen below it comes back as it was.
				DisclaimerActivity.this.finish();
			}
		});
		
	}
}
