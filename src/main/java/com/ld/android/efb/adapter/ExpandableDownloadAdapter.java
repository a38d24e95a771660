/*
 * Binds a two-level list of book categories and books for the download screen, and drives each
 * book's PDF download through the OkDownload task manager. onBindItemHolder dispatches on item
 * type. Category headers toggle expand and collapse. Book rows show whether the PDF is in the
 * download folder, whether an earlier copy was downloaded, and whether a download failed. Tapping
 * a book with no file and no task creates, saves and starts a task; a row whose task already
 * exists just gets a fresh listener. Listeners repaint the row, update the activity's error list,
 * counter and buttons, and advance the app-wide queue of task URLs as each download ends.
 */
package com.ld.android.efb.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ld.android.efb.EfbApp;
import com.ld.android.efb.ParamConst;
import com.ld.android.efb.R;
import com.ld.android.efb.logger.Logger;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;
import com.ld.android.efb.ui.DownloadActivity;
import com.ld.android.efb.util.NetworkUtils;
import com.ld.android.efb.util.UrlUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

public class ExpandableDownloadAdapter extends BaseMultiAdapter<MultiItemEntity> {
    private static final String TAG = ExpandableDownloadAdapter.class.getSimpleName();
    /**
     * View types registered in the constructor: 0 for category headers, which are cast to
     * SectionBookItem, and 1 for books, which BookItem.getItemType returns.
     */
    public static final int TYPE_LEVEL_ZERO = 0;
    public static final int TYPE_ENTITY = 1;
    /**
     * Cast from the constructor's context, so the adapter must be built with a DownloadActivity;
     * bindings and listeners read and write its error list and download-all state.
     */
    private DownloadActivity mActivity;
    private NumberFormat numberFormat;
    /**
     * Category names passed to setSection. When there is exactly one, headers lose their arrow and
     * click handler, so the only group cannot be collapsed.
     */
    private List<String> allSection;
    SharedStore appShareStore;

    public ExpandableDownloadAdapter(Context context) {
        super(context);
        mActivity = ((DownloadActivity) context);
        addItemType(TYPE_LEVEL_ZERO, R.layout.adapter_section_item);
        addItemType(TYPE_ENTITY, R.layout.adapter_content_item);
        // Percent format with at least one decimal digit, so a fraction of 0.256 shows as 25.6%.
        numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMinimumFractionDigits(1);
        appShareStore = ShareStoreManager.getInstance(context.getApplicationContext()).getAppShareStore();
    }

    public void setSection(List<String> sectionList){
        this.allSection = sectionList;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder helper, int position) {
        MultiItemEntity multiItem = getDataList().get(position);
        // Items of any other type are left unbound.
        switch (multiItem.getItemType()) {
            case TYPE_LEVEL_ZERO:
                SectionBookItem sectionItem = (SectionBookItem) multiItem;
                bindBookSectionItem(helper, position, sectionItem);
                break;
            case TYPE_ENTITY:
                BookItem book = (BookItem) multiItem;
                bindBookEntityItem(helper, position, book);
                break;
        }
    }

    private void bindBookSectionItem(SuperViewHolder helper, final int position, final SectionBookItem item) {
        TextView tv = helper.getView(R.id.section_tit_tv);
        final ImageView image = helper.getView(R.id.expand_iv);
        tv.setText(item.bookcategory);

        if (allSection != null && allSection.size() == 1) {
            image.setImageResource(0);
            helper.itemView.setOnClickListener(null);
            return;
        }

        // The click handler keeps the position from this bind and checks the item's expanded state
        // at click time to choose collapse or expand.
        image.setImageResource(item.isExpanded() ? R.drawable.down_arrow : R.drawable.up_arrow);
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.isExpanded()) {
                    collapse(position, false);
                } else {
                    expand(position, false);
                }
            }
        });
    }

    private void bindBookEntityItem(SuperViewHolder helper, int position, BookItem book) {
        TextView contentTv = helper.getView(R.id.content_tv);
        TextView progressTv = helper.getView(R.id.progress_tv);
        ImageView statusIv = helper.getView(R.id.status_iv);
        TextView newTv = helper.getView(R.id.new_tv);
        TextView errTv = helper.getView(R.id.err_tv);

        // Holders are recycled, so the error, progress and new-badge views and the badge listener
        // are reset before this book's state is applied.
        errTv.setVisibility(View.GONE);

        // A literal backslash-n in the name becomes a real line break.
        contentTv.setText(book.bookname.replace("\\n", "\n"));
        String fileName = UrlUtil.getUrlFileName(book.bookurl);

        // The local path is the download folder plus the file name taken from the URL; the error
        // listener and the lookup of an earlier download use the same rule.
        final File pdfFile = new File(OkDownload.getInstance().getFolder(), fileName);

        progressTv.setVisibility(View.GONE);
        newTv.setVisibility(View.GONE);
        newTv.setOnClickListener(null);
        // If a file exists but the book is in the error list, the leftover file is deleted and the
        // status icon hidden; the error colour set further down then replaces the normal colour.
        if (pdfFile.exists()) {
            if (mActivity.allErrTask.contains(book)) {
                statusIv.setVisibility(View.GONE);
                pdfFile.delete();
            } else {
                statusIv.setVisibility(View.VISIBLE);
            }
            contentTv.setSelected(true);
            contentTv.setTextColor(mContext.getResources().getColor(R.color.content_txt_color));

        } else {
            statusIv.setVisibility(View.GONE);
            contentTv.setSelected(false);
            contentTv.setTextColor(mContext.getResources().getColor(R.color.btn_disable_color));

            // With no file for the current URL, the newest earlier record with the same id is
            // found with lastIndexOf. If that record's own file exists, the row looks available,
            // and the new badge shows in either case. Example: id 7 now at v2.pdf, missing, and an
            // older record at v1.pdf on disk gives a normal-coloured row with the badge.
            if (EfbApp.allDownloadedIds.contains(book)) {
                BookItem downloadedBook = EfbApp.allDownloadedIds.get(EfbApp.allDownloadedIds.lastIndexOf(book));
                File file = new File(OkDownload.getInstance().getFolder(), UrlUtil.getUrlFileName(downloadedBook.bookurl));
                if (file.exists()) {
                    contentTv.setSelected(true);
                    contentTv.setTextColor(mContext.getResources().getColor(R.color.content_txt_color));

                }
                newTv.setVisibility(View.VISIBLE);
            }
        }

        // Runs after both branches so a failed book always ends in the error colour.
        if (mActivity.allErrTask.contains(book)) {
            errTv.setVisibility(View.VISIBLE);
            contentTv.setTextColor(mContext.getResources().getColor(R.color.err_color));

        }

        helper.itemView.setTag(book);

        // Tasks are keyed by book URL. A live task means a download is queued or running, so the
        // row gets no click handler, only a listener bound to this holder.
        DownloadTask task = OkDownload.getInstance().getTask(book.bookurl);
        if (task != null) {
            helper.itemView.setOnClickListener(null);
            task.register(new ListDownloadListener(book, helper));
        } else {
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only starts a download when the file is absent; tapping a row whose file
                    // exists does nothing.
                    if (pdfFile == null || !pdfFile.exists()) {
                        // 检查网络是否连接
                        if (!NetworkUtils.isNetworkAvailable(EfbApp.INSTANCE)) {
                            mActivity.toast(R.string.no_net);
                            return;
                        }
                        GetRequest<File> request = OkGo.get(book.bookurl);
                        // The listener is registered before start so the row receives the task's
                        // first callbacks.
                        OkDownload.request(book.bookurl, request).save().
                                register(new ListDownloadListener(book, helper)).start();
                    }
                }
            });
        }
    }

    /**
     * Listener tagged with the book URL. It writes directly to the views of the holder it was
     * created with and updates shared lists through its own book.
     */
    private class ListDownloadListener extends DownloadListener {
        private SuperViewHolder holder;
        // The book of this download: the holder may be bound to another book by the time it ends.
        private BookItem book;

        ListDownloadListener(BookItem book, SuperViewHolder holder) {
            super(book.bookurl);
            this.holder = holder;
            this.book = book;
        }

        /**
         * Nothing is drawn on start; the progress text appears with the first onProgress call.
         */
        @Override
        public void onStart(Progress progress) {

        }

        @Override
        public void onProgress(Progress progress) {
            TextView progressTv = holder.getView(R.id.progress_tv);
            ImageView statusIv = holder.getView(R.id.status_iv);
            statusIv.setVisibility(View.GONE);
            progressTv.setVisibility(View.VISIBLE);
            // A fraction of 0 shows blank text rather than 0.0%; 0.5 shows 50.0%.
            if (progress.fraction > 0) {
                progressTv.setText(numberFormat.format(progress.fraction));
            } else {
                progressTv.setText("");
            }
            TextView newTv = holder.getView(R.id.new_tv);
            newTv.setVisibility(View.GONE);
        }

        @Override
        public void onError(Progress progress) {
            TextView errTv = holder.getView(R.id.err_tv);
            TextView contentTv = holder.getView(R.id.content_tv);
            TextView progressTv = holder.getView(R.id.progress_tv);
            ImageView statusIv = holder.getView(R.id.status_iv);

            statusIv.setVisibility(View.GONE);
            progressTv.setVisibility(View.GONE);
            errTv.setVisibility(View.VISIBLE);

            contentTv.setTextColor(mContext.getResources().getColor(R.color.err_color));

            // allDownloadTask lists queued URLs. When more than three remain, the entry at index 3
            // is started before this URL is removed. Example: [A,B,C,D,E] with A failing starts D
            // and leaves [B,C,D,E]. With three or fewer entries the URL stays in the list.
            if (EfbApp.allDownloadTask.size() > 3) {
                // 下载失败时，启动队列中的第四个任务，并从队列中移除当前任务
                if (OkDownload.getInstance().getTask(EfbApp.allDownloadTask.get(3)) != null) {
                    OkDownload.getInstance().getTask(EfbApp.allDownloadTask.get(3)).start();
                }
                EfbApp.allDownloadTask.remove(progress.tag);
            }

            // Removing the task lets a later bind find no task for this URL and make the row
            // tappable again; it also shrinks the task map counted below.
            OkDownload.getInstance().removeTask(progress.tag);

            // contains compares book ids, so a repeated failure of the same book adds no second
            // entry.
            if (!mActivity.allErrTask.contains(book)) {
                mActivity.allErrTask.add(book);
            }

            // The partial file is deleted so the next bind does not treat the book as downloaded.
            File file = new File(OkDownload.getInstance().getFolder(), UrlUtil.getUrlFileName(book.bookurl));
            file.delete();

            // In download-all mode the counter shows the tasks still in OkDownload's map against
            // the total started.
            if (mActivity.clickDownloadAll) {
                mActivity.downloadTxt.setText(String.format(mActivity.getString(R.string.downloading_task_count),
                        OkDownload.getInstance().getTaskMap().size(), mActivity.allTaskCount));
            }

            // When no tasks remain, back is shown and cancel hidden, and download-all mode is
            // closed through allTaskEnd.
            if (OkDownload.getInstance().getTaskMap().size() == 0) {
                mActivity.findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                if (mActivity.clickDownloadAll) {
                    mActivity.allTaskEnd();
                }
            }

            // The failure may carry no exception, so only a present one is logged.
            if (progress.exception != null) {
                Logger.e(ParamConst.APP_TAG, progress.exception.getMessage());
            }
        }

        @Override
        public void onFinish(File file, Progress progress) {
            // Repaints the row as downloaded: progress hidden, status icon shown, normal text
            // colour.
            Logger.i(ParamConst.APP_TAG, "finish downloaded url is " + progress.tag);
            TextView progressTv = holder.getView(R.id.progress_tv);
            ImageView statusIv = holder.getView(R.id.status_iv);
            TextView contentTv = holder.getView(R.id.content_tv);

            progressTv.setVisibility(View.GONE);
            statusIv.setVisibility(View.VISIBLE);
            contentTv.setSelected(true);
            contentTv.setTextColor(mContext.getResources().getColor(R.color.content_txt_color));

            // Appended even if an equal book is already listed; binding uses lastIndexOf to pick
            // the newest entry. A book that failed before is no longer a failure.
            EfbApp.allDownloadedIds.add(book);
            mActivity.allErrTask.remove(book);

            // Same queue advance as in onError: start the fourth queued URL, then drop this one
            // when more than three are queued.
            if (EfbApp.allDownloadTask.size() > 3) {
                // 下载成功时，启动队列中的第四个任务，并从队列中移除当前任务
                if (OkDownload.getInstance().getTask(EfbApp.allDownloadTask.get(3)) != null) {
                    OkDownload.getInstance().getTask(EfbApp.allDownloadTask.get(3)).start();
                }
                EfbApp.allDownloadTask.remove(progress.tag);
            }

            // With the task gone and the file present, a later bind gives the row the click
            // handler, which then does nothing.
            OkDownload.getInstance().removeTask(progress.tag);

            if (mActivity.clickDownloadAll) {
                mActivity.downloadTxt.setText(String.format(mActivity.getString(R.string.downloading_task_count),
                        OkDownload.getInstance().getTaskMap().size(), mActivity.allTaskCount));
            }

            if (OkDownload.getInstance().getTaskMap().size() == 0) {
                mActivity.findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                if (mActivity.clickDownloadAll) {
                    mActivity.allTaskEnd();
                }
            }
        }

        /**
         * Removal callbacks are ignored; the row keeps whatever state it last showed.
         */
        @Override
        public void onRemove(Progress progress) {
        }
    }

}
