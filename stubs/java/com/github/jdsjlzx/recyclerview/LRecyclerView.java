// Stand-in for LRecyclerView (the real library can't be had here): a RecyclerView that calls onRefresh() when it is pulled down at the top.
package com.github.jdsjlzx.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.jdsjlzx.interfaces.OnRefreshListener;

public class LRecyclerView extends RecyclerView {
    /**
     * A pull counts when the finger goes down at the top of the list and is lifted this many dp lower.
     */
    private static final int PULL_DISTANCE_DP = 60;

    private boolean pullRefreshEnabled = true;
    private boolean refreshing;
    private OnRefreshListener onRefreshListener;
    private float downY;
    private boolean downAtTop;

    public LRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Seen here rather than in onTouchEvent, so a pull that starts on a clickable row counts too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downAtTop = !canScrollVertically(-1);
                break;
            case MotionEvent.ACTION_UP:
                if (downAtTop && pullRefreshEnabled && !refreshing && onRefreshListener != null
                        && ev.getY() - downY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                    refreshing = true;
                    onRefreshListener.onRefresh();
                }
                downAtTop = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * No refresh header is drawn here, so its style, arrow and colours are not used.
     */
    public void setRefreshProgressStyle(int style) {
    }

    public void setArrowImageView(int resId) {
    }

    public void setHeaderViewColor(int indicatorColor, int hintColor, int backgroundColor) {
    }

    /**
     * This list never loads more at its end.
     */
    public void setLoadMoreEnabled(boolean enabled) {
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * Ends the refresh; the next pull refreshes again. pageSize is not used: nothing loads by pages.
     */
    public void refreshComplete(int pageSize) {
        refreshing = false;
    }
}
