// Stand-in for AndroidPdfViewer's OnErrorListener (the real library can't be had here): told when a file can't be read as a PDF.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
