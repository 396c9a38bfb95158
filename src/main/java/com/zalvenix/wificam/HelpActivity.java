/*
 * Shows help content, with a back control that closes the screen. When the device language is
 * "en", the asset 2.pdf is shown in a vertical PDF view, starting at page 0 and fitted to width,
 * and the scroll view is hidden. For any other language both views keep the visibility set in the
 * layout.
 */
package com.zalvenix.wificam;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.utils.DeviceUtils;
import com.zalvenix.wificam.utils.StatusBarUtil;

/**
 * 帮助说明
 */

public class HelpActivity extends BaseActivity {
    private LinearLayout backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName = "help_activity";
        backLayout = (LinearLayout) findViewById(R.id.btn_help_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        PDFView pdfView = (PDFView) findViewById(R.id.pdfview);
        ScrollView scrollView = (ScrollView) findViewById(R.id.sv_chinese);
        if ("en".equals(DeviceUtils.getLanguage())) {
            pdfView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            pdfView.fromAsset("2.pdf").defaultPage(0).enableSwipe(true).swipeHorizontal(false)
                    .pageFitPolicy(FitPolicy.WIDTH)
                    .enableAnnotationRendering(false)
                    .load();
        }
    }

    /**
     * Nothing is registered here, so this screen reacts to no bus events.
     */
    @Override
    protected void onInit() {

    }
}
