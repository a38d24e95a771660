/*
 * Shows a modal prompt with a title, message, up to two buttons and a progress bar, all inflated
 * from one layout. Only the five-argument constructor calls init, which inflates the layout and
 * binds the views that every setter and showProgress use. A click on either button reports
 * BUTTON_NEGATIVE or BUTTON_POSITIVE to the registered listener and then dismisses the dialog.
 */
package com.ld.android.efb.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ld.android.efb.R;
import com.ld.android.efb.util.StringUtils;

/**
 * show alert dialog
 * 
 */
public class CustomDialog extends Dialog implements
		View.OnClickListener {
	/**
	 * View references are bound in init; they stay null for instances built without it.
	 */
	private TextView txtContent;
	private TextView txtTitle;
	private Button btnNegtive;
	private Button btnPositive;

	private String title;
	private String msg;
	private String okString;
	private String cancelString;
	private Context mContext;
	private OnDialogClickListener listener;

	private ProgressBar progressBar;

	/**
	 * The texts are stored before init runs because init reads them to decide which views to fill
	 * and which to hide.
	 */
	public CustomDialog(Context context, String title, String msg,
			String okString, String cancelString) {
		super(context);
		this.mContext = context;
		this.msg = msg;
		this.title = title;
		this.okString = okString;
		this.cancelString = cancelString;
		init();

	}

	public CustomDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.mContext = context;
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public CustomDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Nothing happens when the progress bar was never bound; otherwise true makes it visible and
	 * false removes it from the layout.
	 */
	public void showProgress(boolean show) {
		if (null != progressBar && show) {
			progressBar.setVisibility(View.VISIBLE);
		} else if (null != progressBar) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	private void init() {
		// The no-title feature must be requested before setContentView, since Android rejects
		// feature requests after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundResource(
				R.drawable.ap_transparent);
		setContentView(R.layout.dialog_update_layout);
		txtTitle = findViewById(R.id.title);
		txtContent = findViewById(R.id.alert_message);
		btnNegtive = findViewById(R.id.btn_cancel);
		btnPositive = findViewById(R.id.btn_ok);
		progressBar = findViewById(R.id.progress);

		// A blank message hides the message view, and a blank button text hides that button. For
		// example, passing null for okString leaves only the cancel button, and a blank title
		// keeps the layout's own title text.
		if (StringUtils.isNotBlank(msg))
			txtContent.setText(msg);
		else
			txtContent.setVisibility(View.GONE);

		if (StringUtils.isNotBlank(title))
			txtTitle.setText(title);
		if (StringUtils.isNotBlank(okString)) {
			btnPositive.setText(okString);
		} else
			btnPositive.setVisibility(View.GONE);

		if (StringUtils.isNotBlank(cancelString)) {
			btnNegtive.setText(cancelString);
		} else
			btnNegtive.setVisibility(View.GONE);

		btnNegtive.setOnClickListener(this);
		btnPositive.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	/**
	 * Blank titles are ignored. A non-blank title also makes the title view visible again.
	 */
	public void setTitle(String title) {
		if(StringUtils.isBlank(title)) return;
		txtTitle.setVisibility(View.VISIBLE);
		txtTitle.setText(title);
	}

	@Override
	public void setTitle(int resId) {
		// A resource id of zero or less is treated as no resource and ignored.
		if(resId <=0) return;
		txtTitle.setVisibility(View.VISIBLE);
		txtTitle.setText(resId);
	}
	public void setContent(String text){
		if(StringUtils.isBlank(text)) return;
		txtContent.setText(text);
	}
	/**
	 * The text is parsed as HTML markup through Html.fromHtml, so tags become styled text.
	 */
	public void setHtmlContent(String text){
		if(StringUtils.isBlank(text)) return;
		txtContent.setText(Html.fromHtml(text));
	}
	public void setContent(int resId){
		if(resId <=0) return;
		txtContent.setText(resId);
	}
	public void setNegtiveButtonText(String text){
		if(StringUtils.isBlank(text)) return;
		btnNegtive.setText(text);
	}
	public void setNegtiveButtonText(int resId){
		if(resId <=0) return;
		btnNegtive.setText(resId);
	}
	public void setPositiveButtonText(String text){
		if(StringUtils.isBlank(text)) return;
		btnPositive.setText(text);
	}
	public void setPositiveButtonText(int resId){
		if(resId <=0) return;
		btnPositive.setText(resId);
	}

	public void setOnDialogButtonClickListener(OnDialogClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener, if any, is told which button was pressed before the dialog closes, and the
	 * dialog closes even when no listener is set.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel: {
			if (listener != null) listener.onDialogClick(Dialog.BUTTON_NEGATIVE);
			dismiss();
			break;
		}
		case R.id.btn_ok: {
			if (listener != null) listener.onDialogClick(Dialog.BUTTON_POSITIVE);
			dismiss();
			break;
		}
		}
	}

	/**
	 * Receives Dialog.BUTTON_NEGATIVE or Dialog.BUTTON_POSITIVE from onClick.
	 */
	public interface OnDialogClickListener {
		void onDialogClick(int butttonType);
	}
}
