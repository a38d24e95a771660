// Stand-in for AndroidPdfViewer's PDFView (the real library can't be had here): reads a PDF's page count and keeps the page and zoom; it shows only "page / pages".
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
    /**
     * A page object's "/Type /Page"; "/Type /Pages" (the page tree) does not match.
     */
    private static final Pattern PAGE_TYPE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint textPaint = new Paint();
    private int pageCount;
    private int currentPage;
    private float zoom = 1;
    private float minZoom = 1, maxZoom = 1;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void jumpTo(int page) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
    }

    /**
     * Nothing is animated here; the page changes at once.
     */
    public void jumpTo(int page, boolean withAnimation) {
        jumpTo(page);
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Kept within setMinZoom .. setMaxZoom.
     */
    public void zoomTo(float zoom) {
        this.zoom = Math.max(minZoom, Math.min(zoom, maxZoom));
        invalidate();
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    /**
     * The middle zoom is where a double tap goes; nothing is double-tapped here, so it is not kept.
     */
    public void setMidZoom(float midZoom) {
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * At zoom 1 the page is fitted inside the view, so it fills the screen only when zoomed in.
     */
    public boolean pageFillsScreen() {
        return zoom > 1;
    }

    /**
     * Only one page is shown at a time, so there is no space between pages.
     */
    public int getSpacingPx() {
        return 0;
    }

    public void recycle() {
        pageCount = 0;
        currentPage = 0;
        zoom = 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount > 0) {
            canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }

    /**
     * The options only the real renderer uses are accepted and left unused; onLoad and onError are told the result of load().
     */
    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator scrollHandle(Object scrollHandle) {
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        /**
         * Reads the whole file and counts its page objects; the view opens on the first page at zoom 1.
         */
        public void load() {
            recycle();
            try {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                if (!content.startsWith("%PDF-")) throw new IOException("not a PDF: " + file);
                Matcher matcher = PAGE_TYPE.matcher(content);
                int pages = 0;
                while (matcher.find()) pages++;
                if (pages == 0) throw new IOException("no pages in " + file);
                pageCount = pages;
                invalidate();
                if (onLoadCompleteListener != null) onLoadCompleteListener.loadComplete(pageCount);
            } catch (IOException e) {
                if (onErrorListener != null) onErrorListener.onError(e);
            }
        }
    }
}
