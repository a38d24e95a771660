/*
 * Builds the untitled loading dialog that LoadingDialogCallback shows during a request.
 */
package com.ld.android.efb.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ld.android.efb.R;

/**
 * 说明：加载中对话框<br>
 */
public class DialogUtils {

    /**
     * 创建带进度圈和提示文字的对话框，由调用者 show 和 dismiss。点击对话框外不会关闭。
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        // Inflated without a parent, since setContentView attaches the view to the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.loading_tv)).setText(msg);
        Dialog loadingDialog = new Dialog(context);
        // requestWindowFeature must run before setContentView, or Android throws.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back can still cancel it, as setCancelable is left at its default.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(view);
        return loadingDialog;
    }
}
