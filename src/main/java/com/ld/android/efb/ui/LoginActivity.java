/*
 * Login screen: the login button opens RegDialog for a result, and when that dialog ends with
 * RESULT_OK its name and pwd extras are posted to the login URL while a loading dialog stays up.
 * On a success answer the account, the password record and the user info are stored in the app
 * store, the airports cached for that account are loaded into EfbApp, and MainActivity replaces
 * this screen; any other answer or a failed request shows a toast.
 */
package com.ld.android.efb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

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
import com.ld.android.efb.widget.LoadingDialogCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明：登录界面。登录按钮打开 RegDialog 输入账号密码，登录成功后进入首页<br>
 */
public class LoginActivity extends BaseActivity {

    private SharedStore appShareStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        appShareStore = ShareStoreManager.getInstance(getApplicationContext()).getAppShareStore();
    }

    /**
     * 登录按钮
     */
    public void login(View view) {
        // The request code lets onActivityResult pick out this dialog's answer from other results.
        open(RegDialog.class, ParamConst.REQUEST_REG_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the dialog being left with back, sends nothing.
        if (requestCode == ParamConst.REQUEST_REG_CODE && resultCode == Activity.RESULT_OK) {
            doLogin(data.getStringExtra("name"), data.getStringExtra("pwd"));
        }
    }

    /**
     * Sends the same parameters as SplashActivity.tryLogin. On "1700" it saves what the other
     * screens read back: appuser, the password in loginRecords and the user info under
     * "loginUserInfo" + user.
     */
    private void doLogin(final String userName, final String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put(ParamConst.HTTP_USERNAME, userName);
        params.put(ParamConst.HTTP_PWD, pwd);
        params.put("app", "efb");
        params.put(ParamConst.HTTP_DEVICE, "Android");
        // The version name is empty when the package lookup fails, see AppUtil.
        params.put(ParamConst.HTTP_VERSION_MARK, AppUtil.getAppVersionName(getApplicationContext(), getApplicationInfo().packageName));
        // The same id goes out on every login of this installation, because creatDeviceId stores
        // it on first use.
        params.put(ParamConst.DEVICE_ID, DeviceInfo.creatDeviceId(EfbApp.INSTANCE));

        EncryptService.getInstance().postData(ParamConst.LOGIN_URL, params, new LoadingDialogCallback(this, ParamConst.LOGIN_TXT) {

            @Override
            public void onSuccess(Response<String> response) {
                Logger.i(ParamConst.APP_TAG, "login res is " + response.body());
                JSONObject result = FastJsonUtils.parseObject(response.body());
                // null means the body was blank or not valid JSON.
                if (result == null) {
                    toast("登录失败，请稍后再试");
                    return;
                }
                // Only "1700" in R counts as success; for any other code the M field is shown as
                // the toast.
                if (!TextUtils.equals("1700", result.getString("R"))) {
                    toast(result.getString("M"));
                    return;
                }
                // Saved before the airport lookup below, which reads this key back; apply makes it
                // readable at once.
                appShareStore.putString(ParamConst.HTTP_USERNAME, userName);
                // 保存登录记录：账号 -> 密码
                Map<String, String> loginRecords = FastJsonUtils.parseObject(appShareStore.getString(ParamConst.LOGIN_RECORD, null), new TypeReference<HashMap<String, String>>() {});
                // With no earlier record, or one that could not be parsed, a new map is started;
                // an existing entry for this account is overwritten with the new password.
                if (loginRecords == null) {
                    loginRecords = new HashMap<>();
                }
                loginRecords.put(userName, pwd);
                appShareStore.putString(ParamConst.LOGIN_RECORD, FastJsonUtils.format(loginRecords));
                // On success M holds the user info object, stored under a key per account.
                appShareStore.putString(ParamConst.LOGIN_USERINFO + userName, FastJsonUtils.toJSONString(result.getJSONObject("M")));

                // 与启动页一样，先读出该账号缓存的机场再进入首页
                EfbApp.airports = FastJsonUtils.parseArray(appShareStore.getString(ParamConst.ALL_AIRPORTS + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), null));
                // true finishes the login screen, so back from the main screen does not return
                // here.
                open(MainActivity.class, true);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                toast("登录失败，请检查网络后重试");
            }
        });
    }
}
