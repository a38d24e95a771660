// Stand-in for AndroidPdfViewer's OnLoadCompleteListener (the real library can't be had here): told the page count once a PDF is read.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
