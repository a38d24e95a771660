package com.ld.android.efb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import com.ld.android.efb.EfbApp;
import com.ld.android.efb.util.ToastUtil;

/**
 * 说明：所有界面的基类<br>
 * EfbApp.mActivity points at the screen in front: it is set when a screen resumes and cleared when
 * that screen pauses, so it is null while no screen of the app is in front.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        EfbApp.mActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EfbApp.mActivity == this) {
            EfbApp.mActivity = null;
        }
    }

    /**
     * 打开界面
     */
    public void open(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * 打开界面，finish 为 true 时关闭当前界面
     */
    public void open(Class<?> cls, boolean finish) {
        open(cls);
        if (finish) {
            finish();
        }
    }

    /**
     * 打开界面并等待结果
     */
    public void open(Class<?> cls, int requestCode) {
        startActivityForResult(new Intent(this, cls), requestCode);
    }

    public void toast(String msg) {
        ToastUtil.centerToast(getApplicationContext(), msg);
    }

    public void toast(int resId) {
        ToastUtil.centerToast(getApplicationContext(), resId);
    }

    /**
     * 隐藏软键盘
     */
    public void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
