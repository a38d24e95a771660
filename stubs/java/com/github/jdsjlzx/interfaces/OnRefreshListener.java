// Stand-in for LRecyclerView's OnRefreshListener (the real library can't be had here): told when the list is pulled down to refresh.
package com.github.jdsjlzx.interfaces;

public interface OnRefreshListener {
    void onRefresh();
}
