/*
 * Shows one PDF book at a time in a full-screen PDFView and lets the user step through a list of
 * books. The list is either the category list in EfbApp.showBooks or the user's saved favourites
 * names from SharedStore. onCreate picks the mode from the intent extras, then initBook or
 * initShoucangView opens the file; initBook first downloads it through OkDownload when it is not
 * on disk. dispatchTouchEvent turns horizontal swipes into page jumps and moves to the
 * neighbouring book at the first or last page through goPre and goNext. The loaded, locked,
 * showIndex and curPage fields are shared by these paths, and lock mode blocks rotation,
 * favouriting and book changes.
 */
package com.ld.android.efb.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.ld.android.efb.EfbApp;
import com.ld.android.efb.ParamConst;
import com.ld.android.efb.R;
import com.ld.android.efb.adapter.BookItem;
import com.ld.android.efb.logger.Logger;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;
import com.ld.android.efb.util.DateUtil;
import com.ld.android.efb.util.FastJsonUtils;
import com.ld.android.efb.util.ToastUtil;
import com.ld.android.efb.util.UrlUtil;
import com.ld.android.efb.util.Watermark;
import com.ld.android.efb.widget.DialogUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class BookDetailActivity extends BaseActivity implements View.OnClickListener {

    private PDFView pdfView;
    private SharedStore appShareStore;
    private BookItem bookItem;
    private ImageButton[] allActionBtn = new ImageButton[6];  // 0:back , 1:rotate , 2:lock , 3:fav , 4:left , 5:right
    private String pdfName;
    /**
     * shoucangBookList holds the PDF file names saved as favourites for the current user.
     * deleteShoucangList collects names unmarked in favourites mode, which finish then takes out
     * of the saved list.
     */
    private ArrayList<String> shoucangBookList, deleteShoucangList = new ArrayList<>();
    /**
     * curPage is the page index this class tracks for swipe paging. showIndex is the current
     * book's position in showCateBooks or shoucangBookList. rotateIndex counts quarter turns from
     * 0 to 3, and width and height cache the root view size taken at the first rotate.
     */
    private int curPage, beginX, slideX, showIndex, rotateIndex = 0, width, height;
    /**
     * loaded gates all touch handling, locked is flipped by the lock button, and isShoucang marks
     * favourites mode from the intent.
     */
    private boolean rotated, isShoucang, locked, loaded;


    /**
     * Set to EfbApp.showBooks only for books whose bookversion is 0 or 2. It stays null otherwise,
     * and then goNext and goPre change no book.
     */
    private ArrayList<BookItem> showCateBooks;
    private FrameLayout rootView;

    @Override
    public void onBackPressed() {
        // While locked the back key does nothing, so the screen can be left only after unlocking.
        if (locked) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appShareStore = ShareStoreManager.getInstance(getApplicationContext()).getAppShareStore();
        setContentView(R.layout.activity_book);
        // User info is stored under LOGIN_USERINFO plus the current user name, falling back to
        // DEFAULT_APP_USER. When parsing gives null, no watermark is drawn.
        JSONObject loginUserInfo = FastJsonUtils.parseObject(appShareStore.getString(ParamConst.LOGIN_USERINFO + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), ""));
        if (loginUserInfo != null) {
            Watermark.getInstance().show(this, getWatermarkText(loginUserInfo));
        }
        pdfView = findViewById(R.id.pdfView);
        // These limits hold only until a file is opened, since initBook and initShoucangView then
        // set 0.5, 2 and 10.
        pdfView.setMaxZoom(2);
        pdfView.setMinZoom(0.6F);
        allActionBtn[0] = findViewById(R.id.back_btn);
        allActionBtn[1] = findViewById(R.id.rotate_btn);
        allActionBtn[2] = findViewById(R.id.lock_btn);
        allActionBtn[3] = findViewById(R.id.fav_btn);
        allActionBtn[4] = findViewById(R.id.left_btn);
        allActionBtn[5] = findViewById(R.id.right_btn);
        // Only the lock button gets a listener in code, and onClick routes it to lock().
        allActionBtn[2].setOnClickListener(this);
        // Favourites are stored as a JSON array of file names under SHOUCANG_LIST plus the user
        // name. When nothing can be parsed, an empty list is used instead.
        shoucangBookList = FastJsonUtils.parseObject(appShareStore.getString(ParamConst.SHOUCANG_LIST + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), ""), new TypeReference<ArrayList<String>>() {
        });
        if (shoucangBookList == null) {
            shoucangBookList = new ArrayList<>();
        }
        bookItem = (BookItem) getIntent().getSerializableExtra(ParamConst.OPEN_BOOK_DETAIL);
        isShoucang = getIntent().getBooleanExtra(ParamConst.SHOUCANG_MODE, false);
        // Normal mode needs a BookItem extra. Favourites mode needs at least one saved name,
        // because initShoucangView reads the entry at showIndex, which starts at 0.
        if (bookItem == null && !isShoucang) {
            finish();
            return;
        }
        if (isShoucang && shoucangBookList.isEmpty()) {
            finish();
            return;
        }
        // When favourites mode is set and a BookItem is also passed, initBook runs after
        // initShoucangView and loads its book over the favourite.
        if (isShoucang) {
            initShoucangView();
        }
        if (bookItem != null)
            initBook();
    }

    /**
     * Sets up the buttons for bookItem and opens its PDF from the OkDownload folder, naming the
     * file after the last part of the book URL. Only bookversion 0 and 2 get the favourite and
     * arrow buttons and a place in EfbApp.showBooks. If the file is missing, a download starts and
     * the method returns; onFinish calls initBook again, and the second pass finds the file and
     * loads it.
     */
    private void initBook() {
        if (bookItem == null) return;
        if (bookItem.bookversion == 0 || bookItem.bookversion == 2) {
            allActionBtn[3].setVisibility(View.VISIBLE);
            allActionBtn[4].setVisibility(View.VISIBLE);
            allActionBtn[5].setVisibility(View.VISIBLE);
        } else {
            allActionBtn[3].setVisibility(View.GONE);
            allActionBtn[4].setVisibility(View.GONE);
            allActionBtn[5].setVisibility(View.GONE);
        }
        pdfName = UrlUtil.getUrlFileName(bookItem.bookurl);
        if (bookItem.bookversion == 0 || bookItem.bookversion == 2) {
            showCateBooks = EfbApp.showBooks;
            // indexOf relies on BookItem equality and gives -1 when the book is not in the list.
            // At -1 goPre does nothing, while goNext raises the index to 0 and opens the first
            // book.
            showIndex = showCateBooks.indexOf(bookItem);
            Logger.i(ParamConst.APP_TAG, "showIndex is " + showIndex);
            if (showIndex == 0) {
                allActionBtn[4].setEnabled(false);
            } else {
                allActionBtn[4].setEnabled(true);
            }
            if (showIndex == showCateBooks.size() - 1) {
                allActionBtn[5].setEnabled(false);
            } else {
                allActionBtn[5].setEnabled(true);
            }
            // The favourite icon shows whether this file name is already in the saved list.
            if (shoucangBookList.contains(pdfName)) {
                allActionBtn[3].setImageResource(R.drawable.fav_full);
            } else {
                allActionBtn[3].setImageResource(R.drawable.fav_empty);
            }
        }
        final File pdfFile = new File(OkDownload.getInstance().getFolder(), pdfName);
        if (!pdfFile.exists()) {
            // The book shown may change before this download ends.
            final BookItem downloadBook = bookItem;
            GetRequest<File> request = OkGo.get(bookItem.bookurl);
            // The download task is tagged with the book URL, and the listener is registered under
            // the same tag.
            OkDownload.request(bookItem.bookurl, request)
                    .save()
                    .register(new DownloadListener(bookItem.bookurl) {
                        @Override
                        public void onStart(Progress progress) {
                            // The dialog is created on the first download and reused by later
                            // ones, and onDestroy dismisses it if it is still showing.
                            if (downloadingDialog == null) {
                                downloadingDialog = DialogUtils.createLoadingDialog(BookDetailActivity.this, "正在下载...");
                            }
                            downloadingDialog.show();
                        }

                        @Override
                        public void onError(Progress progress) {
                            if (downloadingDialog != null && downloadingDialog.isShowing()) {
                                downloadingDialog.dismiss();
                            }
                            OkDownload.getInstance().removeTask(progress.tag);
                            ToastUtil.centerToast(EfbApp.INSTANCE, R.string.url_file_notexist);
                        }

                        @Override
                        public void onFinish(File file, Progress progress) {
                            // 下载完成 , 有了pdf存储
                            if (downloadingDialog != null && downloadingDialog.isShowing()) {
                                downloadingDialog.dismiss();
                            }
                            OkDownload.getInstance().removeTask(progress.tag);
                            // The downloaded book is recorded, and the whole list is stored again
                            // as JSON under DOWNLOAD_BOOK_ID.
                            EfbApp.allDownloadedIds.add(downloadBook);
                            appShareStore.putString(ParamConst.DOWNLOAD_BOOK_ID, FastJsonUtils.toJSONString(EfbApp.allDownloadedIds));
                            // The file now exists, so this call reaches the viewing path, if the
                            // book is still the one shown.
                            if (bookItem == downloadBook) initBook();
                        }

                        @Override
                        public void onProgress(Progress progress) {

                        }

                        @Override
                        public void onRemove(Progress progress) {
                        }
                    })
                    .start();
            // The PDF is not loaded on this pass; onFinish starts the second pass once the file is
            // on disk.
            return;
        }
        // dispatchTouchEvent drops every touch until loadComplete or onError sets this back to true.
        loaded = false;
        // 新打开的文件从第一页开始，滑动翻页从这里数起
        curPage = 0;
        // Horizontal swiping with page snap and fling shows one page per step, and FitPolicy.BOTH
        // fits each whole page on screen.
        pdfView.fromFile(pdfFile)
                .enableSwipe(true)
                .swipeHorizontal(true)
                .enableDoubletap(true)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        Logger.i(ParamConst.APP_TAG, "pdf loadComplete nbPages is " + nbPages);
                        loaded = true;
                    }
                })
                .onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        try {
                            // A broken file is deleted at once, not left to fail every later open.
                            pdfFile.delete();
                        } catch (Exception ignored) {
                        }
                        loaded = true;
                        // Touches are enabled again so the user can still leave or move to another
                        // book.
                        toast("文件已损坏，请重新下载");
                    }
                })
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .pageFitPolicy(FitPolicy.BOTH)
                .autoSpacing(true)
                .pageSnap(true)
                .pageFling(true)
                .load();

        //设置最小的视图大小
        pdfView.setMinZoom(0.5F);
        //设置中间的 视图大小
        pdfView.setMidZoom(2.0F);
        //设置最大的视图大小
        pdfView.setMaxZoom(10.0F);

        // Each newly opened book starts unrotated and at full size.
        resetRotate();
    }

    /**
     * Opens the favourite at showIndex in shoucangBookList. Names unmarked during this visit stay
     * in the list until finish, so the icon shows them as empty rather than dropping them. A file
     * no longer on disk is taken out of the saved list at once, the list is stored, and the screen
     * closes.
     */
    private void initShoucangView() {
        if (showIndex == 0) {
            allActionBtn[4].setEnabled(false);
        } else {
            allActionBtn[4].setEnabled(true);
        }
        // With a single favourite both arrows are disabled, because index 0 is also size - 1.
        if (showIndex == shoucangBookList.size() - 1) {
            allActionBtn[5].setEnabled(false);
        } else {
            allActionBtn[5].setEnabled(true);
        }
        pdfName = shoucangBookList.get(showIndex);
        if (deleteShoucangList.contains(pdfName)) {
            allActionBtn[3].setImageResource(R.drawable.fav_empty);
        } else {
            allActionBtn[3].setImageResource(R.drawable.fav_full);
        }
        final File pdfFile = new File(OkDownload.getInstance().getFolder(), pdfName);
        if (!pdfFile.exists()) {
            toast("收藏文件已删除");
            shoucangBookList.remove(pdfName);
            appShareStore.putString(ParamConst.SHOUCANG_LIST + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), FastJsonUtils.toJSONString(shoucangBookList));
            finish();
            return;
        }
        loaded = false;
        // 新打开的文件从第一页开始，滑动翻页从这里数起
        curPage = 0;
        pdfView.fromFile(pdfFile)
                .enableSwipe(true)
                .swipeHorizontal(true)
                .enableDoubletap(true)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        Logger.i(ParamConst.APP_TAG, "pdf loadComplete nbPages is " + nbPages);
                        loaded = true;
                    }
                })
                .onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        try {
                            // A broken file is deleted at once, not left to fail every later open.
                            pdfFile.delete();
                        } catch (Exception ignored) {
                        }
                        loaded = true;
                        toast("文件已损坏，请重新下载");
                    }
                })
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .autoSpacing(true)
                .pageSnap(true)
                .pageFling(true)
                .pageFitPolicy(FitPolicy.BOTH)
                .load();
        //设置最小的视图大小
        pdfView.setMinZoom(0.5F);
        //设置中间的 视图大小
        pdfView.setMidZoom(2.0F);
        //设置最大的视图大小
        pdfView.setMaxZoom(10.0F);
        resetRotate();
    }

    /**
     * 返回按钮
     */
    public void goBack(View v) {
        // finish is overridden below, so leaving this way still stores favourites changes.
        finish();
    }

    @Override
    protected void onDestroy() {
        // All OkDownload tasks are removed when the screen closes, including a download this
        // screen started.
        OkDownload.getInstance().removeAll();
        if (downloadingDialog != null && downloadingDialog.isShowing()) {
            downloadingDialog.dismiss();
        }
        // Releases the PDF document held by the view.
        pdfView.recycle();
        super.onDestroy();
    }

    /**
     * Toggles lock mode. Every button but the lock button is hidden while locked and shown again
     * on unlock. The favourite and arrow buttons are then hidden again for books outside
     * bookversion 0 and 2, matching initBook.
     */
    private void lock() {
        locked = !locked;
        allActionBtn[2].setImageResource(locked ? R.drawable.lock_yes : R.drawable.lock_no);
        for (ImageButton imageButton : allActionBtn) {
            if (imageButton.getId() == R.id.lock_btn) continue;
            imageButton.setVisibility((!locked) ? View.VISIBLE : View.GONE);
        }
        if (bookItem != null && bookItem.bookversion != 0 && bookItem.bookversion != 2) {
            allActionBtn[3].setVisibility(View.GONE);
            allActionBtn[4].setVisibility(View.GONE);
            allActionBtn[5].setVisibility(View.GONE);
        }
    }

    /**
     * Returns to rotateIndex 0 with match-parent size. Rotation becomes 360 - 0 * 90 = 360
     * degrees, which looks the same as no turn.
     */
    private void resetRotate() {
        rotated = false;
        rotateIndex = 0;
        FrameLayout.LayoutParams pdfViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pdfView.setLayoutParams(pdfViewLayoutParams);
        pdfView.setRotation(360 - rotateIndex * 90);
    }

    /**
     * Each call turns the view a further quarter turn the other way: rotateIndex 1 gives
     * setRotation(270), 2 gives 180, 3 gives 90, and the fourth call wraps to 0 and gives 360.
     */
    public void rotate(View v) {
        Logger.i(ParamConst.APP_TAG, "rotated is " + rotated);
        if (locked) return;
        Logger.i(ParamConst.APP_TAG, "pdfView.getSpacingPx() is " + pdfView.getSpacingPx());
        if (pdfView == null) return;
        if (rootView == null) {
            rootView = findViewById(R.id.root_view);
        }

        // The root size is read once, at the first rotation, and cached; it is read again only
        // while the cached width is 0.
        if (width == 0) {
            width = rootView.getWidth();
            height = rootView.getHeight();
        }
        rotateIndex++;
        rotateIndex %= 4;
        pdfView.setRotation(360 - rotateIndex * 90);
        rotated = rotateIndex % 2 == 1;

        FrameLayout.LayoutParams pdfViewLayoutParams;
        // For odd turns the view gets the swapped size and is shifted so its centre stays at the
        // root centre. With a 1080x1920 root both margins are (1920 - 1080) / 2 = 420, so the
        // 1920-wide, 1080-high view spans x -420..1500 and y 420..1500. Turned by 90 degrees about
        // its centre, it then covers the root.
        if (rotated) {
            pdfViewLayoutParams = new FrameLayout.LayoutParams(height, width);
            pdfViewLayoutParams.width = height;
            pdfViewLayoutParams.height = width;
            pdfViewLayoutParams.leftMargin = -(height - width) / 2;
            pdfViewLayoutParams.topMargin = (height - width) / 2;
        } else {
            pdfViewLayoutParams = new FrameLayout.LayoutParams(width, height);
            pdfViewLayoutParams.width = width;
            pdfViewLayoutParams.height = height;
        }
        Logger.i(ParamConst.APP_TAG, "pdfViewLayoutParams.width is " + pdfViewLayoutParams.width + "   pdfViewLayoutParams.height" + pdfViewLayoutParams.height);
        pdfView.setLayoutParams(pdfViewLayoutParams);
        pdfView.setGravity(Gravity.CENTER);

        // Zoom goes back to 1 because swipe paging in dispatchTouchEvent works only at zoom 1.
        pdfView.zoomTo(1.0F);
        pdfView.pageFillsScreen();
        pdfView.invalidate();
        pdfView.forceLayout();
    }

    /**
     * In favourites mode a toggle only marks or unmarks the name in deleteShoucangList, which
     * finish applies, so shoucangBookList and showIndex do not change while browsing. In normal
     * mode the saved list is changed and stored at once.
     */
    public void dofav(View v) {
        if (locked) return;
        if (isShoucang) {
            if (deleteShoucangList.contains(pdfName)) {
                deleteShoucangList.remove(pdfName);
                allActionBtn[3].setImageResource(R.drawable.fav_full);
            } else {
                deleteShoucangList.add(pdfName);
                allActionBtn[3].setImageResource(R.drawable.fav_empty);
            }
        } else {
            if (shoucangBookList.contains(pdfName)) {
                shoucangBookList.remove(pdfName);
                allActionBtn[3].setImageResource(R.drawable.fav_empty);
            } else {
                shoucangBookList.add(pdfName);
                allActionBtn[3].setImageResource(R.drawable.fav_full);
            }
            // 保存状态信息.
            appShareStore.putString(ParamConst.SHOUCANG_LIST + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), FastJsonUtils.toJSONString(shoucangBookList));
        }
    }

    @Override
    public void finish() {
        // The names unmarked in favourites mode are taken out of the saved list, and the result is
        // stored under the user's key before closing.
        if (isShoucang) {
            for (String deletePath : deleteShoucangList) {
                for (int i = 0; i < shoucangBookList.size(); i++) {
                    if (shoucangBookList.contains(deletePath)) {
                        shoucangBookList.remove(deletePath);
                    }
                }
            }
            appShareStore.putString(ParamConst.SHOUCANG_LIST + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), FastJsonUtils.toJSONString(shoucangBookList));
        }
        super.finish();
    }


    public void prebook(View v) {
        goPre();
    }

    public void nextbook(View v) {
        goNext();
    }

    /**
     * Moves to the next book unless locked or already at the last index. In favourites mode the
     * next saved name is opened; otherwise it is the next entry of showCateBooks, and initBook may
     * start a download first.
     */
    private void goNext() {
        if (locked) {
            return;
        }
        boolean gotoNext = false;
        if (isShoucang) {
            gotoNext = showIndex == shoucangBookList.size() - 1;
        } else {
            gotoNext = showCateBooks != null && showIndex == showCateBooks.size() - 1;
        }
        if (gotoNext) {
            return;
        }
        showIndex++;
        if (isShoucang) {
            initShoucangView();
        } else {
            if (showCateBooks == null) {
                return;
            }
            bookItem = showCateBooks.get(showIndex);
            initBook();
        }
    }

    /**
     * Mirrors goNext, stepping back one index in the same list.
     */
    private void goPre() {
        if (locked) {
            return;
        }
        // Already at the first item, or the book is not in the list; nothing happens.
        if (showIndex <= 0) {
            return;
        }
        showIndex--;

        if (isShoucang) {
            initShoucangView();
        } else {
            if (showCateBooks == null) {
                return;
            }
            bookItem = showCateBooks.get(showIndex);
            initBook();
        }
    }

    /**
     * Measures the x distance between ACTION_DOWN and ACTION_UP to page by swipe. At zoom 1, a
     * slide of more than 100 px to the left goes to the next page, or to the next book when
     * curPage is the last page. A slide of more than 100 px to the right goes to the previous
     * page, or to the previous book at page 0. After paging, the event is still passed on to the
     * views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Until the PDF has loaded or failed to, all touches are dropped, buttons included.
        if (!loaded) return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                beginX = (int) ev.getX();
                break;
            // While locked, moves are not passed on, so the PDF cannot be dragged or pinched.
            case MotionEvent.ACTION_MOVE:
                if (locked) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // slideX is up x minus down x: a finger moving from 600 to 400 gives -200, which
                // counts as a left slide.
                slideX = (int) ev.getX() - beginX;
                beginX = 0;
                Logger.i(ParamConst.APP_TAG, "slideX is " + slideX + " locked is " + locked);
                // While locked, a tap with no x movement still reaches the views, which lets the
                // lock button be pressed; any slide is dropped.
                if (locked) {
                    if (slideX == 0) return super.dispatchTouchEvent(ev);
                    return false;
                }
                // When zoomed in, the PDFView handles the gesture itself and no page or book
                // change happens.
                if (pdfView.getZoom() != 1) {
                    return super.dispatchTouchEvent(ev);
                }

                if (slideX < -100) {
                    if (curPage == pdfView.getPageCount() - 1) {
                        goNext();
                    } else {
                        if (locked) {
                            pdfView.jumpTo(curPage);
                            return false;
                        }
                        // The new curPage is taken from the view's current page rather than from
                        // the tracked value, and the jump to it is animated.
                        curPage = pdfView.getCurrentPage() + 1;
                        pdfView.jumpTo(curPage, true);
                    }
                } else if (slideX > 100) {
                    if (curPage == 0) {
                        goPre();
                    } else {
                        if (locked) {
                            pdfView.jumpTo(curPage);
                            return false;
                        }
                        curPage = pdfView.getCurrentPage() - 1;
                        pdfView.jumpTo(curPage, true);
                    }
                }

                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lock_btn:
                lock();
                break;
        }
    }

    /**
     * Builds the user code, company and today's date joined by spaces, then repeats that text four
     * times with spaces between. For usercode A1 and company B the base is "A1 B " followed by the
     * date. A missing field becomes an empty string.
     */
    private String getWatermarkText(JSONObject jsonObject) {
        String result = "";
        if (jsonObject != null) {
            String user = TextUtils.isEmpty(jsonObject.getString("usercode")) ? "" : jsonObject.getString("usercode");
            String company = TextUtils.isEmpty(jsonObject.getString("company")) ? "" : jsonObject.getString("company");
            String date = DateUtil.getString("yyyy-MM-dd", new Date());
            result = user + " " + company + " " + date;
            result = result + " " + result + " " + result + " " + result;
        }
        return result;
    }

    /**
     * Shared by the download listener and onDestroy, which dismisses it if it is still showing.
     */
    Dialog downloadingDialog = null;
}
