/*
 * Shows a help PDF bundled in the app's assets, choosing wifi_english.pdf when the device language
 * is "en" and 1.pdf for any other language.
 */
package com.zalvenix.wificam;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.utils.DeviceUtils;

public class WifiHelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_help);
       String pdfName = "en".equals(DeviceUtils.getLanguage())?"wifi_english.pdf":"1.pdf";
        PDFView pdfView =(PDFView) findViewById(R.id.pdfview);
        // Opens at the first page with vertical swiping, scales pages to the view's width and
        // leaves annotations undrawn.
        pdfView.fromAsset(pdfName).defaultPage(0).enableSwipe(true).swipeHorizontal(false).pageFitPolicy(com.github.barteksc.pdfviewer.util.FitPolicy.WIDTH).enableAnnotationRendering(false).load();
    }
}
