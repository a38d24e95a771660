/*
 * Category header item holding expandable book children. It reports TYPE_LEVEL_ZERO as both level
 * and item type, and two headers are equal when their category names match, two null names
 * included.
 */
package com.ld.android.efb.adapter;

import android.text.TextUtils;

/**
 * 书籍大类标题
 */
public class SectionBookItem extends AbstractExpandableItem<BookItem> implements MultiItemEntity {

    public String bookcategory;

    public int bookcategoryid;


    @Override
    public int getLevel() {
        return ExpandableItemAdapter.TYPE_LEVEL_ZERO;
    }

    @Override
    public int getItemType() {
        return ExpandableItemAdapter.TYPE_LEVEL_ZERO;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SectionBookItem)) {
            return false;
        }
        SectionBookItem book = (SectionBookItem) obj;
        return TextUtils.equals(this.bookcategory, book.bookcategory);
    }

}
