package com.ld.android.efb.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 说明：多种布局的列表adapter，支持可展开折叠项<br>
 * Rows are kept in one flat list: an expanded IExpandable row is followed by its sub items.
 */
public abstract class BaseMultiAdapter<T extends MultiItemEntity> extends RecyclerView.Adapter<SuperViewHolder> {

    protected Context mContext;
    private LayoutInflater mInflater;
    private SparseIntArray layouts = new SparseIntArray();
    private List<T> mDataList = new ArrayList<>();

    public BaseMultiAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * 登记某类型的行所用的布局
     * @param type getItemType 的返回值
     * @param layoutResId 布局
     */
    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    public int getItemViewType(int position) {
        return mDataList.get(position).getItemType();
    }

    @Override
    public SuperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SuperViewHolder(mInflater.inflate(layouts.get(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(SuperViewHolder holder, int position) {
        onBindItemHolder(holder, position);
    }

    public abstract void onBindItemHolder(SuperViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public List<T> getDataList() {
        return mDataList;
    }

    /**
     * The rows are copied, so expanding and collapsing never change the caller's list.
     */
    public void setDataList(Collection<T> list) {
        mDataList.clear();
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * 展开：把子节点插入到该行之后，并标记为展开。
     * Every row is redrawn, because rows bind their click listeners with their position and all
     * later rows move down by the number of sub items. animate is not used: the change shows at
     * once (every caller passes false).
     */
    public void expand(int position, boolean animate) {
        T item = mDataList.get(position);
        if (!(item instanceof IExpandable)) {
            return;
        }
        IExpandable<T> expandable = (IExpandable<T>) item;
        if (expandable.isExpanded()) {
            return;
        }
        expandable.setExpanded(true);
        List<T> subItems = expandable.getSubItems();
        if (subItems != null) {
            mDataList.addAll(position + 1, subItems);
        }
        notifyDataSetChanged();
    }

    /**
     * 折叠：移除该行之后的子节点，并标记为折叠；所有行重新绑定位置
     */
    public void collapse(int position, boolean animate) {
        T item = mDataList.get(position);
        if (!(item instanceof IExpandable)) {
            return;
        }
        IExpandable<T> expandable = (IExpandable<T>) item;
        if (!expandable.isExpanded()) {
            return;
        }
        expandable.setExpanded(false);
        List<T> subItems = expandable.getSubItems();
        if (subItems != null) {
            mDataList.subList(position + 1, position + 1 + subItems.size()).clear();
        }
        notifyDataSetChanged();
    }
}
