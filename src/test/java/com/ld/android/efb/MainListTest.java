/*
 * Checks the main screen's book list under Robolectric. The helper start logs in a saved user
 * through the splash screen and waits until EfbApp.allBookItems is filled. The helper rows lays
 * out the RecyclerView and turns it into a string, and pull fakes a pull-to-refresh gesture. Tests
 * compare those strings after tab clicks, section taps, search text, term switches and server data
 * changes, and read the saved expanded sections from store(). One test rewrites the JSON files
 * under data and restores them in finally. The startOffline helper instead seeds a cached book
 * list and runs with no network.
 */
package com.ld.android.efb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baidu.mapapi.map.MapView;
import com.ld.android.efb.ui.AlertDialog;
import com.ld.android.efb.ui.LoginActivity;
import com.ld.android.efb.ui.MainActivity;
import com.ld.android.efb.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** The main screen's book list; and logging out from its settings menu. */
public class MainListTest extends AppTestBase {

    /**
     * The manuals tab with its first section expanded; each '|' starts a section header and each
     * ',' a book row inside the section above it.
     */
    private static final String MANUALS_OPEN = "|运行手册,运行手册 第一部分,运行手册 第二部分|机型手册";
    private MainActivity main;

    private void start() throws Exception {
        savedUser("zhangwei", "efb2026");
        Robolectric.setupActivity(SplashActivity.class);
        main = nextScreen();
        // The list is filled asynchronously after login, so every test must wait here before
        // reading rows.
        waitFor(() -> EfbApp.allBookItems != null && !EfbApp.allBookItems.isEmpty());
    }

    /** The rows as laid out, "|section" and ",book"; taps the header of section tap first when given. */
    private String rows(String tap) {
        // Pending main-thread work such as adapter updates runs first, so the snapshot shows the
        // latest state.
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.list_recycle_view);
        // Robolectric does no real layout pass, so the list is measured and laid out by hand. The
        // 4000px height leaves room for the rows of these fixtures to be bound as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.section_tit_tv);
            // Tapping a header toggles that section and rebuilds the list, so the scan restarts
            // with tap null to read the new rows without tapping again.
            if (title != null && title.getText().toString().equals(tap)) {
                row.performClick();
                return rows(null);
            }
            // Header rows carry section_tit_tv; any other row is read as a book row from
            // content_tv.
            rows.append(title != null ? "|" + title.getText() : "," + ((TextView) row.findViewById(R.id.content_tv)).getText());
        }
        return rows.toString();
    }

    private void pull() {
        View list = main.findViewById(R.id.list_recycle_view);
        // The finger moves 61dp down from y=10, converted to pixels by density: y=71 at density 1,
        // y=132 at density 2, so the pull has the same length on any screen.
        float down = 10, up = down + 61 * list.getResources().getDisplayMetrics().density;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Only the down event sits at the start point; the move and up events both sit at the
            // end point.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? down : up, 0));
        }
    }

    /** Each tab lists its books by category; an expanded section stays so when the list is rebuilt and after a restart. */
    @Test
    public void tabsListTheirSectionsAndRememberTheExpandedOnes() throws Exception {
        start();
        click(main, R.id.tab_jcd_iv);
        // Tapping this checklist header expands it, yet expandCategory is still absent afterwards.
        assertEquals("|正常检查单,起飞前检查单,着陆前检查单", rows("正常检查单"));
        assertNull(store().getString("expandCategory", null));
        click(main, R.id.tab_tongzhi_iv);
        assertEquals("|航行通告|公司通知", rows(null));
        click(main, R.id.tab_shouce_iv);
        assertEquals(MANUALS_OPEN, rows("运行手册"));
        // Switching away and back rebuilds the manuals list, and the expanded section must survive
        // that.
        click(main, R.id.tab_tongzhi_iv);
        click(main, R.id.tab_shouce_iv);
        assertEquals(MANUALS_OPEN, rows(null));

        // After finish and freshProcess, the expanded section comes back from storage. Collapsing
        // it then saves an empty list.
        main.finish();
        freshProcess();
        start();
        click(main, R.id.tab_shouce_iv);
        assertEquals(MANUALS_OPEN, rows(null));
        assertEquals("|运行手册|机型手册", rows("运行手册"));
        assertEquals("[]", store().getString("expandCategory", null));
    }

    /** Search keeps the sections whose category holds the text; clearing it restores them as they were. */
    @Test
    public void searchFiltersTheSectionsByCategory() throws Exception {
        start();
        click(main, R.id.tab_shouce_iv);
        rows("运行手册");
        EditText search = main.findViewById(R.id.search_et);
        // The search text is matched against the category, so only the matching section and its
        // book remain.
        search.setText("机型");
        assertEquals("|机型手册,B737 维护手册", rows(null));
        search.setText("通知");
        // A text found in no category of this tab leaves the list empty.
        assertEquals("", rows(null));
        search.setText("");
        // Clearing the search brings back the expansion state from before the search.
        assertEquals(MANUALS_OPEN, rows(null));
    }

    /** Of two chart terms the older is expired and hides the list, the future one warns; each lists its own charts and those of term "0". */
    @Test
    public void chartTermsSwitchTheList() throws Exception {
        start();
        click(main, R.id.tab_hangtu_iv);
        TextView first = main.findViewById(R.id.tab_term_fir_tv), second = main.findViewById(R.id.tab_term_sec_tv);
        TextView notice = main.findViewById(R.id.download_all_time_past_tv);
        View list = main.findViewById(R.id.list_recycle_view);
        assertEquals(View.VISIBLE, main.findViewById(R.id.book_term_v).getVisibility());
        // Terms are shown in ascending order and the first starts selected. Because it is expired,
        // the list is hidden behind the notice.
        assertEquals("2611", first.getText().toString());
        assertEquals("3001", second.getText().toString());
        assertTrue(first.isSelected());
        assertEquals("当期资料已过期", notice.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        click(main, R.id.tab_term_sec_tv);
        assertTrue(second.isSelected() && !first.isSelected());
        assertEquals("当前资料尚未生效", notice.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Each term lists its own airport chart plus the term "0" chart, which appears under both
        // terms.
        assertEquals("|连云港花果山,连云港 机场图 3001,连云港 机场细则|徐州观音", rows("连云港花果山"));

        click(main, R.id.tab_term_fir_tv);
        assertEquals(View.GONE, list.getVisibility());
        // The section stays expanded across the term switch. rows() can still read the list while
        // it is GONE because it measures and lays out the list itself.
        assertEquals("|连云港花果山,连云港 机场图 2611,连云港 机场细则|徐州观音", rows(null));
    }

    /** A pull at the top of the list reloads books and airports; for a user the server doesn't know its message is shown, a failed one says the data is current. */
    @Test
    public void pullReloadsAndShowsTheServersError() throws Exception {
        start();
        MapView map = main.findViewById(R.id.mapview);
        // Four map children mean the airport markers are drawn; after one airport is removed the
        // test expects three.
        waitFor(() -> map.getChildCount() >= 4);
        settle(500);
        click(main, R.id.tab_tongzhi_iv);
        Path books = new File(data, "books.json").toPath(), airports = new File(data, "airports.json").toPath(),
                users = new File(data, "users.json").toPath();
        // The fixtures are kept in memory so finally can restore them whatever fails in between.
        String[] saved = {Files.readString(books), Files.readString(airports), Files.readString(users)};
        try {
            // A renamed category and one airport fewer give the reload two visible effects: a
            // renamed section and one marker fewer.
            Files.writeString(books, saved[0].replace("公司通知", "安全通告"));
            JSONArray fewer = JSON.parseArray(saved[1]);
            fewer.remove(0);
            Files.writeString(airports, fewer.toJSONString());
            pull();
            waitFor(() -> rows(null).equals("|航行通告|安全通告") && map.getChildCount() == 3);

            // An empty user list makes the server reject the user. The list keeps the rows it had
            // before.
            Files.writeString(users, "[]");
            pull();
            waitFor(() -> "用户不存在，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("|航行通告|安全通告", rows(null));

            Files.writeString(users, saved[2]);
            // Unparseable book data makes the reload fail. The expected toast then reports the
            // data as current rather than showing an error.
            Files.writeString(books, "not json");
            pull();
            waitFor(() -> "当前已经是最新资料".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Files.writeString(books, saved[0]);
            Files.writeString(airports, saved[1]);
            Files.writeString(users, saved[2]);
        }
    }

    /** Logging out from the settings menu asks first; confirmed, it clears the user and opens the login screen. */
    @Test
    public void menuLogoutAsksThenClearsTheUserAndOpensLogin() throws Exception {
        start();
        click(main, R.id.tab_set_iv);
        ((ViewGroup) main.findViewById(R.id.setting_menu_view)).getChildAt(2).performClick();
        AlertDialog ask = nextScreen();
        assertEquals("确认退出登录吗?", ((TextView) ask.findViewById(R.id.msg_tv)).getText().toString());
        click(ask, R.id.ok_btn);
        // The dialog's answer reaches the main screen only through returnResult.
        returnResult(main, ask);
        assertTrue(nextScreen() instanceof LoginActivity);
        assertTrue(main.isFinishing());
        assertNull(store().getString("appuser", null));
        // Logging out also empties the shared book list in EfbApp.
        assertTrue(EfbApp.allBookItems.isEmpty());
    }

    private void startOffline(String... books) throws Exception {
        offline();
        // The cached list is stored before start, under the key allBooks followed by the user
        // name, so the offline start has only these books.
        store().putString("allBookszhangwei", "[" + String.join(",", books) + "]");
        start();
        click(main, R.id.tab_hangtu_iv);
    }

    private static String book(int id, String category, int version, String term) {
        // Builds one book's JSON with an empty bookurl; only the id, category, version and term
        // vary, and the name is "b" plus the id.
        return "{\"bookid\":" + id + ",\"bookname\":\"b" + id + "\",\"bookcategory\":\"" + category
                + "\",\"bookversion\":" + version + ",\"term\":\"" + term + "\",\"bookurl\":\"\"}";
    }

    /** Terms and sections: with three terms only books of term "0" or none stay, saved sections expand past the rows of those above, search ignores case; one term hides the bar and the expired check. */
    @Test
    public void termFilterAndSavedSectionsOfCachedBooks() throws Exception {
        // Sections C and A are saved as expanded before start.
        store().putString("expandCategory", "[\"C\",\"A\"]");
        startOffline(book(1, "A", 0, "2611"), book(2, "A", 0, "0"), book(3, "A", 0, ""), book(4, "B", 0, "2612"),
                book(5, "B", 0, "0"), book(6, "C", 0, "3001"), book(7, "C", 0, "0"), book(8, "D", 7, "0"));
        assertEquals(View.GONE, main.findViewById(R.id.book_term_v).getVisibility());
        // A keeps b2 (term "0") and b3 (empty term); B and C keep only their term-"0" books; C and
        // A are expanded, B is not. D, whose only book b8 has version 7, is absent.
        assertEquals("|A,b2,b3|B|C,b7", rows(null));
        ((EditText) main.findViewById(R.id.search_et)).setText("b");
        // Lowercase "b" matches category B, and its book row is shown.
        assertEquals("|B,b5", rows(null));

        main.finish();
        freshProcess();
        // With one term besides "0", the term bar and the expired notice stay hidden, and both
        // books of X are listed.
        startOffline(book(1, "X", 0, "2611"), book(2, "X", 0, "0"));
        assertEquals(View.GONE, main.findViewById(R.id.book_term_v).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.download_all_time_past_tv).getVisibility());
        assertEquals("|X,b1,b2", rows(null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_recycle_view).getVisibility());
    }
}
