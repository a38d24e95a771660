/*
 * Package manager lookups: the app's version name, and whether a file on disk can be read as an
 * install package.
 */
package com.ld.android.efb.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ld.android.efb.ParamConst;
import com.ld.android.efb.logger.Logger;

import java.io.File;

/**
 * 说明：应用信息工具<br>
 */
public class AppUtil {

    /**
     * 版本名，读取失败返回空字符串
     */
    public static String getAppVersionName(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is written to the log only while logging is on, see Logger.
            Logger.e(ParamConst.APP_TAG, e.getMessage());
            return "";
        }
    }

    /**
     * 文件存在，且包管理器能把它读作安装包
     */
    public static boolean fileExsitAndIsOk(Context context, File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // getPackageArchiveInfo returns null when the file cannot be parsed as an APK, such as a
        // truncated or non-APK file.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        return info != null;
    }
}
