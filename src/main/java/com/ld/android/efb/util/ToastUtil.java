/*
 * Shows short toasts in the centre of the screen; the resource id form resolves the string and
 * goes through the same path.
 */
package com.ld.android.efb.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 说明：屏幕中间显示的 Toast<br>
 */
public class ToastUtil {

    public static void centerToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        // Offsets 0, 0 keep the toast exactly at the centre.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void centerToast(Context context, int resId) {
        centerToast(context, context.getString(resId));
    }
}
