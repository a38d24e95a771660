package com.ld.android.efb.widget;

import android.app.Activity;
import android.app.Dialog;

import com.lzy.okgo.callback.StringCallback;

/**
 * 说明：请求期间显示加载对话框的回调，请求结束（成功或失败）后关闭<br>
 */
public abstract class LoadingDialogCallback extends StringCallback {

    private Dialog loadingDialog;

    public LoadingDialogCallback(Activity activity, String msg) {
        loadingDialog = DialogUtils.createLoadingDialog(activity, msg);
    }

    @Override
    public void onStart() {
        loadingDialog.show();
    }

    /**
     * Runs after onSuccess or onError, so the dialog stays up while they handle the answer.
     */
    @Override
    public void onFinish() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
