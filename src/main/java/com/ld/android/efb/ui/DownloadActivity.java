/*
 * Lists the downloadable books in an expandable list of up to four sections, and runs a "download
 * all" pass that refreshes the book list from the server and queues a download for every book
 * whose file is missing. initData sorts EfbApp.allBookItems by bookversion into four lists, and
 * downloadAllBook walks those lists in the same order. downloadAll clears stored records and the
 * download folder, refreshBooksInBg fetches the list, handeleAllBooks rebuilds the lists, and
 * downloadAllBook queues tasks and starts the first three URLs in EfbApp.allDownloadTask. Each
 * ListDownloadListener starts the next waiting URL as a task ends and calls allTaskEnd once
 * OkDownload's task map is empty. clickDownloadAll marks a running pass, and finish saves the
 * downloaded ids and drops every task.
 */
package com.ld.android.efb.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.github.jdsjlzx.ItemDecoration.DividerDecoration;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.ld.android.efb.EfbApp;
import com.ld.android.efb.ParamConst;
import com.ld.android.efb.R;
import com.ld.android.efb.adapter.BookItem;
import com.ld.android.efb.adapter.ExpandableDownloadAdapter;
import com.ld.android.efb.adapter.MultiItemEntity;
import com.ld.android.efb.adapter.SectionBookItem;
import com.ld.android.efb.http.EncryptService;
import com.ld.android.efb.logger.Logger;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;
import com.ld.android.efb.util.AppUtil;
import com.ld.android.efb.util.DeleteFileUtil;
import com.ld.android.efb.util.FastJsonUtils;
import com.ld.android.efb.util.NetworkUtils;
import com.ld.android.efb.util.StringUtils;
import com.ld.android.efb.util.UrlUtil;
import com.ld.android.efb.widget.DialogUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadActivity extends BaseActivity {
    private LRecyclerView mRecyclerView = null;
    private ExpandableDownloadAdapter mDataAdapter = null;
    private LRecyclerViewAdapter mLRecyclerViewAdapter = null;
    /**
     * Section labels in display order, holding only categories that have at least one book.
     */
    private ArrayList<String> bookCategory = new ArrayList<>();
    /**
     * Filled by initData from bookversion 0; shouceBooks takes 1, jcdBooks 2 and tongzhiBooks 3.
     */
    private ArrayList<BookItem> hangtuBooks = new ArrayList<>();
    private ArrayList<BookItem> shouceBooks = new ArrayList<>();
    private ArrayList<BookItem> tongzhiBooks = new ArrayList<>();
    private ArrayList<BookItem> jcdBooks = new ArrayList<>();
    SharedStore appShareStore;
    /**
     * Size of OkDownload's task map right after queueing. It is the total in the progress text and
     * the base from which allTaskEnd counts successes.
     */
    public int allTaskCount;
    /**
     * True from downloadAll until the pass ends through downloadAllFailed, an empty queue,
     * allTaskEnd or a confirmed cancel. Listeners update the button text and call allTaskEnd only
     * while it is set.
     */
    public boolean clickDownloadAll;
    public TextView downloadTxt;
    /**
     * Books that failed in the current pass, each held once. downloadAll clears it at the start.
     */
    public ArrayList<BookItem> allErrTask = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Set before the early exit below because the finish override writes through
        // appShareStore.
        appShareStore = ShareStoreManager.getInstance(getApplicationContext()).getAppShareStore();
        // With no book list there is nothing to show, so the activity closes at once.
        if (EfbApp.allBookItems == null || EfbApp.allBookItems.isEmpty()) {
            finish();
            return;
        }
        downloadTxt = findViewById(R.id.download_all_btn);
        initRecycleView();
    }

    private void initRecycleView() {
        mRecyclerView = findViewById(R.id.list_recycle_view);
        DividerDecoration divider = new DividerDecoration.Builder(this)
                .setHeight(R.dimen.common_line)
                .setColorResource(R.color.split)
                .build();
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mDataAdapter = new ExpandableDownloadAdapter(this);
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mDataAdapter);
        mRecyclerView.setAdapter(mLRecyclerViewAdapter);
        mRecyclerView.setLoadMoreEnabled(false);
        mRecyclerView.setPullRefreshEnabled(false);
        // Fills the list on the main thread 200 ms after setup, through a message posted to the
        // view.
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        }, 200L);
    }
    /**
     * Appends to the four lists and bookCategory without clearing them. Any caller that runs it
     * again must empty them first, as handeleAllBooks does through clearAllTempArray.
     */
    private void initData() {
        if(EfbApp.allBookItems == null || EfbApp.allBookItems.isEmpty()){
            return;
        }
        for (BookItem book : EfbApp.allBookItems) {
            switch (book.bookversion) {
                case 0:
                    hangtuBooks.add(book);
                    break;
                case 1:
                    shouceBooks.add(book);
                    break;
                case 2:
                    jcdBooks.add(book);
                    break;
                case 3:
                    tongzhiBooks.add(book);
                    break;
                // A book with any other bookversion goes into no section, so it is neither shown
                // nor downloaded by downloadAllBook.
                default:
                    break;
            }
        }
        // Sections are added in the order hangtu, shouce, jcd, tongzhi, and an empty list adds no
        // header.
        if(hangtuBooks!= null && !hangtuBooks.isEmpty()){
            bookCategory.add(ParamConst.HANGTU_CATEGORY);
        }
        if(shouceBooks!= null && !shouceBooks.isEmpty()){
            bookCategory.add(ParamConst.SHOUCE_CATEGORY);
        }
        if(jcdBooks!= null && !jcdBooks.isEmpty()){
            bookCategory.add(ParamConst.JCD_CATEGORY);
        }
        if(tongzhiBooks!= null && !tongzhiBooks.isEmpty()){
            bookCategory.add(ParamConst.TONGZHI_CATEGORY);
        }
        ArrayList<MultiItemEntity> book = new ArrayList<>();
        // Each section gets the list that matches its label as its sub items.
        for (String item : bookCategory) {
            //一级清单数据和二级清单数据
            SectionBookItem bookItem = new SectionBookItem();
            bookItem.bookcategory = item;
            if(TextUtils.equals(ParamConst.HANGTU_CATEGORY,item)){
                bookItem.setSubItems(hangtuBooks);
            } else if(TextUtils.equals(ParamConst.JCD_CATEGORY,item)){
                bookItem.setSubItems(jcdBooks);
            }else if(TextUtils.equals(ParamConst.SHOUCE_CATEGORY,item)){
                bookItem.setSubItems(shouceBooks);
            }else if(TextUtils.equals(ParamConst.TONGZHI_CATEGORY,item)){
                bookItem.setSubItems(tongzhiBooks);
            }
            book.add(bookItem);
        }
        mDataAdapter.setSection(bookCategory);
        mDataAdapter.setDataList(book);
        // With only one section, it is expanded at once so its books show without a tap.
        if (book.size() == 1) {
            SectionBookItem item = (SectionBookItem) book.get(0);
            if (!item.isExpanded())
                mDataAdapter.expand(0, false);
        }
    }
    public void goBack(View view) {
        finish();
    }
    @Override
    public void finish() {
        appShareStore.putString(ParamConst.DOWNLOAD_BOOK_ID,
                FastJsonUtils.toJSONString(EfbApp.allDownloadedIds));
        EfbApp.allDownloadTask.clear();
        OkDownload.getInstance().removeAll(true);
        super.finish();
    }

    public void cancelAll(View view) {
        // Opens the confirm screen for a result. Only RESULT_OK with REQUEST_CANCEL_DOWNLOAD_CODE
        // stops downloads, in onActivityResult.
        startActivityForResult(new Intent(this, AlertDialog.class).putExtra("titleIsCancel", false)
                .putExtra("msg", "是否取消下载?")
                        .putExtra("cancel", true).putExtra("cancelVal", "继续下载"),
                ParamConst.REQUEST_CANCEL_DOWNLOAD_CODE);
    }
    /**
     * Fetches the book list for the stored user and app version, then queues downloads for it. The
     * dialog is dismissed from downloadAllBook(), or from downloadAllFailed() without a list.
     */
    private void refreshBooksInBg(final Dialog downloadingDialog) {
        if(!NetworkUtils.isNetworkAvailable(EfbApp.INSTANCE)) {
            return;
        }
        String appuser = appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER);
        // Builds BOOKS_URL?<HTTP_USERNAME>=<stored user>&<HTTP_VERSION_MARK>=<app version name>.
        // The user falls back to DEFAULT_APP_USER.
        StringBuilder builder = new StringBuilder(ParamConst.BOOKS_URL);
        builder.append("?").append(ParamConst.HTTP_USERNAME).append("=").append(appuser);
        builder.append("&").append(ParamConst.HTTP_VERSION_MARK).append("=").append(AppUtil.getAppVersionName(getApplicationContext(),
                getApplicationInfo().packageName));
        EncryptService.getInstance().getData(builder.toString(), new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                JSONObject jsonObject = FastJsonUtils.parseObject(response.body());
                // A body that does not parse to a JSON object ends the pass as a failure.
                if(jsonObject == null){
                    downloadAllFailed(downloadingDialog);
                    return;
                }
                // Only result code "1100" is handled; its book array is under "M". Any other code
                // ends the run.
                if(TextUtils.equals("1100",jsonObject.getString("R"))) {
                    JSONArray bookItems = jsonObject.getJSONArray("M");
                    EfbApp.isBookRefresh = true;
                    // Caches the raw array under ALL_BOOKS plus the user name, so each user keeps
                    // a separate list.
                    appShareStore.putString(ParamConst.ALL_BOOKS + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER),
                            bookItems.toJSONString());
                    // The lists must be rebuilt before downloadAllBook reads them on its thread.
                    handeleAllBooks(bookItems);
                    downloadAllBook(downloadingDialog);
                } else {
                    downloadAllFailed(downloadingDialog);
                }
            }

            @Override
            public void onError(Response<String> response) {
                downloadAllFailed(downloadingDialog);
            }
        });
    }

    /**
     * Ends a download-all run whose book list could not be had: no task was queued, so no listener
     * will end it.
     */
    private void downloadAllFailed(Dialog downloadingDialog) {
        // Resets the flag, re-enables the button and shows back again in place of cancel.
        downloadingDialog.dismiss();
        toast("请求错误，请稍后再试");
        clickDownloadAll = false;
        downloadTxt.setEnabled(true);
        findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.cancel_btn).setVisibility(View.GONE);
    }
    /**
     * Empties the four lists, the section labels and the shared allBookItems so that initData
     * starts from nothing.
     */
    private void clearAllTempArray() {
        if(hangtuBooks!= null && !hangtuBooks.isEmpty()){
            hangtuBooks.clear();
        }
        if(shouceBooks!= null && !shouceBooks.isEmpty()){
            shouceBooks.clear();
        }
        if(tongzhiBooks!= null && !tongzhiBooks.isEmpty()){
            tongzhiBooks.clear();
        }
        if(jcdBooks!= null && !jcdBooks.isEmpty()){
            jcdBooks.clear();
        }
        if(bookCategory!= null){
            bookCategory.clear();
        }
        if(EfbApp.allBookItems!= null && !EfbApp.allBookItems.isEmpty()){
            EfbApp.allBookItems.clear();
        }
    }

    /**
     * Replaces allBookItems with the parsed array, or with an empty list when parsing gives null.
     * It then sets each bookurl and reruns initData to rebuild the lists and adapter sections.
     */
    private void handeleAllBooks(JSONArray bookItems) {
        clearAllTempArray();
        if (EfbApp.allBookItems != null) {
            EfbApp.allBookItems.clear();
        }
        EfbApp.allBookItems = FastJsonUtils.parseObject(bookItems.toJSONString(),
                new TypeReference<ArrayList<BookItem>>() {
                });
        if (EfbApp.allBookItems == null) {
            EfbApp.allBookItems = new ArrayList<>();
        }
        for (BookItem book : EfbApp.allBookItems) {
            try {
                // A book with no URL gets a fixed placeholder prefix followed by its bookid, so it
                // still has its own task tag and file name.
                if (TextUtils.isEmpty(book.bookurl)) {
                    book.bookurl = "http://127.0.2/empty_" + book.bookid;
                } else {
                    // Stored URLs are percent-encoded, so "a%20b.pdf" becomes "a b.pdf" here.
                    book.bookurl = URLDecoder.decode(book.bookurl, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        initData();
    }

    private void downloadAllBook(final Dialog downloadingDialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Priorities fall in list order. With 10 books and 3 in hangtuBooks, those get
                // 100, 90 and 80, and the first shouce book starts at 70. A skipped book still
                // uses up its slot.
                int maxPriority = EfbApp.allBookItems.size();
                int tmpPriority;
                for (int i = 0, size = hangtuBooks.size(); i < size; i++) {
                    tmpPriority = maxPriority - i;
                    BookItem book = hangtuBooks.get(i);
                    String fileName = UrlUtil.getUrlFileName(book.bookurl);
                    File desFile = new File(OkDownload.getInstance().getFolder(), fileName);
                    // A file already in the download folder under the URL's file name is treated
                    // as done and gets no task.
                    if (desFile.exists()) {
                        continue;
                    }
                    GetRequest<File> request = OkGo.get(book.bookurl);
                    // The URL is added to the start queue only once, even if two books share it.
                    if(!EfbApp.allDownloadTask.contains(book.bookurl)){
                        EfbApp.allDownloadTask.add(book.bookurl);
                    }
                    // Each task is tagged by its URL, given its priority, bound to a listener
                    // holding its book, and saved.
                    OkDownload.request(book.bookurl, request).priority(tmpPriority*10)
                            .register(new ListDownloadListener(book.bookurl, book)).save();
                }
                maxPriority = maxPriority - hangtuBooks.size(); //最大值换算，后面的文件设置的优先级要低点
                for (int i = 0, size = shouceBooks.size(); i < size; i++) {
                    tmpPriority = maxPriority - i;
                    BookItem book = shouceBooks.get(i);
                    String fileName = UrlUtil.getUrlFileName(book.bookurl);
                    File desFile = new File(OkDownload.getInstance().getFolder(), fileName);
                    if (desFile.exists()) {
                        continue;
                    }
                    GetRequest<File> request = OkGo.get(book.bookurl);
                    if(!EfbApp.allDownloadTask.contains(book.bookurl)){
                        EfbApp.allDownloadTask.add(book.bookurl);
                    }
                    OkDownload.request(book.bookurl, request).priority(tmpPriority*10)
                            .register(new ListDownloadListener(book.bookurl, book)).save();
                }
                maxPriority = maxPriority - shouceBooks.size(); //最大值换算，后面的文件设置的优先级要低点
                for (int i = 0, size = jcdBooks.size(); i < size; i++) {
                    tmpPriority = maxPriority - i;
                    BookItem book = jcdBooks.get(i);
                    String fileName = UrlUtil.getUrlFileName(book.bookurl);
                    File desFile = new File(OkDownload.getInstance().getFolder(), fileName);
                    if (desFile.exists()) {
                        continue;
                    }
                    GetRequest<File> request = OkGo.get(book.bookurl);
                    if(!EfbApp.allDownloadTask.contains(book.bookurl)){
                        EfbApp.allDownloadTask.add(book.bookurl);
                    }
                    OkDownload.request(book.bookurl, request).priority(tmpPriority*10)
                            .register(new ListDownloadListener(book.bookurl, book)).save();
                }
                maxPriority = maxPriority - jcdBooks.size(); //最大值换算，后面的文件设置的优先级要低点
                for (int i = 0, size = tongzhiBooks.size(); i < size; i++) {
                    tmpPriority = maxPriority - i;
                    BookItem book = tongzhiBooks.get(i);
                    String fileName = UrlUtil.getUrlFileName(book.bookurl);
                    File desFile = new File(OkDownload.getInstance().getFolder(), fileName);
                    if (desFile.exists()) {
                        continue;
                    }
                    GetRequest<File> request = OkGo.get(book.bookurl);
                    if(!EfbApp.allDownloadTask.contains(book.bookurl)){
                        EfbApp.allDownloadTask.add(book.bookurl);
                    }
                    OkDownload.request(book.bookurl, request).priority(tmpPriority*10)
                            .register(new ListDownloadListener(book.bookurl, book)).save();
                }
                // Counts every task in the map, and the map only holds tasks queued above.
                // allTaskEnd was the last to empty it, and finish and cancel clear it too.
                allTaskCount = OkDownload.getInstance().getTaskMap().size();
                // The dialog, buttons and adapter must be touched on the main thread, so this work
                // is posted to the view.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadingDialog.dismiss();
                        // No task was queued, so the pass ends here and the buttons are restored.
                        if(allTaskCount == 0){
                            findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
                            findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                            toast("没有需要下载的文件");
                            // No task was queued, so no listener ends this run.
                            clickDownloadAll = false;
                            downloadTxt.setEnabled(true);
                        }
                        mDataAdapter.notifyDataSetChanged();
                        // Only the first three queued URLs start now. Each later one is started by
                        // a listener when an earlier task ends.
                        for(int i = 0; i < 3; i++){
                            if(i < EfbApp.allDownloadTask.size()){
                                OkDownload.getInstance().getTask(EfbApp.allDownloadTask.get(i)).start();
                            }
                        }
                        if(clickDownloadAll) {
                            downloadTxt.setText(String.format(getString(R.string.downloading_task_count),
                                    OkDownload.getInstance().getTaskMap().size(),allTaskCount));
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Tagged with the book's URL. Its callbacks keep the start queue moving and detect the end of
     * the pass.
     */
    private class ListDownloadListener extends DownloadListener {
        private BookItem downloadedBook;
        ListDownloadListener(Object tag, BookItem book) {
            super(tag);
            this.downloadedBook = book;
        }

        @Override
        public void onStart(Progress progress) {
            Logger.i(ParamConst.APP_TAG,"onStart url is "+progress.tag);
        }

        @Override
        public void onProgress(Progress progress) {
        }

        @Override
        public void onError(Progress progress) {
            Logger.i(ParamConst.APP_TAG,  "onError url is "+progress.tag);
            // With more than three URLs queued, index 3 is the first one not yet started, and it
            // is started before the ended URL is dropped. With [a,b,c,d,e], a ending starts d and
            // leaves [b,c,d,e], so the next ending starts e.
            if(EfbApp.allDownloadTask.size() > 3) {
                if (OkDownload.getInstance().getTask(EfbApp.allDownloadTask.get(3)) != null) {
                    OkDownload.getInstance().getTask(EfbApp.allDownloadTask.get(3)).start();
                }
                EfbApp.allDownloadTask.remove(progress.tag);
            }
            // The failed book is counted once, and its partial file under the destination name is
            // deleted.
            if(!allErrTask.contains(downloadedBook)){
                allErrTask.add(downloadedBook);
            }
            String fileName = UrlUtil.getUrlFileName(downloadedBook.bookurl);
            File desFile = new File(OkDownload.getInstance().getFolder(), fileName);
            desFile.delete();
            // Removing the task shrinks the map, which drives both the progress text and the end
            // check below.
            OkDownload.getInstance().removeTask(progress.tag);
            if(clickDownloadAll) {
                downloadTxt.setText(String.format(getString(R.string.downloading_task_count),
                        OkDownload.getInstance().getTaskMap().size(), allTaskCount));
            }
            // An empty map means the last task has ended. Back is restored, and a download-all
            // pass is summed up.
            if( OkDownload.getInstance().getTaskMap().size() == 0){
                findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                if(clickDownloadAll) {
                    allTaskEnd();
                }
            }
            Throwable throwable = progress.exception;
            if (throwable != null){
               Logger.e(ParamConst.APP_TAG,throwable.getMessage());
            }
        }

        @Override
        public void onFinish(File file, Progress progress) {
            Logger.i(ParamConst.APP_TAG,  "finish downloaded url is "+progress.tag);
            // Recorded so that finish writes it to DOWNLOAD_BOOK_ID.
            EfbApp.allDownloadedIds.add(downloadedBook);
            if(EfbApp.allDownloadTask.size() > 3) {
                if (OkDownload.getInstance().getTask(EfbApp.allDownloadTask.get(3)) != null) {
                    OkDownload.getInstance().getTask(EfbApp.allDownloadTask.get(3)).start();
                }
                EfbApp.allDownloadTask.remove(progress.tag);
            }
            OkDownload.getInstance().removeTask(progress.tag);
            if(clickDownloadAll) {
                downloadTxt.setText(String.format(getString(R.string.downloading_task_count),
                        OkDownload.getInstance().getTaskMap().size(), allTaskCount));
            }
            if( OkDownload.getInstance().getTaskMap().size() == 0){
                findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                if(clickDownloadAll) {
                    allTaskEnd();
                }
            }
        }

        @Override
        public void onRemove(Progress progress) {
            Logger.i(ParamConst.APP_TAG,  "onRemove url is "+progress.tag);
        }
    }
    /**
     * Wipes the saved download ids, the SHOUCANG_LIST entry of the current user and of every user
     * in LOGIN_RECORD, and the whole download folder. After that the existence check finds no
     * file, so every book is queued again.
     */
    public void downloadAll(View view) {
        if(! NetworkUtils.isNetworkAvailable(EfbApp.INSTANCE)){
            toast(R.string.no_net);
            return;
        }
        appShareStore.remove(ParamConst.DOWNLOAD_BOOK_ID);
        appShareStore.remove(ParamConst.SHOUCANG_LIST + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER));
        // LOGIN_RECORD is read as a JSON string map, and its keys are used as SHOUCANG_LIST
        // suffixes. A null result skips the loop.
        Map<String, String> loginRecords = FastJsonUtils.parseObject(appShareStore.getString(ParamConst.LOGIN_RECORD, null),
                new TypeReference<HashMap<String, String>>() {});
        if (loginRecords != null && !loginRecords.isEmpty()) {
            for (String item : loginRecords.keySet()) {
                appShareStore.remove(ParamConst.SHOUCANG_LIST + item);
            }
        }
        EfbApp.allDownloadedIds.clear();
        String folder = OkDownload.getInstance().getFolder();
        DeleteFileUtil.delete(folder);
        final Dialog dialog = DialogUtils.createLoadingDialog(this, "检查下载任务...");
        dialog.show();
        // The button stays disabled and back stays hidden until one of the end paths resets them.
        view.setEnabled(false);
        allErrTask.clear();
        clickDownloadAll = true;
        findViewById(R.id.back_btn).setVisibility(View.GONE);
        findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
        refreshBooksInBg(dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A dismissed or declined dialog leaves the downloads running.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == ParamConst.REQUEST_CANCEL_DOWNLOAD_CODE) {
            final Dialog downloadingDialog = DialogUtils.createLoadingDialog(this, "正在取消...");
            downloadingDialog.show();
            // Cleared first so that callbacks during removal skip allTaskEnd.
            clickDownloadAll = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The tasks are removed off the main thread, and then the activity closes from
                    // the main thread.
                    EfbApp.allDownloadTask.clear();
                    OkDownload.getInstance().removeAll(true);
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadingDialog.dismiss();
                            finish();
                        }
                    });
                }
            }).start();
        }
    }
    public void allTaskEnd() {
        // With 5 tasks and 2 failures, successTask is 3 and the message names both failed books,
        // joined by "，".
        int successTask = allTaskCount - allErrTask.size();
        int errTask = allErrTask.size();
        downloadTxt.setEnabled(true);
        downloadTxt.setText("全部下载和更新");
        String message = null;
        StringBuilder errTaskLeftIds = new StringBuilder();
        for(BookItem book : allErrTask){
            errTaskLeftIds.append(book.bookname).append("，");
        }
        String errTaskStr = StringUtils.removeEnd(errTaskLeftIds.toString(), "，");
        // When nothing succeeded and nothing failed, message stays null.
        if(successTask == 0){
            if(allErrTask.size() > 0) {
                message = String.format("下载任务结束：共%d个文件下载失败，失败文件名：%s", errTask,
                        errTaskStr);
            }
        }else {
            if (errTask > 0) {
                message = String.format("下载任务结束：共%d个文件下载成功，%d个文件下载失败，失败文件名：%s", successTask, errTask,
                        errTaskStr);
            } else {
                // The last download-all time is saved under the user name plus
                // LAST_DOWNLOAD_ALL_TIME only when no task failed and at least one succeeded.
                appShareStore.putLong(appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER) + ParamConst.LAST_DOWNLOAD_ALL_TIME,
                        System.currentTimeMillis());
                message = String.format("下载任务结束：共%d个文件下载成功", successTask);
            }
        }
        EfbApp.allDownloadTask.clear();
        // Ends the pass: the queue and tasks are dropped and the flag is cleared before the
        // summary screen opens.
        OkDownload.getInstance().removeAll();
        clickDownloadAll = false;
        startActivity(new Intent(this, AlertDialog.class).putExtra("titleIsCancel", false)
                .putExtra("msg", message)
                .putExtra("okVal", "关闭"));
    }
}
