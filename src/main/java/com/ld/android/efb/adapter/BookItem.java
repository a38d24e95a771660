/*
 * Serializable book entry that appears as a child row in the download list, with its category,
 * download URL, cover, version and update time.
 */
package com.ld.android.efb.adapter;

import java.io.Serializable;

public class BookItem implements MultiItemEntity, Serializable {
    public int bookcategoryid;
    public String bookcategory;
    public int bookid;
    public String bookname;
    public String bookurl;
    public String bookcoverurl;
    public String term;
    public String lastupdatetime;
    public int bookversion;

    @Override
    public int getItemType() {
        return ExpandableDownloadAdapter.TYPE_ENTITY;
    }

    /**
     * Two entries are equal when their book ids match, so list lookups such as contains and
     * lastIndexOf also find other records of the same book.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BookItem)) return false;
        BookItem book = (BookItem) obj;
        return book.bookid == bookid;
    }
}
