/*
 * Binds a two-level list of book categories and books, sending each row by its item type to a
 * header binder or a book binder. Header taps expand or collapse a category and save the open
 * categories as JSON in the app store, while the search text highlights the match in header
 * titles. Book taps open the detail screen when the file for the book's URL is on disk. Otherwise
 * they start an OkDownload task whose listener shows progress, records the book as downloaded and
 * opens it.
 */
package com.ld.android.efb.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.ld.android.efb.EfbApp;
import com.ld.android.efb.ParamConst;
import com.ld.android.efb.R;
import com.ld.android.efb.logger.Logger;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;
import com.ld.android.efb.ui.BookDetailActivity;
import com.ld.android.efb.util.FastJsonUtils;
import com.ld.android.efb.util.NetworkUtils;
import com.ld.android.efb.util.ToastUtil;
import com.ld.android.efb.util.UrlUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 说明：部件展开折叠adapter部件展开折叠adapter<br>
 */
public class ExpandableItemAdapter extends BaseMultiAdapter<MultiItemEntity> {

    private static final String TAG = "ExpandableItemAdapter";

    /**
     * Item type and level for category headers; SectionBookItem returns it from both getItemType
     * and getLevel, and onBindItemHolder uses it to pick bindBookSectionItem.
     */
    public static final int TYPE_LEVEL_ZERO = 0;

    /**
     * Item type for book rows; items of this type are cast to BookItem when bound.
     */
    public static final int TYPE_ENTITY = 1;

    private SharedStore appShareStore;
    /**
     * Categories the user has expanded, kept in step with the JSON string stored under
     * EXPAND_CATEGORY on each header tap; it holds no duplicates because every add and remove
     * checks contains first.
     */
    private List<String> expandCategorys;
    /**
     * Only its null, empty or single-element state is read here, to decide whether headers get an
     * arrow and a tap handler.
     */
    private List<String> allSection;

    private NumberFormat numberFormat;
    /**
     * Search text to highlight in header titles; null or empty means plain titles.
     */
    private String searchVal;


    public ExpandableItemAdapter(Context context) {
        super(context);
        addItemType(TYPE_LEVEL_ZERO, R.layout.adapter_section_item);
        addItemType(TYPE_ENTITY, R.layout.adapter_content_item);
        // Shows the download fraction as a percentage with at least two decimals, e.g. 0.4567
        // shows as 45.67%.
        numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMinimumFractionDigits(2);
        appShareStore = ShareStoreManager.getInstance(mContext.getApplicationContext()).getAppShareStore();
        // The saved list is read once per adapter; when parsing yields null an empty list is used,
        // so later contains, add and remove calls need no null check.
        String category = appShareStore.getString(ParamConst.EXPAND_CATEGORY, "");
        expandCategorys = FastJsonUtils.parseObject(category, new TypeReference<ArrayList<String>>(){});
        if (expandCategorys == null) {
            expandCategorys = new ArrayList<>();
        }
    }

    /**
     * Takes the list by reference; headers already on screen keep their arrow and handler until
     * they are bound again.
     */
    public void setSection(List<String> allSection) {
        this.allSection = allSection;
    }

    @Override
    public void onBindItemHolder(final SuperViewHolder holder, final int position) {
        // 1.获取点击的书籍
        final MultiItemEntity bookItem = getDataList().get(position);
        // Types other than the two constants are left unbound; the casts rely on TYPE_LEVEL_ZERO
        // items being SectionBookItem and TYPE_ENTITY items being BookItem.
        switch (bookItem.getItemType()) {
            case TYPE_LEVEL_ZERO:
                bindBookSectionItem(holder, position, (SectionBookItem) bookItem);
                break;
            case TYPE_ENTITY:
                bindBookEntityItem(holder, position, (BookItem) bookItem);
                break;
        }

    }

    /**
     * 绑定大类标题
     * @param holder 包装器对象
     * @param position 标题所在数据集合的位置
     * @param item 大类标题
     */
    private void bindBookSectionItem(final SuperViewHolder holder, final int position, final SectionBookItem item) {
        TextView titleTv = holder.getView(R.id.section_tit_tv);
        final ImageView expandIv = holder.getView(R.id.expand_iv);
        if (TextUtils.isEmpty(searchVal)) {
            titleTv.setText(item.bookcategory);
        } else {
            // Matching ignores case, but the highlighted part is cut from the original title: for
            // title "Charts" and search "AR" the index is 2, and "ar" is wrapped in the yellow
            // font tag between "Ch" and "ts".
            int startIndex = item.bookcategory.toLowerCase().indexOf(searchVal.toLowerCase());
            String val = item.bookcategory.substring(startIndex, startIndex + searchVal.length());
            titleTv.setText(Html.fromHtml(item.bookcategory.substring(0, startIndex)+ "<font color='#ffff00'>" + val + "</font>" + item.bookcategory.substring(startIndex + val.length())));
        }
        // Headers get an arrow and a tap handler only when more than one section exists; with one
        // or none the arrow is cleared and the listener set to null, because a recycled holder may
        // still carry a handler from an earlier header.
        if (allSection != null && !allSection.isEmpty()) {
            if (allSection != null && allSection.size() == 1) {
                expandIv.setImageResource(0);
                holder.itemView.setOnClickListener(null);
                return;
            }
            // down_arrow marks an expanded header and up_arrow a collapsed one.
            expandIv.setImageResource(item.isExpanded() ? R.drawable.down_arrow : R.drawable.up_arrow);
        } else {
            // 如果没有大类目录，不显示右侧箭头且标题不可点击
            expandIv.setImageResource(0);
            holder.itemView.setOnClickListener(null);
            return;
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap acts on the item's current state: an expanded header is dropped from the
                // saved list and collapsed, a collapsed one is added and expanded, and the store
                // is rewritten only when the list actually changed.
                if (item.isExpanded()) {
                    if (expandCategorys.contains(item.bookcategory)) {
                        expandCategorys.remove(item.bookcategory);
                        appShareStore.putString(ParamConst.EXPAND_CATEGORY, FastJsonUtils.toJSONString(expandCategorys));
                    }
                    collapse(position, false);
                } else {
                    if (!expandCategorys.contains(item.bookcategory)) {
                        expandCategorys.add(item.bookcategory);
                        appShareStore.putString(ParamConst.EXPAND_CATEGORY, FastJsonUtils.toJSONString(expandCategorys));
                    }
                    expand(position, false);
                }
            }
        });
    }

    /**
     * 绑定每项最终书籍对象
     * @param holder 包装器对象
     * @param position 每项书籍所在数据集合的位置
     * @param bookItem 每项书籍
     */
    private void bindBookEntityItem(final SuperViewHolder holder, final int position, final BookItem bookItem) {
        TextView contentTv = holder.getView(R.id.content_tv);
        TextView progressTv = holder.getView(R.id.progress_tv);
        TextView newTv = holder.getView(R.id.new_tv);
        ImageView statusIv = holder.getView(R.id.status_iv);
        // The status icon, newTv and its listener are reset first because holders are reused and
        // may still show state from another book.
        statusIv.setVisibility(View.GONE);
        // 1.设置书名称
        contentTv.setText(bookItem.bookname.replace("\\n", "\n"));
        newTv.setVisibility(View.GONE);
        String fileName = UrlUtil.getUrlFileName(bookItem.bookurl);
        // 如果该内容已经下载过直接显示
        final File pdfFile = new File(OkDownload.getInstance().getFolder(), fileName);
        newTv.setOnClickListener(null);
        holder.itemView.setTag(bookItem);
        // 2.当书籍已下载完成，且未检测到其他任务正在下载，点击该项进入详情；当书籍未下载完成，重新下载
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // File existence is checked again at tap time, so a download that finished after
                // binding opens directly.
                if (pdfFile == null || !pdfFile.exists()) {
                    // 2.1 当前网络不可用
                    if (!NetworkUtils.isNetworkAvailable(EfbApp.INSTANCE)) {
                        ToastUtil.centerToast(EfbApp.INSTANCE, R.string.no_net_download);
                        return;
                    }
                    GetRequest<File> request;
                    DownloadTask downloadTask;
                    request = OkGo.<File>get(bookItem.bookurl);
                    // The task is keyed by the book URL, the same tag the listener passes to its
                    // super constructor and that getTask looks up below; save() records the task
                    // with OkDownload before start().
                    downloadTask = OkDownload.request(bookItem.bookurl, request);
                    downloadTask.save().register(new ListDownloadListener(bookItem, holder)).start();
                } else {
                    // A task still registered under this URL means neither onFinish nor onError
                    // has removed it yet, so the file on disk is treated as unfinished and the
                    // detail screen is not opened.
                    if (OkDownload.getInstance().getTask(bookItem.bookurl) != null) {
                        ToastUtil.centerToast(EfbApp.INSTANCE, "任务正在下载");
                        return;
                    }
                    // 1.文件存在打开详情页面
                    Intent intent = new Intent();
                    intent.setClass(mContext, BookDetailActivity.class);
                    intent.putExtra(ParamConst.OPEN_BOOK_DETAIL, bookItem);
                    mContext.startActivity(intent);
                }
            }
        });
        // The selected state marks a row whose file is on disk at bind time.
        if (pdfFile.exists()) {
            contentTv.setSelected(true);
        } else {
            contentTv.setSelected(false);
            // When the current URL has no file but the downloaded list holds an equal book, the
            // last match is taken, because onFinish appends and so it is the newest recorded
            // download. If that entry's URL still has a file, the row opens that copy, and newTv
            // is shown either way so the user can fetch the current URL.
            if (EfbApp.allDownloadedIds.contains(bookItem)) {
                final BookItem downloadedBook = EfbApp.allDownloadedIds.get(EfbApp.allDownloadedIds.lastIndexOf(bookItem));
                // 2.文件存在，打开详情
                File fileExist = new File(OkDownload.getInstance().getFolder(), UrlUtil.getUrlFileName(downloadedBook.bookurl));
                if (fileExist.exists()) {
                    contentTv.setSelected(true);
                    // Replaces the handler set above, so taps open the stored copy without the
                    // download check.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, BookDetailActivity.class);
                            intent.putExtra(ParamConst.OPEN_BOOK_DETAIL, downloadedBook);
                            mContext.startActivity(intent);
                        }
                    });
                }
                newTv.setVisibility(View.VISIBLE);
                // Downloads the current book URL, not the stored one, and reports to a listener
                // for the current book.
                newTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetRequest<File> request;
                        DownloadTask downloadTask;
                        // 2.1.1 当前网络不可用
                        if (!NetworkUtils.isNetworkAvailable(EfbApp.INSTANCE)) {
                            ToastUtil.centerToast(EfbApp.INSTANCE, R.string.no_net_download);
                            return;
                        }

                        request = OkGo.<File>get(bookItem.bookurl);
                        downloadTask = OkDownload.request(bookItem.bookurl, request);
                        downloadTask.save().register(new ListDownloadListener(bookItem, holder)).start();
                    }
                });
            }
        }
    }

    /**
     * Like setSection, this takes effect only when headers are bound again.
     */
    public void setSearchVal(String searchVal) {
        this.searchVal = searchVal;
    }

    /**
     * 说明：模块下载监听<br>
     */
    private class ListDownloadListener extends DownloadListener {

        private SuperViewHolder holder;
        // The book of this download: the holder may be bound to another book by the time it ends.
        private BookItem bookItem;

        ListDownloadListener(BookItem bookItem, SuperViewHolder holder) {
            // The listener tag is the book URL, matching the key the task was created with.
            super(bookItem.bookurl);
            this.holder = holder;
            this.bookItem = bookItem;
        }

        @Override
        public void onStart(Progress progress) {

        }

        /**
         * 下载中，百分比改变
         * @param progress 下载进度对象
         */
        @Override
        public void onProgress(Progress progress) {
            // Each update hides newTv and shows the percentage, e.g. a fraction of 0.5 shows as
            // 50.00%.
            TextView progressTv = holder.getView(R.id.progress_tv);
            TextView newTv = holder.getView(R.id.new_tv);
            newTv.setVisibility(View.GONE);
            progressTv.setVisibility(View.VISIBLE);
            progressTv.setText(numberFormat.format(progress.fraction));
        }

        /**
         * 下载异常，包括url不存在或者网络问题
         * @param progress 下载进度对象
         */
        @Override
        public void onError(Progress progress) {
            Throwable throwable = progress.exception;
            // 下载失败，移除下载任务
            OkDownload.getInstance().removeTask(progress.tag);
            TextView progressTv = holder.getView(R.id.progress_tv);
            progressTv.setVisibility(View.GONE);
            if (throwable != null) {
                Logger.e(ParamConst.APP_TAG, throwable.getMessage());
            }
            ToastUtil.centerToast(EfbApp.INSTANCE, R.string.url_file_notexist);
        }

        /**
         * 下载成功
         * @param file 下载对象文件
         * @param progress 下载进度对象
         */
        @Override
        public void onFinish(File file, Progress progress) {
            TextView contentTv = holder.getView(R.id.content_tv);
            TextView progressTv = holder.getView(R.id.progress_tv);
            progressTv.setVisibility(View.GONE);
            // 1.下载完成，移除下载任务
            OkDownload.getInstance().removeTask(progress.tag);
            // 2.下载成功打开详情页
            // The book is appended and the whole list is saved under "downloadBookItems", so it is
            // still there after the app restarts.
            EfbApp.allDownloadedIds.add(bookItem);
            appShareStore.putString(ParamConst.DOWNLOAD_BOOK_ID, FastJsonUtils.toJSONString(EfbApp.allDownloadedIds));
            contentTv.setSelected(true);
            // 3.打开详情
            Intent intent = new Intent();
            intent.setClass(mContext, BookDetailActivity.class);
            // The listener's own book is passed, whose file was just written.
            intent.putExtra(ParamConst.OPEN_BOOK_DETAIL, bookItem);
            mContext.startActivity(intent);

        }

        /**
         * 下载删除任务提示
         * @param progress 下载进度对象
         */
        @Override
        public void onRemove(Progress progress) {

        }
    }
}
