/*
 * Robolectric tests for the download centre, which is opened from the settings menu of the main
 * screen. They check a download-all run, its countdown and closing summary, cancelling it,
 * downloading single rows, and rows rebound while their download runs. The confirm and summary
 * dialogs are AlertDialog activities started by the centre, so the helpers read them from the
 * intents the application started. watchCount fills the shared counts list with the button text
 * and the number of running tasks each time that text changes.
 */
package com.ld.android.efb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ld.android.efb.adapter.BookItem;
import com.ld.android.efb.ui.AlertDialog;
import com.ld.android.efb.ui.DownloadActivity;
import com.ld.android.efb.ui.MainActivity;
import com.ld.android.efb.ui.SplashActivity;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The download centre, reached from the main screen's settings menu. */
public class DownloadTest extends AppTestBase {

    /**
     * Filled by watchCount, with entries like "正在下载 剩余13/共13 3": the button text, a space, then
     * the number of tasks started and not yet ended.
     */
    private final List<String> counts = new ArrayList<>();

    /**
     * Writes the version file and a saved login, goes through the splash screen to the main
     * screen, and waits for a non-empty book list. It then opens the settings tab and taps the
     * second child of its menu, which starts the centre.
     */
    private DownloadActivity centre() throws Exception {
        writeVersion("1.0");
        savedUser("zhangwei", "efb2026");
        Robolectric.setupActivity(SplashActivity.class);
        MainActivity main = nextScreen();
        waitFor(() -> EfbApp.allBookItems != null && !EfbApp.allBookItems.isEmpty());
        click(main, R.id.tab_set_iv);
        ((ViewGroup) main.findViewById(R.id.setting_menu_view)).getChildAt(1).performClick();
        DownloadActivity d = nextScreen();
        settle(300);
        return d;
    }

    /**
     * findViewsWithText matches text that contains the given string, ignoring case. The first
     * match's parent is taken as the row, so the text view must sit directly in the row, and a
     * missing text fails with an index error.
     */
    private static View row(DownloadActivity d, String text) {
        ArrayList<View> found = new ArrayList<>();
        d.findViewById(R.id.list_recycle_view).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Records each text of the download-all button with the number of its tasks started and not yet ended. */
    private void watchCount(DownloadActivity d) throws Exception {
        // Reads the private call field of DownloadTask by reflection. A task counts as started
        // while that field is set, so tasks still waiting in the map are not counted.
        Field call = DownloadTask.class.getDeclaredField("call");
        call.setAccessible(true);
        onTextChange(d.downloadTxt, text -> {
            int started = 0;
            for (DownloadTask task : OkDownload.getInstance().getTaskMap().values()) {
                try {
                    if (call.get(task) != null) started++;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
            counts.add(text + " " + started);
        });
    }

    /**
     * Taps the cancel button, then skips started intents that name no component until it reaches
     * the dialog activity. The dialog is built from that intent, and its question and its 继续下载
     * button are checked.
     */
    private static AlertDialog ask(DownloadActivity d) {
        d.findViewById(R.id.cancel_btn).performClick();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getComponent() == null) ;
        AlertDialog ask = Robolectric.buildActivity(AlertDialog.class, next).setup().get();
        assertEquals("是否取消下载?", text(ask, R.id.msg_tv));
        assertEquals("继续下载", text(ask, R.id.cancel_btn));
        return ask;
    }

    private static String text(android.app.Activity a, int id) {
        return text(a.findViewById(android.R.id.content), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Drains every remaining started intent and asserts that none of them names an activity, so no
     * summary dialog was opened.
     */
    private static void noSummary() {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    /**
     * The next screen must be the closing dialog with a 关闭 button; its message is returned.
     */
    private String summary() throws Exception {
        AlertDialog end = nextScreen();
        assertEquals("关闭", text(end, R.id.ok_btn));
        return text(end, R.id.msg_tv);
    }

    /** Download all lists by category, fetches three at a time, counts down, names the failed book and marks the rows. */
    @Test
    public void downloadAllCountsDownThreeAtATimeAndNamesTheFailed() throws Exception {
        DownloadActivity d = centre();
        ViewGroup list = d.findViewById(R.id.list_recycle_view);
        String sections = "";
        // Concatenates section titles in order, so the check also fixes the order of the four
        // categories.
        for (int i = 0; i < list.getChildCount(); i++) sections += text(list.getChildAt(i), R.id.section_tit_tv);
        assertEquals("航图手册检查单通知", sections);
        watchCount(d);
        click(d, R.id.download_all_btn);
        assertEquals("下载任务结束：共12个文件下载成功，1个文件下载失败，失败文件名：B737 维护手册", summary());
        List<String> expected = new ArrayList<>();
        // Builds one entry per remaining count from 13 down to 0, with at most three running
        // tasks. For example, left = 13 gives 3 and left = 2 gives 2, followed by the restored
        // label with 0.
        for (int left = 13; left >= 0; left--) expected.add("正在下载 剩余" + left + "/共13 " + Math.min(3, left));
        expected.add("全部下载和更新 0");
        assertEquals(expected, counts);
        // 13 books, of which the failed B737 manual leaves no file, so 12 files remain.
        assertEquals(12, new File(OkDownload.getInstance().getFolder()).list().length);
        View screen = d.findViewById(android.R.id.content);
        assertTrue(d.downloadTxt.isEnabled() && shown(screen, R.id.back_btn) && !shown(screen, R.id.cancel_btn));
        // Because one book failed, the last download-all time is not stored.
        assertEquals(0, store().getLong("zhangweilastDownloadAllTime", 0));
        row(d, "手册").performClick();
        settle(200);
        // each book once: four sections and the three manuals
        assertEquals(4 + 3, ((RecyclerView) list).getAdapter().getItemCount());
        assertTrue(shown(row(d, "运行手册 第一部分"), R.id.status_iv) && shown(row(d, "B737"), R.id.err_tv));
    }

    /** Cancel all asks first: 继续下载 goes on; OK stops the download still running and leaves without a summary. */
    @Test
    public void cancelAllAsksThenStopsAndLeaves() throws Exception {
        DownloadActivity d = centre();
        d.findViewById(R.id.download_all_btn).performClick();
        // Makes the chart's temporary download path a named pipe. Opening it for writing blocks
        // until it also has a reader, so that download stays stuck and the count stops at one
        // left.
        File stuck = new File(OkDownload.getInstance().getFolder(), "zslg-adc-2611.pdf.tmp");
        new ProcessBuilder("mkfifo", stuck.getPath()).start().waitFor();
        try {
            AlertDialog ask = ask(d);
            // 继续下载 closes the dialog, and returnResult hands its result back to the centre, which
            // goes on downloading.
            click(ask, R.id.cancel_btn);
            returnResult(d, ask);
            waitFor(() -> text(d, R.id.download_all_btn).equals("正在下载 剩余1/共13"));
            ask = ask(d);
            // OK stops the stuck task; the centre finishes with both task maps empty and opens no
            // summary.
            click(ask, R.id.ok_btn);
            returnResult(d, ask);
            waitFor(d::isFinishing);
            assertTrue(OkDownload.getInstance().getTaskMap().isEmpty() && EfbApp.allDownloadTask.isEmpty());
            noSummary();
        } finally {
            // Opening the pipe for reading and writing gives it a reader, so a download still
            // blocked on it can go on and the test does not hang.
            new java.io.RandomAccessFile(stuck, "rw").close();
        }
    }

    /** A row tapped in the centre downloads alone: done mark, 下载失败 for the missing file; an older download shows 有更新. */
    @Test
    public void aRowDownloadsAloneAndShowsItsState() throws Exception {
        // Records book 202 as downloaded earlier with another url, so its row shows the 有更新 mark.
        BookItem before = new BookItem();
        before.bookid = 202;
        before.bookurl = "old.pdf";
        EfbApp.allDownloadedIds.add(before);
        DownloadActivity d = centre();
        row(d, "手册").performClick();
        settle(200);
        assertTrue(shown(row(d, "第二部分"), R.id.new_tv));
        row(d, "第一部分").performClick();
        waitFor(() -> shown(row(d, "第一部分"), R.id.status_iv));
        row(d, "B737").performClick();
        waitFor(() -> shown(row(d, "B737"), R.id.err_tv));
        // Single-row downloads leave the download-all button's label unchanged.
        assertEquals("全部下载和更新", d.downloadTxt.getText().toString());
        click(d, R.id.back_btn);
        // Leaving the centre saves the downloaded list, with the earlier book 202 stored before
        // 201.
        assertTrue(store().getString("downloadBookItems", "").matches(".*202.*201.*"));
        noSummary();
    }

    /** Download all starts from scratch and sums up by outcome: all done records the time, all failed names every book; without the book list, or offline, it only says so. */
    @Test
    public void downloadAllStartsFromScratchAndSumsUpByOutcome() throws Exception {
        // Serves a copy of the operations manual under the B737 name so that every one of the 13
        // books can succeed.
        File files = new File(data, "files"), moved = new File(data, "moved"), extra = new File(files, "b737-amm.pdf");
        File books = new File(data, "books.json");
        byte[] shipped = Files.readAllBytes(books.toPath());
        try {
            Files.copy(new File(files, "ops-manual-1.pdf").toPath(), extra.toPath());
            DownloadActivity d = centre();
            // Seeds two users' favourites and the downloaded list, to check that a full download
            // clears all three keys.
            store().putString("loginRecords", "{\"zhangwei\":\"efb2026\",\"lina\":\"pilot123\"}");
            store().putString("shoucangListzhangwei", "[\"201\"]");
            store().putString("shoucangListlina", "[\"301\"]");
            store().putString("downloadBookItems", "[]");
            File stray = new File(OkDownload.getInstance().getFolder(), "stray.pdf");
            stray.createNewFile();
            click(d, R.id.download_all_btn);
            // With all 13 done, the stray file is deleted, the seeded keys are removed and the
            // time of the run is stored.
            assertEquals("下载任务结束：共13个文件下载成功", summary());
            assertFalse(stray.exists());
            for (String key : new String[] {"shoucangListzhangwei", "shoucangListlina", "downloadBookItems"}) {
                assertNull(store().getString(key, null));
            }
            long time = store().getLong("zhangweilastDownloadAllTime", 0);
            assertTrue(time > 0);
            extra.delete();
            // Moving the served files away makes all 13 books fail; the stored time stays as
            // before.
            files.renameTo(moved);
            click(d, R.id.download_all_btn);
            String failed = summary();
            assertTrue(failed.startsWith("下载任务结束：共13个文件下载失败，失败文件名："));
            // The third part after splitting on "：" holds the failed names, separated by "，"; all
            // 13 must be listed.
            assertEquals(13, failed.split("：")[2].split("，").length);
            assertEquals(time, store().getLong("zhangweilastDownloadAllTime", 0));
            // the server fails, then answers that the user is gone
            Files.write(books.toPath(), "[".getBytes());
            click(d, R.id.download_all_btn);
            endsWithoutTheList(d);
            Files.write(books.toPath(), shipped);
            store().putString("appuser", "nobody");
            click(d, R.id.download_all_btn);
            endsWithoutTheList(d);
            // When offline, the centre only shows a toast and leaves the button enabled.
            offline();
            click(d, R.id.download_all_btn);
            assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
            assertTrue(d.downloadTxt.isEnabled());
        } finally {
            // Restores the served folder, the extra copy and the original book list, so later
            // tests see them unchanged.
            moved.renameTo(files);
            extra.delete();
            Files.write(books.toPath(), shipped);
        }
    }

    /**
     * Resets the toasts after the wait so the next call waits for a new toast. It then checks that
     * the centre is back at rest and that no dialog is showing.
     */
    private static void endsWithoutTheList(DownloadActivity d) {
        waitFor(() -> "请求错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        View screen = d.findViewById(android.R.id.content);
        assertTrue(d.downloadTxt.isEnabled() && shown(screen, R.id.back_btn) && !shown(screen, R.id.cancel_btn));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Rows bound to other books mid-download record their own book, done or failed; a failed book retried and done keeps its file. */
    @Test
    public void reboundRowsRecordTheirOwnBookAndARetryClearsTheFailure() throws Exception {
        DownloadActivity d = centre();
        row(d, "手册").performClick();
        settle(200);
        // Both rows are kept as views, so that after they are rebound their titles can be checked
        // while their downloads still end.
        View done = row(d, "第一部分"), failed = row(d, "B737");
        done.performClick();
        failed.performClick();
        // Collapsing the manuals and expanding the charts, then laying out at once, rebinds both
        // views to chart rows whose titles start with 连云港.
        row(d, "手册").performClick();
        row(d, "航图").performClick();
        layoutNow(d.findViewById(R.id.list_recycle_view));
        assertTrue(text(done, R.id.content_tv).startsWith("连云港") && text(failed, R.id.content_tv).startsWith("连云港"));
        waitFor(() -> OkDownload.getInstance().getTaskMap().isEmpty());
        // The results are filed under each row's own book: 201 as done and 203 as failed, each
        // exactly once.
        assertEquals(201, EfbApp.allDownloadedIds.get(0).bookid);
        assertEquals(1, EfbApp.allDownloadedIds.size());
        assertEquals(203, d.allErrTask.get(0).bookid);
        assertEquals(1, d.allErrTask.size());

        File served = new File(data, "files/b737-amm.pdf");
        Files.copy(new File(data, "files/ops-manual-1.pdf").toPath(), served.toPath());
        try {
            // Collapses the charts and expands the manuals again so the B737 row can be tapped
            // with its file now served.
            for (String section : new String[] {"航图", "手册"}) {
                row(d, section).performClick();
                settle(200);
            }
            row(d, "B737").performClick();
            waitFor(() -> shown(row(d, "B737"), R.id.status_iv));
            // Collapsing and expanding rebinds the row, checking that the done mark survives and
            // that the earlier failure is cleared.
            for (int i = 0; i < 2; i++) {
                row(d, "手册").performClick();
                settle(200);
            }
            // The retried book keeps its downloaded file after the rows are rebound.
            assertTrue(new File(OkDownload.getInstance().getFolder(), "b737-amm.pdf").exists());
            assertTrue(shown(row(d, "B737"), R.id.status_iv) && !shown(row(d, "B737"), R.id.err_tv));
        } finally {
            served.delete();
        }
    }
}
