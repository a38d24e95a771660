/*
 * Decides at launch whether to open the login screen or the main screen. Login is skipped only for
 * a stored user name other than DEFAULT_APP_USER that also has a cached profile. When offline, the
 * cached data is loaded as it is. When online, the stored password from LOGIN_RECORD is posted
 * again. A rejected login wipes that user's stored data and raises the AlertDialog, whose result
 * onActivityResult turns into the login screen or finish().
 */
package com.ld.android.efb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.ld.android.efb.EfbApp;
import com.ld.android.efb.ParamConst;
import com.ld.android.efb.R;
import com.ld.android.efb.http.EncryptService;
import com.ld.android.efb.logger.Logger;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;
import com.ld.android.efb.util.AppUtil;
import com.ld.android.efb.util.DeviceInfo;
import com.ld.android.efb.util.FastJsonUtils;
import com.ld.android.efb.util.NetworkUtils;
import com.ld.android.efb.util.StringUtils;
import com.ld.android.efb.widget.LoadingDialogCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends BaseActivity {

	private SharedStore appShareStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		appShareStore = ShareStoreManager.getInstance(getApplicationContext()).getAppShareStore();
		
		final String appuser = appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER);
		// The default name means no one is logged in, which is the state MineActivity's logout
		// leaves behind by removing HTTP_USERNAME.
		if (StringUtils.equals(ParamConst.DEFAULT_APP_USER, appuser) || StringUtils.isBlank(appShareStore.getString(ParamConst.LOGIN_USERINFO + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), ""))) {
			goLogin();
			return;
		}

		checkLogin(appuser);
	}

	// 1、如果没网络，直接加载本地资源
	// 2、如果有，后台验证账号，如果账号不合法，则提示重新登录
	// 3、如果账号合法，则加载资源
	private void checkLogin(String userName) {
		if (!NetworkUtils.isNetworkAvailable(EfbApp.INSTANCE)) {
			loadResource(userName);
			return;
		}
		tryLogin();
	}

	private void tryLogin() {
		String loginUserName = appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER);
		// 取出保存的登录记录
		Map<String, String> loginRecords = FastJsonUtils.parseObject(appShareStore.getString(ParamConst.LOGIN_RECORD, null), new TypeReference<HashMap<String, String>>() {});
		// LOGIN_RECORD holds a JSON map from user name to password, and that password is sent to
		// the server again here.
		String pwd = loginRecords.get(loginUserName);

		Map<String, String> params = new HashMap<>();
		params.put(ParamConst.HTTP_USERNAME, loginUserName);
		params.put(ParamConst.HTTP_PWD, pwd);
		params.put("app", "efb");
		params.put(ParamConst.HTTP_DEVICE, "Android");
		params.put(ParamConst.HTTP_VERSION_MARK, AppUtil.getAppVersionName(getApplicationContext(), getApplicationInfo().packageName));
		params.put(ParamConst.DEVICE_ID, DeviceInfo.creatDeviceId(EfbApp.INSTANCE));

		// 使用post 请求，请求实现
		EncryptService.getInstance().postData(ParamConst.LOGIN_URL, params, new LoadingDialogCallback(this, ParamConst.LOADING_TXT) {

			@Override
			public void onSuccess(Response<String> response) {
				Logger.i(ParamConst.APP_TAG,"login res is " + response.body());
				
				JSONObject result = FastJsonUtils.parseObject(response.body());

				// Only an R value of "1700" counts as valid. An unparsable body or any other code
				// takes the cleanup branch.
				if (result != null && TextUtils.equals("1700", result.getString("R"))) {
					loadResource(loginUserName);
				} else {
					// 清理数据
					appShareStore.remove(ParamConst.LOGIN_USERINFO + loginUserName);
					appShareStore.remove(ParamConst.HTTP_USERNAME);
					// The user is also dropped from the password map, which is written back, so
					// the next launch finds neither a password nor a profile and goes to login.
					loginRecords.remove(loginUserName);
					
					appShareStore.putString(ParamConst.LOGIN_RECORD, FastJsonUtils.format(loginRecords));
					
					startActivityForResult(new Intent(SplashActivity.this, AlertDialog.class)
					.putExtra("titleIsCancel", false)
					.putExtra("okVal", "前往登录")
					.putExtra("msg", "EFB账户密码已重置，\n旧设备授权均已失效，\n请重新登录获得授权。")
					.putExtra("cancel", true), ParamConst.REQUEST_LOGOUT_CODE);
				}
			}
			
			@Override
			public void onError(Response<String> response) {
				goLogin();
			}
		});

	}

	private void goLogin() {
	
		// 800ms后跳转到登录页	
		findViewById(R.id.logo_iv).postDelayed(new Runnable() {

			@Override
			public void run() {

				open(LoginActivity.class, true);
				
			}
		}, 800);
	}

	/**
	 * After 200 ms, parses the current user's stored airport JSON on the UI thread into
	 * EfbApp.airports, logs the elapsed milliseconds, then opens MainActivity.
	 */
	private void loadResource(String userName) {

		findViewById(R.id.logo_iv).postDelayed(new Runnable() {
		
			@Override
			public void run() {
				long time = System.currentTimeMillis();
				EfbApp.airports = FastJsonUtils.parseArray(appShareStore.getString(ParamConst.ALL_AIRPORTS + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), null));
				Logger.i(ParamConst.APP_TAG,"parse airport time is " + (System.currentTimeMillis() - time));
				open(MainActivity.class, true);
				
				
			}
		}, 200);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == ParamConst.REQUEST_PRIVACY_CODE) {
		
			if (resultCode == Activity.RESULT_OK) {
				// The privacy answer is stored as a boolean keyed by the user name itself, or by
				// an empty key when no name is stored.
				appShareStore.putBoolean(appShareStore.getString(ParamConst.HTTP_USERNAME, ""), true);
				
				// 跳转首页
				open(MainActivity.class, true);
				
			} else {// 退出应用
				finish();
			}
			
		} else if (requestCode == ParamConst.REQUEST_LOGOUT_CODE) {
			
			// RESULT_OK from the re-login alert leads to the login screen; any other result closes
			// this screen.
			if (resultCode == Activity.RESULT_OK) {
				goLogin();
			} else {// 退出应用
				finish();
			}
		}
	}
}
