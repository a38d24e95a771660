package com.ld.android.efb.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * 说明：水印，把文字淡色、倾斜、铺满整个屏幕，盖在界面内容之上<br>
 */
public class Watermark {

    private static Watermark instance;

    public synchronized static Watermark getInstance() {
        if (instance == null) {
            instance = new Watermark();
        }
        return instance;
    }

    /**
     * The watermark view is added last to the activity's content frame, so it is drawn above the
     * layout. It is not clickable, so every touch goes through to the views below.
     */
    public void show(Activity activity, String text) {
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        rootView.addView(new WatermarkView(activity, text),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static class WatermarkView extends View {

        private String text;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WatermarkView(Context context, String text) {
            super(context);
            this.text = text;
            paint.setColor(Color.parseColor("#30808080"));
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // Rows are drawn over the diagonal, then the canvas is turned -30 degrees around the
            // centre, so the slanted rows still cover every corner.
            int diagonal = (int) Math.hypot(width, height);
            float rowWidth = paint.measureText(text) + paint.getTextSize() * 2;
            float rowHeight = paint.getTextSize() * 5;
            canvas.save();
            canvas.rotate(-30, width / 2f, height / 2f);
            int row = 0;
            for (float y = (height - diagonal) / 2f; y < (height + diagonal) / 2f; y += rowHeight, row++) {
                // Every other row starts half a step in, so the text lies staggered.
                float x = (width - diagonal) / 2f - (row % 2) * rowWidth / 2;
                for (; x < (width + diagonal) / 2f; x += rowWidth) {
                    canvas.drawText(text, x, y, paint);
                }
            }
            canvas.restore();
        }
    }
}
