/*
 * Base for rows that can expand: it keeps the expanded flag and the sub items that an adapter
 * reads through IExpandable to insert or remove rows under this one.
 */
package com.ld.android.efb.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：可展开折叠项的基础实现，保存展开状态和子节点<br>
 */
public abstract class AbstractExpandableItem<T> implements IExpandable<T> {

    protected boolean mExpanded = false;
    protected List<T> mSubItems;

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public List<T> getSubItems() {
        return mSubItems;
    }

    public void setSubItems(List<T> list) {
        mSubItems = list;
    }

    public void addSubItem(T subItem) {
        // The list is created on the first add, so getSubItems returns null until a sub item is
        // added or a list is set.
        if (mSubItems == null) {
            mSubItems = new ArrayList<>();
        }
        mSubItems.add(subItem);
    }
}
