/*
 * Shows the signed-in user's profile, the app version and the download-cache size, and lets the
 * user clear that cache or log out. onCreate fills the profile from the JSON cached under
 * LOGIN_USERINFO plus the current user name. It then queues two UI-thread tasks. The first
 * measures the OkDownload folder and sets cacheCalFinish. The second posts the login request again
 * with the stored password to refresh that cached profile. Clearing and logging out each go
 * through the AlertDialog activity, and onActivityResult acts on the request code only when the
 * result is RESULT_OK.
 */
package com.ld.android.efb.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.ld.android.efb.EfbApp;
import com.ld.android.efb.ParamConst;
import com.ld.android.efb.R;
import com.ld.android.efb.http.EncryptService;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;
import com.ld.android.efb.util.AppUtil;
import com.ld.android.efb.util.DeleteFileUtil;
import com.ld.android.efb.util.DeviceInfo;
import com.ld.android.efb.util.FastJsonUtils;
import com.ld.android.efb.util.NetworkUtils;
import com.ld.android.efb.widget.DialogUtils;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MineActivity extends BaseActivity {

	private SharedStore appShareStore;
	private TextView cacheSizeTv;
	/**
	 * Formats the cache size in megabytes. onCreate caps it at two fraction digits, so 1,500,000
	 * bytes (1.4305 MB) shows as 1.43.
	 */
	NumberFormat numberFormat = NumberFormat.getNumberInstance();
	/**
	 * Byte total of the download folder. It is set by the measuring task and reset to 0 after a
	 * clear, and clearCache reads it together with cacheCalFinish.
	 */
	long cacheSize;
	boolean cacheCalFinish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);
		appShareStore = ShareStoreManager.getInstance(getApplicationContext()).getAppShareStore();
		cacheSizeTv = findViewById(R.id.cache_size_tv);
		
	
		// The profile key is LOGIN_USERINFO followed by the user name, falling back to
		// DEFAULT_APP_USER. An empty string is parsed when nothing is stored, and initUserInfo
		// ignores a null result.
		initUserInfo(FastJsonUtils.parseObject(appShareStore.getString(ParamConst.LOGIN_USERINFO + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), "")));
		numberFormat.setMaximumFractionDigits(2);
		
		// Posting waits until the view is attached, but the directory walk still runs on the UI
		// thread. A zero total gets its own 0KB label, while 5,767,168 bytes shows as 5.5MB.
		cacheSizeTv.post(new Runnable() {
			
			@Override
			public void run() {

				File downloadDir = new File(OkDownload.getInstance().getFolder());
				
				cacheSize = DeleteFileUtil.getFileLength(downloadDir);
				
				if (cacheSize == 0) {
					cacheSizeTv.setText("缓存：0KB");
				}else {
				
					cacheSizeTv.setText(String.format("缓存：%sMB", numberFormat.format(cacheSize / (1024 * 1024f))) );
				}
				
				cacheCalFinish = true;
		
			}
		});
		
		
		// Queued after the cache task, so the refresh request starts once the size has been shown;
		// a successful response redraws the profile fields.
		cacheSizeTv.post(new Runnable() {
			
			@Override
			public void run() {
				loadUserInfo();
			}
			
		});
		
		String curVersion = AppUtil.getAppVersionName(getApplicationContext(), getApplicationInfo().packageName);
		
		TextView versionNameTv = findViewById(R.id.version_tv);
		versionNameTv.setText("系统版本号：" + curVersion);
	}

	/**
	 * A missing or empty value leaves just the label prefix, so a partial profile still fills each
	 * of the six fields.
	 */
	private void initUserInfo(JSONObject userInfo) {
		if (userInfo != null) {
			
		

		((TextView) findViewById(R.id.name_tv)).setText("我的名字："+ (TextUtils.isEmpty(userInfo.getString("name")) ? "" : userInfo.getString("name")));
		((TextView) findViewById(R.id.mobile_tv)).setText("我的电话："+ (TextUtils.isEmpty(userInfo.getString("mobile")) ? "" : userInfo.getString("mobile")));
		((TextView) findViewById(R.id.email_tv)).setText("邮箱地址："+ (TextUtils.isEmpty(userInfo.getString("email")) ? "" : userInfo.getString("email")));
		((TextView) findViewById(R.id.comp_tv)).setText("公司名称："+ (TextUtils.isEmpty(userInfo.getString("company")) ? "" : userInfo.getString("company")));
		((TextView) findViewById(R.id.dept_tv)).setText("所属部门："+ (TextUtils.isEmpty(userInfo.getString("department")) ? "" : userInfo.getString("department")));
		((TextView) findViewById(R.id.position_tv)).setText("我的职位："+ (TextUtils.isEmpty(userInfo.getString("position")) ? "" : userInfo.getString("position")));
		}
	}
	
	/**
	 * Does nothing when offline, when the resolved user name is empty, or when the LOGIN_RECORD
	 * map of user name to password has no entry for that user. Otherwise it repeats the login
	 * request only to fetch a fresh profile.
	 */
	private void loadUserInfo() {
		
		if (!NetworkUtils.isNetworkAvailable(EfbApp.INSTANCE)) {
			return;
		}
		String appuser = appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER);

		if (TextUtils.isEmpty(appuser)) {// do nothing
			return;
		}

		String loginRecordsString = appShareStore.getString(ParamConst.LOGIN_RECORD, null);
		Map<String, String> loginRecords = FastJsonUtils.parseObject(loginRecordsString, new TypeReference<HashMap<String, String>>() {});
		
		if (loginRecords != null && (!TextUtils.isEmpty(loginRecords.get(appuser)))) {
		Map<String, String> params = new HashMap<>();
		params.put(ParamConst.HTTP_USERNAME, appuser);
		params.put(ParamConst.HTTP_PWD, loginRecords.get(appuser));
		params.put("app", "efb");
		params.put(ParamConst.HTTP_DEVICE, "Android");
		params.put(ParamConst.HTTP_VERSION_MARK, AppUtil.getAppVersionName(getApplicationContext(), getApplicationInfo().packageName));
		params.put(ParamConst.DEVICE_ID, DeviceInfo.creatDeviceId(EfbApp.INSTANCE));

		// 使用post 请求，请求实现
		EncryptService.getInstance().postData(ParamConst.LOGIN_URL, params, new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				JSONObject result = FastJsonUtils.parseObject(response.body());
				if (result == null) {
					toast("请求错误，请稍后再试");
					return;
				}

				// Only an R value of "1700" is used. The M object is cached under the same key
				// onCreate reads, so the next visit shows it even offline. Any other R, or an
				// error, leaves the old profile in place.
				if (TextUtils.equals("1700", result.getString("R"))) {
					JSONObject userInfo = result.getJSONObject("M");
	
					 appShareStore.putString(ParamConst.LOGIN_USERINFO + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), FastJsonUtils.toJSONString(userInfo));

					initUserInfo(userInfo);
				
				} 
				
			}
			
			@Override
			public void onError(Response<String> response) {
			}
		});
		}
	}
	
	public void doLogout(View view) {
		startActivityForResult(new Intent(this, AlertDialog.class)
				.putExtra("titleIsCancel", false)
				.putExtra("okVal", "退出登录")
				.putExtra("msg", "确认退出登录吗?")
				.putExtra("cancel", true), ParamConst.REQUEST_LOGOUT_CODE);
	}
	
	/**
	 * Ignored until measuring has finished and while the size is 0, which includes the time right
	 * after a clear.
	 */
	public void clearCache(View view) {
		
		if (!cacheCalFinish || cacheSize == 0) {
			return;
		}
		
		startActivityForResult(new Intent(this, AlertDialog.class)
				.putExtra("titleIsCancel", false)
				.putExtra("okVal", "确定")
				.putExtra("msg", "确认清除缓存吗?")
				.putExtra("cancel", true), ParamConst.REQUEST_CLEAR_CACHE_CODE);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		if (requestCode == ParamConst.REQUEST_LOGOUT_CODE) {
			logout();
		}
		
		if (requestCode == ParamConst.REQUEST_CLEAR_CACHE_CODE) {
			doClearCache();
		}
	}

	/**
	 * Store edits and the folder delete run on a worker thread while the loading dialog stays up.
	 * Only the dialog, toast and label updates go back to the UI thread.
	 */
	private void doClearCache() {
		
		final Dialog clearCacheDialog = DialogUtils.createLoadingDialog(this, "清理缓存...");
		clearCacheDialog.show();
		
		// 在后台线程中清理，加载框在此期间保持显示
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 将结果返回上个页面
				setResult(Activity.RESULT_OK);

				appShareStore.remove(ParamConst.DOWNLOAD_BOOK_ID);
				appShareStore.remove(ParamConst.SHOUCANG_LIST + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER));
				
				Map<String, String> loginRecords = FastJsonUtils.parseObject(appShareStore.getString(ParamConst.LOGIN_RECORD, null), new TypeReference<HashMap<String, String>>() {});

				// Favourites lists are removed for every user name in the login records, as well
				// as for the current user above.
				if (loginRecords != null && (!loginRecords.isEmpty())) {
					for(String userName : loginRecords.keySet()) {
						appShareStore.remove(ParamConst.SHOUCANG_LIST + userName);
					}
				}

				EfbApp.allDownloadedIds.clear();
				String downloadFolder = OkDownload.getInstance().getFolder();
				
				DeleteFileUtil.delete(downloadFolder);
			
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						clearCacheDialog.dismiss();
						toast("清除完成");
						// Resetting cacheSize makes clearCache return early until the screen is
						// opened again and measured.
						cacheSize = 0;
						cacheSizeTv.setText("缓存：0KB");
					}
				});
				
			}

		}).start();

	}
	
	/**
	 * Removing HTTP_USERNAME makes later reads fall back to DEFAULT_APP_USER, which SplashActivity
	 * treats as logged out. LOGIN_RECORD and the cached profiles are left in the store.
	 */
	private void logout() {
		
		appShareStore.remove(ParamConst.HTTP_USERNAME);
	
		if (EfbApp.allBookItems != null) {
			EfbApp.allBookItems.clear();
		}
		
		if (EfbApp.showBooks != null) {
			EfbApp.showBooks.clear();
		}
		
		if (EfbApp.allDownloadTask != null) {
			EfbApp.allDownloadTask.clear();
		}

		if (EfbApp.allDownloadedIds != null) {
			EfbApp.allDownloadedIds.clear();
		}
		
		if (EfbApp.airports != null) {
			EfbApp.airports.clear();
		}
		
		// 跳转登录页
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LoginActivity.class);

		// CLEAR_TASK combined with NEW_TASK drops the activities already in the task, so Back from
		// the login screen cannot return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
