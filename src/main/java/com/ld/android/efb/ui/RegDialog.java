/*
 * Collects a user name and password on a dialog-styled screen and returns them as the "name" and
 * "pwd" extras with RESULT_OK. Cancelling, or touching outside the fields, finishes with no data.
 */
package com.ld.android.efb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ld.android.efb.R;

public class RegDialog extends BaseActivity implements TextWatcher {
	
	private EditText nameEt;
	private EditText pwdEt;
	private Button okBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_dialog);
		nameEt = findViewById(R.id.edit_username);
		pwdEt = findViewById(R.id.edit_pwd);
		okBtn = findViewById(R.id.ok_btn);
		
		nameEt.addTextChangedListener(this);
		pwdEt.addTextChangedListener(this);

	
	}
	
	
	
	public void ok(View view) {
		setResult(Activity.RESULT_OK, new Intent().putExtra("name", nameEt.getText().toString()).putExtra("pwd", pwdEt.getText().toString()));
		finish();
	}
	
	public void cancel(View view) {
		finish();
	}
	
	/**
	 * Any touch that no child view consumes closes the screen, like a tap outside a dialog.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		finish();
		return true;
	}
	

	/**
	 * Both fields report here, so the OK button is enabled only while neither field is empty.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (TextUtils.isEmpty(nameEt.getText().toString()) || TextUtils.isEmpty(pwdEt.getText().toString())) {
			okBtn.setEnabled(false);
		} else {
			okBtn.setEnabled(true);
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
}
