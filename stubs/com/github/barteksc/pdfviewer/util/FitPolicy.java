package com.github.barteksc.pdfviewer.util;

/**
 * Stand-in for AndroidPdfViewer's page fit policy (com.github.barteksc.pdfviewer, a PDF renderer
 * with native code that no registry here serves): how a page is fitted to the view.
 */
public enum FitPolicy {
    /**
     * The library's FitPolicy also has HEIGHT and BOTH.
     */
    WIDTH
}
