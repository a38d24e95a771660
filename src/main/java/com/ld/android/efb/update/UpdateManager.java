/*
 * Offers an app update, downloads the package on a background thread and then hands it to the
 * system installer. checkUpdateInfo is the entry point: the silent automatic path downloads
 * straight away on Wi-Fi with no dialogs and no install, and otherwise a notice dialog leads to a
 * download dialog that starts the download. The worker thread reports to the UI through mHandler
 * messages and shares the progress and interceptFlag fields. The file name depends on version, so
 * checkUpdateInfo must run before getSaveFile or installApk. Before launching the installer,
 * stored favourites, download records and the download folder are cleared.
 */
package com.ld.android.efb.update;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;

import com.alibaba.fastjson.TypeReference;
import com.ld.android.efb.EfbApp;
import com.ld.android.efb.ParamConst;
import com.ld.android.efb.logger.Logger;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;
import com.ld.android.efb.util.AppUtil;
import com.ld.android.efb.util.DeleteFileUtil;
import com.ld.android.efb.util.FastJsonUtils;
import com.ld.android.efb.util.NetworkUtils;
import com.ld.android.efb.util.StringUtils;
import com.ld.android.efb.util.ToastUtil;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpdateManager {

    /**
     * These static defaults are shared by all instances, and the constructor recomputes both
     * paths.
     */
    private static String savePath = String.format("/%s/%s/", Environment.getExternalStorageDirectory(), "efbApp");
    private static String saveFileNameTemp = String.format("%s%s", savePath, String.format("%s_android.apk.temp", "efbApp"));
    /**
     * Set by checkUpdateInfo and used to name the finished package file.
     */
    private String version;
    private String apkUrl;

    private CustomDialog noticeDialog;
    private CustomDialog downloadDialog;

    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_ERR = 3;

    /**
     * Download percentage, written by the worker thread and read by the handler.
     */
    private int progress = 0;
    private Thread downLoadThread;
    /**
     * Set by the cancel button. The worker checks it after each chunk and stops looping once it is
     * true.
     */
    private boolean interceptFlag = false;
    private ProgressBar mProgress;
    private boolean isSlient,isFromAuto;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so the
     * dialog and install work here runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    if (mProgress != null)
                        mProgress.setProgress(progress);
                    break;
                // Both dialogs are closed before the installer is launched.
                case DOWN_OVER:
                    if (noticeDialog != null) noticeDialog.dismiss();
                    if (downloadDialog != null) downloadDialog.dismiss();
                    installApk();
                    break;
                // The error toast appears only while the download dialog is on screen, so on the
                // silent path a failure is only logged.
                case DOWN_ERR:
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        ToastUtil.centerToast(EfbApp.INSTANCE, "下载文件错误");
                        downloadDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Streams the package to the temp file in 1000-byte chunks and renames it to the versioned
     * name when the stream ends.
     */
    private Runnable mdownApkRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                Logger.e(ParamConst.APP_TAG,"slient is"+isSlient);

                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.connect();
                // Content length from the response header is the denominator of the progress
                // percentage.
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdir();
                }
                File apkFile = new File(saveFileNameTemp);
                apkFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(apkFile);
                Logger.e(ParamConst.APP_TAG,"saveFileNameTemp is"+saveFileNameTemp);
                int count = 0;
                byte buf[] = new byte[1000];
                do {
                    int numread = is.read(buf);

                    count += numread;
                    // For example, 500000 bytes read of 2000000 gives 0.25 × 100 = 25.
                    progress = (int) (((float) count / length) * 100);
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // A read of zero or less marks the end of the stream. The temp file becomes
                    // the versioned file named by getSaveFile.
                    if (numread <= 0) {
                        File saveFile=getSaveFile();
                        apkFile.renameTo(saveFile);
                        Logger.e(ParamConst.APP_TAG,"saveFileName is"+saveFile.getAbsolutePath());
                        // The silent automatic path skips DOWN_OVER, so the file is kept but no
                        // install starts.
                        if(!(isSlient&&isFromAuto)){
                            mHandler.sendEmptyMessage(DOWN_OVER);
                        }
                        break;
                    }
                    fos.write(buf, 0, numread);
                    fos.flush();
                } while (!interceptFlag);
                fos.close();
                is.close();
            } catch (Exception e) {
                Logger.i(ParamConst.APP_TAG, e.getMessage());
                mHandler.sendEmptyMessage(DOWN_ERR);
            }
        }
    };

    /**
     * Builds the folder path with File and the platform separator, then derives the temp file name
     * from it.
     */
    public UpdateManager(Context context) {
        File savePathFile=new File(Environment.getExternalStorageDirectory(),"efbApp");
        savePath=savePathFile.getAbsolutePath() + File.separator;
        Logger.e(ParamConst.APP_TAG,"savePathFile is----"+savePathFile.getAbsolutePath());
        saveFileNameTemp = String.format("%s%s", savePath, String.format("%s_android.apk.temp", "efbApp"));
    }

    /**
     * Returns false for a blank URL and for every silent automatic call, whether or not a download
     * started. Returns true when the notice dialog path is taken. For example, isFromAuto true
     * with isSlient false still shows the dialog.
     */
    public boolean checkUpdateInfo(Context context, String versionName, String apkurl, String content,
                                   String title,boolean isMust,boolean isSlient,boolean isFromAuto) {
        if (StringUtils.isBlank(apkurl)) {
            ToastUtil.centerToast(EfbApp.INSTANCE, "下载路径错误");
            return false;
        }
        this.version = versionName;
        this.apkUrl = apkurl;
        this.isSlient=isSlient;
        this.isFromAuto=isFromAuto;
        // Silent automatic downloads proceed only when a network is available and it is Wi-Fi.
        if (isFromAuto&&isSlient) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return false;
            }
            if (!NetworkUtils.isWifi(context)) {
                return false;
            }
            downloadApk();
            return false;
        } else {
            // A usable file already present for this version is marked with deleteOnExit before
            // the prompt is shown.
            File file=getSaveFile();
            if(AppUtil.fileExsitAndIsOk(context,file)){
                file.deleteOnExit();
            }
            showNoticeDialog(content, title,isMust);
        }
        return true;
    }

    /**
     * Declining sets EfbApp.ignoreUpdate and, for a mandatory update, ends the process. Accepting
     * opens the download dialog.
     */
    private void showNoticeDialog(String content, String title,boolean isMust) {
        if (EfbApp.mActivity == null) return;
        noticeDialog = new CustomDialog(EfbApp.mActivity, "软件版本更新", "有最新版本 " + title + " 可供下载，是否现在就下载?\n\n" + content, "下载", "以后再说");
        noticeDialog.setCancelable(false);
        noticeDialog.setOnDialogButtonClickListener(new CustomDialog.OnDialogClickListener() {
            @Override
            public void onDialogClick(int butttonType) {
                if (butttonType == Dialog.BUTTON_NEGATIVE) {
                    noticeDialog.dismiss();
                    EfbApp.ignoreUpdate=true;
                    if (isMust){
                        System.exit(0);
                    }
                } else if (butttonType == Dialog.BUTTON_POSITIVE) {
                    noticeDialog.dismiss();
                    showDownloadDialog(isMust);
                }
            }
        });
        // The dialog is not shown over a finishing activity.
        if (!EfbApp.mActivity.isFinishing())
            noticeDialog.show();
    }

    /**
     * okString is null here, so only the cancel button is visible. Cancelling sets interceptFlag
     * so the worker stops after its current chunk, and a mandatory update then ends the process.
     */
    private void showDownloadDialog(final boolean isMust) {
        if (EfbApp.mActivity == null) return;
        downloadDialog = new CustomDialog(EfbApp.mActivity, "软件版本更新中...", null, null, "取消");
        downloadDialog.setCancelable(false);
        downloadDialog.showProgress(true);
        mProgress = downloadDialog.getProgressBar();
        downloadDialog.setOnDialogButtonClickListener(new CustomDialog.OnDialogClickListener() {

            @Override
            public void onDialogClick(int butttonType) {
                if (butttonType == Dialog.BUTTON_NEGATIVE) {
                    downloadDialog.dismiss();
                    interceptFlag = true;
                    if (isMust){
                        System.exit(0);
                    }

                } else if (butttonType == Dialog.BUTTON_POSITIVE) {
                    downloadDialog.dismiss();
                    if (isMust){
                        System.exit(0);
                    }
                }
            }
        });
        if (!EfbApp.mActivity.isFinishing())
            downloadDialog.show();
        // The download starts even when the dialog was not shown because the activity is
        // finishing.
        downloadApk();
    }
    /**
     * Path is savePath + "updateEfb_" + version + ".apk"; version "2.1" gives updateEfb_2.1.apk in
     * the save folder.
     */
    public File getSaveFile(){
        StringBuilder sb=new StringBuilder();
        sb.append(savePath).append("updateEfb_").append(version).append(".apk");
        return new File(sb.toString());
    }
    /**
     * Each call starts a new thread running the same shared runnable and fields.
     */
    private void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * Returns without doing anything when the versioned file is absent.
     */
    private void installApk() {
        File fileName=getSaveFile();
        if (!fileName.exists()) return;

        SharedStore appShareStore = ShareStoreManager.getInstance(EfbApp.INSTANCE.getApplicationContext())
                .getAppShareStore();
        appShareStore.remove(ParamConst.DOWNLOAD_BOOK_ID);
        // The current user, or the default user when none is stored, selects which favourites key
        // is removed first.
        String userId = appShareStore.getString(ParamConst.HTTP_USERNAME,ParamConst.DEFAULT_APP_USER);
        appShareStore.remove(ParamConst.SHOUCANG_LIST + userId);
        //所有账号收藏列表
        Map<String, String> records = FastJsonUtils.parseObject(
                appShareStore.getString(ParamConst.LOGIN_RECORD, null),new TypeReference<HashMap<String, String>>() {});
        // Removes the favourites key for every user recorded in LOGIN_RECORD; a missing or empty
        // record skips this.
        if (records != null && !records.isEmpty()) {
            Iterator<String> iterator = records.keySet().iterator();
            while (iterator.hasNext()) {
                userId = iterator.next();
                String key = ParamConst.SHOUCANG_LIST + userId;
                appShareStore.remove(key);
            }
        }
        //清空已下载
        EfbApp.allDownloadedIds.clear();
        //清空文件夹
        String folder = OkDownload.getInstance().getFolder();
        DeleteFileUtil.delete(folder);

        Logger.e(ParamConst.APP_TAG,"installApk saveFileName is"+fileName.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android 7.0 file URIs cannot be passed to other apps, so a FileProvider content URI
        // is used. Its authority must match a provider declared for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
            //对与文件提供者的Uri需要在供应者处设置
            Uri apkUri = FileProvider.getUriForFile(EfbApp.INSTANCE,
                    EfbApp.INSTANCE.getPackageName()+".fileProvider",
                    fileName);

            //Granting Temporary Permissions to a URI
            EfbApp.INSTANCE.grantUriPermission(EfbApp.INSTANCE.getPackageName(), apkUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(fileName), "application/vnd.android.package-archive");
        }
        // FLAG_ACTIVITY_NEW_TASK is set in both branches because the activity is started from the
        // application context.
        EfbApp.INSTANCE.startActivity(intent);

    }

}
