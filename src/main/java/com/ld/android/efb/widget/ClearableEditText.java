/*
 * Text field that shows a clear mark as its right compound drawable only while it has text, and
 * empties itself when a touch ends over that mark. onTextChanged keeps the mark in step with the
 * text, and onTouchEvent finds it by checking the right drawable slot.
 */
package com.ld.android.efb.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 说明：带清除按钮的输入框，有文字时右侧显示清除标记，点击标记清空文字<br>
 */
public class ClearableEditText extends EditText {

    private Drawable clearDrawable;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        // The mark is 1.5 times the text size, e.g. 24 px for 16 px text; setBounds is needed
        // because setCompoundDrawables uses the bounds as given.
        int size = (int) (getTextSize() * 1.5f);
        clearDrawable.setBounds(0, 0, size, size);
        // Text set from the layout is already present here, so the mark shows for it at once.
        showClearMark(length() > 0);
    }

    /**
     * TextView's constructor already calls this before clearDrawable is set, hence the null check.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (clearDrawable != null) {
            showClearMark(text.length() > 0);
        }
    }

    private void showClearMark(boolean show) {
        Drawable[] drawables = getCompoundDrawables();
        // The other three slots are kept, so drawables set from the layout stay.
        setCompoundDrawables(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
    }

    /**
     * A touch that ends on the clear mark at the right edge empties the text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area is a strip as wide as the mark, just inside the right padding: width 300,
        // padding 10 and a 24 px mark give x >= 266.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
            // Clearing fires onTextChanged, which hides the mark.
            setText("");
            // Returning true consumes the up event, so the field does not also handle it as a
            // normal tap.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
