package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer, a PDF renderer with
 * native code that no registry here serves). load() opens the named asset and keeps it open if it
 * is a PDF; nothing of it is drawn, and the display options change nothing.
 */
public class PDFView extends View {
    private String documentName;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    /** The asset that is open, or null. */
    public String getDocumentName() {
        return documentName;
    }

    public class Configurator {
        private final String assetName;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        /**
         * These options are ignored in this stub; in AndroidPdfViewer they set the first page,
         * swiping, page fit and annotation drawing.
         */
        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public void load() {
            documentName = null;
            byte[] head = new byte[5];
            try (InputStream in = getContext().getAssets().open(assetName)) {
                if (in.read(head) == head.length && "%PDF-".equals(new String(head, "US-ASCII"))) {
                    documentName = assetName;
                } else {
                    Log.e("PDFView", assetName + " is not a PDF");
                }
            } catch (IOException e) {
                Log.e("PDFView", "cannot open " + assetName, e);
            }
        }
    }
}
