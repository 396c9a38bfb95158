/*
 * Checks that help and Wi-Fi help choose their content by the phone's locale. Each activity is
 * built under a zh or en qualifier, and the test reads which view is visible and which PDF
 * document the PDFView loaded.
 */
package com.zalvenix.wificam;

import android.app.Activity;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.zalvenix.tf023.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Help and Wi-Fi help show their pages in the phone's language.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    @Test
    @Config(qualifiers = "zh")
    public void aChinesePhoneGetsTheHelpTextAndTheChineseWifiHelp() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.sv_chinese).getVisibility());
        assertEquals(View.GONE, pdf(help).getVisibility());
        // The hidden viewer loads nothing, so its document name stays null.
        assertNull(pdf(help).getDocumentName());
        help.findViewById(R.id.btn_help_back).performClick();
        // The back button finishes the help screen.
        assertTrue(help.isFinishing());

        // Wi-Fi help shows a PDF in both languages; only the file differs.
        assertEquals("1.pdf", pdf(Robolectric.buildActivity(WifiHelpActivity.class).setup().get()).getDocumentName());
    }

    @Test
    @Config(qualifiers = "en")
    public void anEnglishPhoneGetsTheEnglishManuals() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(View.GONE, help.findViewById(R.id.sv_chinese).getVisibility());
        assertEquals(View.VISIBLE, pdf(help).getVisibility());
        // In English the PDF replaces the Chinese text view.
        assertEquals("2.pdf", pdf(help).getDocumentName());

        assertEquals("wifi_english.pdf", pdf(Robolectric.buildActivity(WifiHelpActivity.class).setup().get()).getDocumentName());
    }

    private static PDFView pdf(Activity screen) {
        return (PDFView) screen.findViewById(R.id.pdfview);
    }
}
