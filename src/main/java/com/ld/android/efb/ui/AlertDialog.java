package com.ld.android.efb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ld.android.efb.R;

/**
 * 说明：提示对话框界面<br>
 * Extras: msg, the text shown; okVal, the OK button text (确定 when absent); cancel, true to show
 * the cancel button; cancelVal, its text (取消 when absent). OK ends with RESULT_OK, cancel and
 * back end with RESULT_CANCELED.
 */
public class AlertDialog extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.msg_tv)).setText(intent.getStringExtra("msg"));
        String okVal = intent.getStringExtra("okVal");
        ((Button) findViewById(R.id.ok_btn)).setText(TextUtils.isEmpty(okVal) ? "确定" : okVal);
        Button cancelBtn = findViewById(R.id.cancel_btn);
        if (intent.getBooleanExtra("cancel", false)) {
            String cancelVal = intent.getStringExtra("cancelVal");
            cancelBtn.setText(TextUtils.isEmpty(cancelVal) ? "取消" : cancelVal);
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            cancelBtn.setVisibility(View.GONE);
        }
    }

    public void ok(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void cancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
