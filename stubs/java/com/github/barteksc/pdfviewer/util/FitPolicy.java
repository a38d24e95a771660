// Stand-in for AndroidPdfViewer's FitPolicy (the real library can't be had here): how a page is fitted to the view.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    BOTH
}
