/*
 * Sets up logging, crash capture, the HTTP helper and the map SDK when the process starts, then
 * restores the downloaded-book list from shared storage. App-wide state lives in static fields
 * that other classes read and write. checkUpdate starts doUpdate on a new thread, and doUpdate
 * requests the update endpoint. Results come back through mHandler, which onCreate binds to the
 * main thread with this class as its callback, so handleMessage shows toasts or passes version
 * data to UpdateManager on that thread. downloadAllImg prefetches airport icons into Glide's
 * cache, with one thread per distinct URL.
 */
package com.ld.android.efb;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.ld.android.efb.adapter.BookItem;
import com.ld.android.efb.http.EncryptService;
import com.ld.android.efb.http.OkGoHelper;
import com.ld.android.efb.logger.CrashHandler;
import com.ld.android.efb.logger.Logger;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.ui.BaseActivity;
import com.ld.android.efb.update.UpdateManager;
import com.ld.android.efb.util.AppUtil;
import com.ld.android.efb.util.FastJsonUtils;
import com.ld.android.efb.util.NetworkUtils;
import com.ld.android.efb.util.StringUtils;
import com.ld.android.efb.util.ToastUtil;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.ArrayList;

/**
 * As the Handler.Callback for mHandler, this object receives the messages that doUpdate and
 * handleUpdateToast post from worker threads.
 */
public class EfbApp extends Application implements Handler.Callback {

    public static boolean isBookRefresh;
    /**
     * Used as the host for the permission prompt and as a gate for toasts and the update dialog;
     * while it is null, those steps are skipped.
     */
    public static BaseActivity mActivity;
    /**
     * Null until onCreate runs; handleUpdateToast and the update callback return early while it is
     * null.
     */
    public static Handler mHandler;
    public static EfbApp INSTANCE;
    public static boolean isUpdateing;
    /**
     * When true, checkUpdate returns before any work. Nothing in this class sets it.
     */
    public static boolean ignoreUpdate;
    /**
     * Created on the first need-update message and reused for later ones.
     */
    private UpdateManager updateManager;

    public static ArrayList<BookItem> allBookItems;
    /**
     * Never null once onCreate has finished.
     */
    public static ArrayList<BookItem> allDownloadedIds;//已下载的资料
    public static ArrayList<BookItem> showBooks = new ArrayList<>();

    public static ArrayList<String> allDownloadTask = new ArrayList<>();
    /**
     * Each entry is read for its "iconurl" by downloadAllImg, which does nothing while this is
     * null or empty.
     */
    public static JSONArray airports;//所有机场列表
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        // Logging is switched on before the crash handler and the first log call, so both can
        // write output.
        Logger.setLogState(true, ParamConst.APP_TAG);
        CrashHandler.getInstance().init(INSTANCE,ParamConst.APP_TAG);
        Logger.i(ParamConst.APP_TAG, "EfbApp onCreate-----");
        OkGoHelper.initOkGo(INSTANCE);
        // Created here, on the main thread, so messages posted from update threads are handled on
        // it.
        mHandler = new Handler(this);
        SDKInitializer.initialize(this);
        //设置百度地图SDK使用的坐标类型
        SDKInitializer.setCoordType(CoordType.BD09LL);
        //读取已下载的资料
        String spDownloadedIds = ShareStoreManager.getInstance(INSTANCE).getAppShareStore().getString(ParamConst.DOWNLOAD_BOOK_ID, null);
        allDownloadedIds = FastJsonUtils.parseObject(spDownloadedIds,new TypeReference<ArrayList<BookItem>>(){});
        // If nothing is stored, or parsing gives null, an empty list takes its place.
        if (allDownloadedIds == null) {
            allDownloadedIds = new ArrayList<>();
        }
    }

    //检查是否有新版本
    public void checkUpdate(boolean fromAuto) {
        // With no network the method returns before touching isUpdateing.
        boolean isConnected = NetworkUtils.isNetworkAvailable(INSTANCE);
        if (!isConnected) {
            return;
        }
        // Only a manual check is refused while an update runs; an automatic check goes ahead
        // anyway.
        if (isUpdateing && !fromAuto) {
            ToastUtil.centerToast(INSTANCE, "正在更新，请稍后再试");
            return;
        }
        if (ignoreUpdate) {
            return;
        }
        // The flag is set before the permission check. onSuccess and onError clear it again, and so
        // do a stop to ask for the permission and a check that fails before its request goes out.
        isUpdateing = true;
        int permission = ActivityCompat.checkSelfPermission(INSTANCE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // If no activity is registered to host the prompt, the check continues without the
            // permission.
            if (mActivity != null) {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(mActivity, permissions, 1);
                isUpdateing = false;
                return;
            }
        }
        // The network setup runs off the calling thread. Because doUpdate is synchronized,
        // concurrent threads run its body, up to sending the request, one at a time.
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doUpdate(fromAuto);
            }
        });
        updateThread.start();
    }

    private synchronized void doUpdate(final boolean fromAuto) {
        Logger.d(ParamConst.APP_TAG, "fromAuto is " + fromAuto);
        String packageName = INSTANCE.getPackageName();
        String appVersionName = AppUtil.getAppVersionName(INSTANCE, packageName);

        try {
            // The version name must parse as a plain number. A name like "1.2.3" throws, and the
            // outer catch handles it by clearing the flag and showing the error toast for manual
            // checks only.
            final float versionNameFloat = Float.parseFloat(appVersionName);
            // The timestamp is written before the request, so it records the attempt even if the
            // request later fails.
            ShareStoreManager.getInstance(INSTANCE).getAppShareStore().putLong(ParamConst.LAST_CHECK_UPDATE_TIME,System.currentTimeMillis());
            EncryptService.getInstance().getData(ParamConst.UPDATE_URL, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    isUpdateing = false;
                    Logger.d(ParamConst.APP_TAG, "onSuccess is " + response.body());
                    JSONObject jsonObject = FastJsonUtils.parseObject(response.body());
                    if (jsonObject != null) {
                        JSONObject mObject = jsonObject.getJSONObject("M");
                        if (mObject == null) {
                            if (!fromAuto) {
                                handleUpdateToast("更新出错了，请稍后再试");
                            }
                            return;
                        }
                        // Both "M" and an "R" equal to "1600" are needed; anything else counts as
                        // an error, and the toast is shown for manual checks only.
                        String returnCode = jsonObject.getString("R");
                        if (!StringUtils.equals("1600", returnCode)) {
                            if (!fromAuto) {
                                handleUpdateToast("更新出错了，请稍后再试");
                            }
                            return;
                        }
                        try {
                            float newVal = mObject.getFloat("version");
                            // Example: installed "2.0" parses to 2.0 and the server sends version
                            // 2.1; since 2.0 < 2.1, execution moves on and posts the update
                            // message.
                            if (versionNameFloat >= newVal) {
                                if (!fromAuto) {
                                    handleUpdateToast("恭喜你，您已经是最新版本了");
                                }
                                return;
                            }
                            if (versionNameFloat >= newVal) {
                                return;
                            }
                            if (mHandler == null) {
                                return;
                            }
                            Message msg = new Message();
                            // The whole "M" object is posted, and handleMessage reads url,
                            // description and version from it.
                            msg.obj = mObject;
                            msg.what = ParamConst.MSG_WHAT_NEED_UPDATE;
                            mHandler.sendMessage(msg);
                        } catch (Exception e) {
                            Logger.e(ParamConst.APP_TAG, e.toString());
                            if (!fromAuto) {
                                handleUpdateToast("更新出错了，请稍后再试");
                            }
                        }
                    } else {
                        if (!fromAuto) {
                            handleUpdateToast("更新出错了，请稍后再试");
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    // The flag is cleared first, so a failed request never blocks later manual
                    // checks.
                    isUpdateing = false;
                    super.onError(response);
                    if (!fromAuto) {
                        handleUpdateToast("更新出错了，请稍后再试");
                    }
                    Logger.e(ParamConst.APP_TAG, "onError is  " + response.body());
                }
            });
        } catch (Exception e) {
            isUpdateing = false;
            Logger.e(ParamConst.APP_TAG, e.toString());
            if (!fromAuto) {
                handleUpdateToast("更新出错了，请稍后再试");
            }
        }
    }

    /**
     * Toasts from callbacks and worker threads go through mHandler, so handleMessage shows them on
     * the main thread. Nothing happens if the handler is not yet created.
     */
    private void handleUpdateToast(String msg) {
        if (mHandler == null) {
            return;
        }
        Message message = new Message();
        message.what = ParamConst.MSG_WHAT_UPDATE_TOAST;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return true;
        }
        switch (msg.what) {
            case ParamConst.MSG_WHAT_UPDATE_TOAST:
                if (msg.obj != null) {
                    // A toast appears only while an activity is registered and the text is not
                    // blank.
                    if (mActivity != null) {
                        String s = String.valueOf(msg.obj);
                        if (StringUtils.isBlank(s)) {
                            return true;
                        }
                        ToastUtil.centerToast(INSTANCE, s);
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            case ParamConst.MSG_WHAT_NEED_UPDATE:
                // The cast relies on doUpdate having posted the "M" JSONObject with this what
                // value.
                JSONObject jsonObject = (JSONObject) msg.obj;
                final String url = jsonObject.getString("url");
                final String description = jsonObject.getString("description");
                final String version = jsonObject.getString("version");
                // Without a registered activity the update data is dropped.
                if (mActivity != null) {
                    try {
                        if (updateManager == null) {
                            updateManager = new UpdateManager(INSTANCE);
                        }
                        // The version string is passed in two argument positions.
                        updateManager.checkUpdateInfo(INSTANCE, version, url, description, version, false,false,false);
                    } catch (Exception e) {
                        Logger.e(ParamConst.APP_TAG, e.toString());
                    }
                }
                break;
            default:
                // Returning false for other codes lets Handler's own handleMessage run, as the
                // Handler.Callback contract specifies.
                return false;
        }
        return true;
    }


    public void downloadAllImg() {//下载所有该下载的图片
        if(airports == null){
            return;
        }
        if(airports.isEmpty()){
            return;
        }
        ArrayList<String> allUrls = new ArrayList<>();
        int size = airports.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = airports.getJSONObject(i);
            String iconurl = jsonObject.getString("iconurl");
            // Duplicates are dropped, so, for example, three airports that share two icons start
            // two threads. A missing iconurl is kept once as null.
            if(!allUrls.contains(iconurl)){
                allUrls.add(iconurl);
            }
        }
        for (final String each: allUrls) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // downloadOnly at SIZE_ORIGINAL fetches the full file into Glide's disk cache.
                    // target.get() blocks, which is why each URL gets its own thread.
                    FutureTarget<File> target = Glide.with(INSTANCE).load(each).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    try {
                        File file = target.get();
                        if (file != null) {
                            Logger.i(ParamConst.APP_TAG, "target is " + file.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        // A failure is only logged and affects only its own URL.
                        Logger.e(ParamConst.APP_TAG, e.getMessage());
                    }
                }
            }).start();
        }
    }
}
