/*
 * Tests the profile screen reached from the settings menu. The helper openMine logs in, opens the
 * main screen's settings and presses the profile entry. The helper confirm presses a labelled
 * button, approves the AlertDialog that follows, and returns the dialog's result to the profile
 * screen. The first test fills the download folder and the downloaded-book state, then checks the
 * profile fields, the cache size, clearing the cache and logging out. The second covers an empty
 * cache and a cancelled logout.
 */
package com.ld.android.efb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ld.android.efb.adapter.BookItem;
import com.ld.android.efb.ui.AlertDialog;
import com.ld.android.efb.ui.LoginActivity;
import com.ld.android.efb.ui.MineActivity;
import com.ld.android.efb.ui.SplashActivity;
import com.lzy.okserver.OkDownload;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The profile screen from the main screen's settings menu. */
public class MineTest extends AppTestBase {

    /**
     * A file of 1536 KiB is expected to show as 1.5MB (1536 / 1024); after clearing, the label
     * must read 0KB.
     */
    @Test
    public void profileCacheSizeClearCacheAndLogout() throws Exception {
        File folder = new File(OkDownload.getInstance().getFolder());
        Files.write(new File(folder, "book.pdf").toPath(), new byte[1536 * 1024]);
        // A downloaded book and its stored list are added so clearing has recorded state to remove
        // beyond the file.
        EfbApp.allDownloadedIds.add(new BookItem());
        store().putString("downloadBookItems", "[{}]");
        MineActivity mine = openMine();
        waitFor(() -> text(mine, R.id.name_tv).equals("我的名字：张伟"));
        assertEquals("我的电话：13800138001", text(mine, R.id.mobile_tv));
        assertEquals("公司名称：东方通用航空", text(mine, R.id.comp_tv));
        assertEquals("系统版本号：1.0", text(mine, R.id.version_tv));
        assertEquals("缓存：1.5MB", text(mine, R.id.cache_size_tv));

        confirm(mine, "清除缓存");
        // cleared off the main thread: the folder empties while the main looper stands, under the loading dialog
        File book = new File(folder, "book.pdf");
        // Waits at most about five seconds (100 × 50ms) for the file to disappear.
        for (int i = 0; i < 100 && book.exists(); i++) Thread.sleep(50);
        assertFalse(book.exists());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> "清除完成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(folder, "book.pdf").exists());
        assertTrue(EfbApp.allDownloadedIds.isEmpty());
        assertNull(store().getString("downloadBookItems", null));
        assertEquals("缓存：0KB", text(mine, R.id.cache_size_tv));
        // Clearing sets RESULT_OK on the profile screen, which its caller receives when the screen
        // returns.
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());

        confirm(mine, "退出登录");
        assertTrue(nextScreen() instanceof LoginActivity);
        assertTrue(mine.isFinishing());
        assertNull(store().getString("appuser", null));
    }

    /** Clear cache with nothing cached asks nothing; a cancelled log out keeps the user. */
    @Test
    public void emptyCacheAndCancelledLogout() throws Exception {
        MineActivity mine = openMine();
        assertEquals("缓存：0KB", text(mine, R.id.cache_size_tv));
        // With nothing cached no confirmation opens, so the next screen is the logout dialog.
        button(mine, "清除缓存").performClick();
        button(mine, "退出登录").performClick();
        AlertDialog alert = nextScreen();
        assertEquals("确认退出登录吗?", text(alert, R.id.msg_tv));
        click(alert, R.id.cancel_btn);
        returnResult(mine, alert);
        assertFalse(mine.isFinishing());
        assertEquals("zhangwei", store().getString("appuser", null));
    }

    private MineActivity openMine() throws Exception {
        savedUser("zhangwei", "efb2026");
        Robolectric.setupActivity(SplashActivity.class);
        Activity main = nextScreen();
        click(main, R.id.tab_set_iv);
        button(main, "个人信息").performClick();
        return nextScreen();
    }

    /**
     * The dialog must be clicked before returnResult, so that it has a result to hand to the
     * profile screen.
     */
    private void confirm(Activity mine, String label) throws Exception {
        button(mine, label).performClick();
        AlertDialog alert = nextScreen();
        click(alert, R.id.ok_btn);
        returnResult(mine, alert);
    }

    private static View button(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
