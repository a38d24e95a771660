package com.ld.android.efb.adapter;

import java.util.List;

/**
 * 说明：可展开折叠项接口<br>
 */
public interface IExpandable<T> {

    /**
     * Get current Level
     * 获取当前Level
     * @return Level
     */
    int getLevel();

    /**
     * 若该level包含子节点，则返回子节点的集合，否则返回空
     * @return 子节点集合
     */
    List<T> getSubItems();

    /**
     * 返回这个level是扩大状态还是收缩状态
     * @return 展开则true，否则false
     */
    boolean isExpanded();

    /**
     * Set current expand state
     * 设置当前展开
     * @param expanded expand:true,else false
     */
    void setExpanded(boolean expanded);
}
