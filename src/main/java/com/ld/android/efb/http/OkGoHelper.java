/*
 * Hands the application to OkGo's shared instance so the network library is set up.
 */
package com.ld.android.efb.http;

import android.app.Application;

import com.lzy.okgo.OkGo;

/**
 * 说明：初始化网络请求库 OkGo<br>
 */
public class OkGoHelper {

    public static void initOkGo(Application application) {
        OkGo.getInstance().init(application);
    }
}
