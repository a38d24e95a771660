/*
 * Wraps one private SharedPreferences file, chosen by name, with typed getters and setters. Each
 * setter opens its own editor and applies one change, so several puts are not written as one
 * batch.
 */
package com.ld.android.efb.sharedstore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 说明：按名称读写 SharedPreferences<br>
 */
public class SharedStore {

    private SharedPreferences sharedPreferences;

    public SharedStore(Context context, String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * defValue is returned only when the key is absent.
     */
    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    /**
     * Writes use apply(): the value is readable at once and reaches the disk in the background.
     */
    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }
}
