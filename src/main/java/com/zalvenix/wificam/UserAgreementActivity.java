/*
 * Shows the user agreement screen: it inflates the agreement layout, tints the status bar to the
 * shared activity color, sets pageName and closes itself when the back button is tapped.
 */
package com.zalvenix.wificam;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.utils.StatusBarUtil;

public class UserAgreementActivity extends BaseActivity{
	
	private LinearLayout backButton;
	
	@Override
	protected void onInit() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
		pageName = "user_agreement_activity";
		
		backButton = (LinearLayout) findViewById(R.id.btn_user_agreement_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing sets no result and hands control back to whichever screen started this
				// one.
				UserAgreementActivity.this.finish();
			}
		});
		
	}
}
