/*
 * Lets an item report its row type so adapters can pick a layout.
 */
package com.ld.android.efb.adapter;

/**
 * 说明：多种数据对象类型标识<br>
 */

public interface MultiItemEntity {

    int getItemType();
}
