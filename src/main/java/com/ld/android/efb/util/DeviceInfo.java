/*
 * Gives a per-installation device id: a random UUID made on first use and kept in the app store,
 * so later calls return the same value.
 */
package com.ld.android.efb.util;

import android.content.Context;

import com.ld.android.efb.ParamConst;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;

import java.util.UUID;

/**
 * 说明：设备信息<br>
 */
public class DeviceInfo {

    /**
     * 设备标识：第一次调用时生成并保存在 ParamConst.DEVICE_ID 下，之后本次安装一直不变
     */
    public synchronized static String creatDeviceId(Context context) {
        // The method is synchronized so two first calls cannot store two different ids.
        SharedStore appShareStore = ShareStoreManager.getInstance(context).getAppShareStore();
        String deviceId = appShareStore.getString(ParamConst.DEVICE_ID, null);
        // A blank stored value is replaced as well as a missing one.
        if (StringUtils.isBlank(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            appShareStore.putString(ParamConst.DEVICE_ID, deviceId);
        }
        return deviceId;
    }
}
