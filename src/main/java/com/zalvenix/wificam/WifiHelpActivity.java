package com.zalvenix.wificam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.utils.DeviceUtils;

public class WifiHelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_help);
       // The English manual is used only when the language is exactly "en". Every other language
       // gets 1.pdf.
       String pdfName = "en".equals(DeviceUtils.getLanguage())?"wifi_english.pdf":"1.pdf";
        PDFView pdfView =(PDFView) findViewById(R.id.pdfview);
        pdfView.a(pdfName).a(0).b(true).c(false).a(com.github.barteksc.pdfviewer.g.c.WIDTH).a(false).a();
    }
}
