/*
 * Lazily creates one shared instance that tells whether a runtime permission is granted to a given
 * context.
 */
package com.ld.android.efb.runnerpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 说明：运行时权限检查<br>
 */
public class PermissionsManager {

    private static PermissionsManager instance;

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public synchronized static PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * 是否已获得该权限
     */
    public boolean hasPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
