/*
 * Hands out SharedStore instances built on one Context. The single manager is created lazily by
 * the first getInstance call and keeps that call's Context. The efbApp store is created once and
 * reused, while getShareStore builds a new store on each call.
 */
package com.ld.android.efb.sharedstore;

import android.content.Context;

public class ShareStoreManager {

    private static ShareStoreManager mShareStoreManager;
    private SharedStore mSharedStore;
    private Context mContext;

    private ShareStoreManager( Context context) {
        mContext = context;
    }

    public static ShareStoreManager getInstance(Context context) {
        if (mShareStoreManager == null) {
            mShareStoreManager = new ShareStoreManager(context);
        }
        return mShareStoreManager;
    }

    public SharedStore getAppShareStore() {
        if (mSharedStore == null) {
            mSharedStore = new SharedStore(mContext, "efbApp");
        }
        return mSharedStore;
    }

    public SharedStore getShareStore(String appkey) {
        return new SharedStore(mContext, appkey);
    }

}
