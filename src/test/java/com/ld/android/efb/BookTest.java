/*
 * Robolectric tests that launch the app from the splash screen into the main list and the book
 * reader. They check row downloads and their progress text, favourites kept in the preference
 * store per user, lock and rotate, swipes between pages and neighbouring books, files that are not
 * PDFs, and a download that ends after its row was rebound. main() must seed files and preferences
 * before the splash activity starts, because the app reads them during that launch. row() then
 * finds a visible list row, and reader() opens it as the next started screen. The download folder
 * and the preference store carry state from one step to the next within a test.
 */
package com.ld.android.efb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.ld.android.efb.adapter.BookItem;
import com.ld.android.efb.ui.BookDetailActivity;
import com.ld.android.efb.ui.MainActivity;
import com.ld.android.efb.ui.SplashActivity;
import com.lzy.okserver.OkDownload;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A book row, the reader and the favourites. */
public class BookTest extends AppTestBase {

    /**
     * Both checklist file names serve as file names in the download folder and as the entries of
     * the favourites JSON array, which the tests compare as exact strings.
     */
    private static final String TAKEOFF = "checklist-before-takeoff.pdf", LANDING = "checklist-before-landing.pdf";

    /**
     * Copies each named file from the data folder's files directory into the download folder, so
     * those books already count as on disk. It then saves a login and an expandCategory list
     * naming two categories, starts the splash screen and takes the main screen it opens. It waits
     * until EfbApp.allBookItems is set and finally taps the given tab. The seeding has to come
     * before setupActivity, because it is the launch that reads it.
     */
    private MainActivity main(int tab, String... files) throws Exception {
        // Files.copy without options throws when the target already exists, so each name may
        // appear only once per test.
        for (String name : files) Files.copy(new File(data, "files/" + name).toPath(), file(name).toPath());
        savedUser("zhangwei", "efb2026");
        store().putString("expandCategory", "[\"运行手册\",\"机型手册\"]");
        Robolectric.setupActivity(SplashActivity.class);
        MainActivity main = nextScreen();
        waitFor(() -> EfbApp.allBookItems != null);
        click(main, tab);
        return main;
    }

    /**
     * Resolves the file a book downloads to, inside the OkDownload folder. Tests use it both to
     * seed books and to check whether they are present.
     */
    private static File file(String name) {
        return new File(OkDownload.getInstance().getFolder(), name);
    }

    /**
     * Only scans children that the RecyclerView has currently attached, so the row must be laid
     * out on the current tab. Children with no content_tv are skipped, and an AssertionError
     * naming the title is thrown when no row matches.
     */
    private static View row(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.list_recycle_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.content_tv);
            if (title != null && name.equals(title.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Taps the row and returns the next started screen as the reader. The book's file must already
     * be present, or the tap must finish its download.
     */
    private BookDetailActivity reader(MainActivity main, String name) throws Exception {
        row(main, name).performClick();
        return nextScreen();
    }

    /**
     * Favourites are stored under "shoucangList" followed by the user name; the method returns
     * null when nothing has been saved.
     */
    private String favourites() {
        return store().getString("shoucangListzhangwei", null);
    }

    /**
     * Reads, through Robolectric's shadow, the resource id that the button's current drawable was
     * created from, so the fav_full and fav_empty states can be compared.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds an event with down time 0, the current uptime and meta state 0. It then runs the main
     * looper so that work posted by the reader is done before the next assertion.
     */
    private static void touch(Activity a, int action, int x, int y) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends only a down and an up event at y = 300, without any move events. For example, swipe(a,
     * -150) goes down at x = 160 and up at x = 10, which these tests treat as a swipe to the next
     * page; a positive dx goes back.
     */
    private static void swipe(Activity a, int dx) {
        touch(a, MotionEvent.ACTION_DOWN, 160, 300);
        touch(a, MotionEvent.ACTION_UP, 160 + dx, 300);
    }

    /** A row downloads its book with progress and opens the reader; a missing file shows the error. */
    @Test
    public void rowDownloadsWithProgressAndOpensTheReaderOrShowsTheMissingFile() throws Exception {
        // Manuals tab with no seeded files, so every book here must be downloaded.
        MainActivity main = main(R.id.tab_shouce_iv);
        row(main, "B737 维护手册").performClick();
        // The B737 manual is not in the served files, so the download fails with the "文件不存在" toast
        // and leaves no file behind.
        waitFor(() -> "文件不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file("b737-amm.pdf").exists());
        // a second download in the same row, once the file is there, shows its percentage too
        File served = new File(data, "files/b737-amm.pdf");
        // Serves a copy of the three-page operations manual under the B737 name so the second tap
        // can succeed; the finally block removes it again so later steps find it missing.
        Files.copy(new File(data, "files/ops-manual-1.pdf").toPath(), served.toPath());
        try {
            // The progress view is taken before the tap, and every text change records whether it
            // was visible at that moment. An empty list would mean no progress was shown; a false
            // entry would mean the percentage changed while hidden.
            TextView percent = row(main, "B737 维护手册").findViewById(R.id.progress_tv);
            List<Boolean> shownPercents = new ArrayList<>();
            onTextChange(percent, text -> shownPercents.add(percent.getVisibility() == View.VISIBLE));
            row(main, "B737 维护手册").performClick();
            nextScreen();
            assertFalse(shownPercents.isEmpty());
            assertFalse(shownPercents.contains(false));
        } finally {
            served.delete();
        }
        // The row view is kept so its progress text can still be read after the reader opens.
        View row = row(main, "运行手册 第一部分");
        row.performClick();
        BookDetailActivity reader = nextScreen();
        // A finished download leaves the row's percentage at "100.00%" with two decimals.
        assertEquals("100.00%", ((TextView) row.findViewById(R.id.progress_tv)).getText().toString());
        assertTrue(file("ops-manual-1.pdf").exists());
        assertEquals(3, ((PDFView) reader.findViewById(R.id.pdfView)).getPageCount());
    }

    /** Favourite saved, previous / next book (the next one downloaded by the reader). */
    @Test
    public void readerSavesFavouritesAndStepsThroughTheBooks() throws Exception {
        // Only the takeoff checklist is seeded, and it is the first book of its list, so the left
        // arrow starts disabled.
        BookDetailActivity reader = reader(main(R.id.tab_jcd_iv, TAKEOFF), "起飞前检查单");
        assertFalse(reader.findViewById(R.id.left_btn).isEnabled());
        click(reader, R.id.fav_btn);
        assertEquals("[\"" + TAKEOFF + "\"]", favourites());
        assertEquals(R.drawable.fav_full, icon(reader, R.id.fav_btn));
        // The landing checklist is not on disk, so moving right makes the reader download it. The
        // wait holds until the preference store's downloaded list records bookid 302.
        click(reader, R.id.right_btn);
        waitFor(() -> store().getString("downloadBookItems", "").contains("\"bookid\":302"));
        assertFalse(reader.findViewById(R.id.right_btn).isEnabled());
        // Each book shows its own favourite state; the newly opened one is unmarked, so the icon
        // is empty.
        assertEquals(R.drawable.fav_empty, icon(reader, R.id.fav_btn));
        click(reader, R.id.fav_btn);
        // Marking appends to the stored array and keeps the earlier entry first.
        assertEquals("[\"" + TAKEOFF + "\",\"" + LANDING + "\"]", favourites());
        click(reader, R.id.left_btn);
        assertFalse(reader.findViewById(R.id.left_btn).isEnabled());
        click(reader, R.id.fav_btn);
        // Unmarking the first book removes only its entry and leaves the landing checklist's.
        assertEquals("[\"" + LANDING + "\"]", favourites());
    }

    /** Lock hides the other buttons and stops back; rotate turns the page a quarter and swaps its box. */
    @Test
    public void readerLocksAndRotates() throws Exception {
        BookDetailActivity reader = reader(main(R.id.tab_jcd_iv, TAKEOFF), "起飞前检查单");
        PDFView pdf = reader.findViewById(R.id.pdfView);
        View root = reader.findViewById(R.id.root_view);
        // One tap turns the page a quarter and stores the angle as 270. The box swaps width and
        // height and is centred vertically: with a 320 by 480 root, the box would be 480 wide, 320
        // high, with a top margin of (480 − 320) / 2 = 80.
        click(reader, R.id.rotate_btn);
        assertEquals(270f, pdf.getRotation(), 0);
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) pdf.getLayoutParams();
        assertEquals(root.getHeight(), box.width);
        assertEquals(root.getWidth(), box.height);
        assertEquals((root.getHeight() - root.getWidth()) / 2, box.topMargin);
        // A second quarter turn gives 180, and the box takes the root's width again.
        click(reader, R.id.rotate_btn);
        assertEquals(180f, pdf.getRotation(), 0);
        assertEquals(root.getWidth(), pdf.getLayoutParams().width);
        // While locked, every other button is hidden and back does not finish the reader;
        // unlocking shows them again and back works.
        click(reader, R.id.lock_btn);
        for (int id : new int[]{R.id.back_btn, R.id.rotate_btn, R.id.fav_btn, R.id.left_btn, R.id.right_btn}) {
            assertFalse(shown(reader, id));
        }
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
        click(reader, R.id.lock_btn);
        assertTrue(shown(reader, R.id.right_btn));
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    /** The 收藏 tab opens the favourites; an unmarked one goes when the reader closes, a gone file at once. */
    @Test
    public void favouritesTabOpensThemAndDropsUnmarkedAndGoneOnes() throws Exception {
        // Both checklists are on disk, but no favourites are stored yet, so the tab only shows a
        // toast.
        MainActivity main = main(R.id.tab_jcd_iv, TAKEOFF, LANDING);
        click(main, R.id.tab_shoucang_iv);
        assertEquals("没有收藏的文件", ShadowToast.getTextOfLatestToast());
        // Writing the array straight into the store makes the tab open the reader on its first
        // entry, with the left arrow disabled.
        store().putString("shoucangListzhangwei", "[\"" + TAKEOFF + "\",\"" + LANDING + "\"]");
        click(main, R.id.tab_shoucang_iv);
        BookDetailActivity reader = nextScreen();
        assertFalse(reader.findViewById(R.id.left_btn).isEnabled());
        // Unmarking changes the icon at once, but the stored array stays whole until the reader
        // closes.
        click(reader, R.id.fav_btn);
        assertEquals(R.drawable.fav_empty, icon(reader, R.id.fav_btn));
        assertEquals("[\"" + TAKEOFF + "\",\"" + LANDING + "\"]", favourites());
        click(reader, R.id.right_btn);
        assertFalse(reader.findViewById(R.id.right_btn).isEnabled());
        assertEquals(R.drawable.fav_full, icon(reader, R.id.fav_btn));
        // Closing the reader drops the unmarked entry.
        click(reader, R.id.back_btn);
        assertEquals("[\"" + LANDING + "\"]", favourites());

        // With the remaining favourite's file deleted, the tab's reader finishes at once, shows a
        // toast, and leaves an empty array "[]".
        file(LANDING).delete();
        click(main, R.id.tab_shoucang_iv);
        assertTrue(nextScreen().isFinishing());
        assertEquals("收藏文件已删除", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", favourites());
    }

    /** Swipes turn pages; past the first or last page they open the neighbouring book, but not past the list's ends. */
    @Test
    public void swipesTurnPagesAndPastTheEndsOpenTheNeighbouringBook() throws Exception {
        // Opens the first checklist with both checklists on disk, so moving to the neighbouring
        // book needs no download.
        BookDetailActivity reader = reader(main(R.id.tab_jcd_iv, TAKEOFF, LANDING), "起飞前检查单");
        // A right swipe at the start of the first book has no book before it, so the reader stays
        // on that first book.
        swipe(reader, 150);
        assertFalse(reader.findViewById(R.id.left_btn).isEnabled());
        // A left swipe reaches the last book, shown by the right arrow turning disabled; the next
        // left swipe has nowhere further to go.
        swipe(reader, -150);
        assertFalse(reader.findViewById(R.id.right_btn).isEnabled());
        swipe(reader, -150);
        // A 50-pixel swipe leaves the reader on the last book, as the right arrow stays disabled.
        swipe(reader, 50);
        assertFalse(reader.findViewById(R.id.right_btn).isEnabled());
        // While locked, a right swipe does not leave the last book; once unlocked, the same swipe
        // goes back to the first.
        click(reader, R.id.lock_btn);
        swipe(reader, 150);
        assertFalse(reader.findViewById(R.id.right_btn).isEnabled());
        click(reader, R.id.lock_btn);
        swipe(reader, 150);
        assertFalse(reader.findViewById(R.id.left_btn).isEnabled());
    }

    /** Each opened book's swipes count from its first page: after a 3-page book, a right swipe goes back to it. */
    @Test
    public void swipesCountFromTheFirstPageOfEachOpenedBook() throws Exception {
        // Favourites list the three-page operations manual first and the landing checklist second.
        MainActivity main = main(R.id.tab_jcd_iv, "ops-manual-1.pdf", LANDING);
        store().putString("shoucangListzhangwei", "[\"ops-manual-1.pdf\",\"" + LANDING + "\"]");
        click(main, R.id.tab_shoucang_iv);
        BookDetailActivity reader = nextScreen();
        // The first two left swipes turn to pages 2 and 3; the third goes past the end and opens
        // the landing checklist, the last favourite.
        for (int i = 0; i < 3; i++) swipe(reader, -150);
        assertFalse(reader.findViewById(R.id.right_btn).isEnabled());
        // A right swipe on the new book's first page goes straight back to the manual, which is
        // the first entry, so the left arrow is disabled.
        swipe(reader, 150);
        assertFalse(reader.findViewById(R.id.left_btn).isEnabled());
    }

    /** A manual shows no favourite or arrows, even after unlocking; swipes only turn its pages. */
    @Test
    public void aManualHasNoFavouriteOrArrowsAndSwipesOnlyTurnItsPages() throws Exception {
        // Locking and unlocking once checks that unlocking does not bring back the favourite
        // button or the arrows for a manual.
        BookDetailActivity reader = reader(main(R.id.tab_shouce_iv, "ops-manual-1.pdf"), "运行手册 第一部分");
        PDFView pdf = reader.findViewById(R.id.pdfView);
        click(reader, R.id.lock_btn);
        click(reader, R.id.lock_btn);
        assertTrue(shown(reader, R.id.rotate_btn));
        for (int id : new int[]{R.id.fav_btn, R.id.left_btn, R.id.right_btn}) assertFalse(shown(reader, id));
        // Pages are counted from 0. On the three-page manual, left swipes give 1, then 2, then
        // stay at 2, because a manual never opens a neighbour; a right swipe returns to 1.
        for (int page : new int[]{1, 2, 2}) {
            swipe(reader, -150);
            assertEquals(page, pdf.getCurrentPage());
        }
        swipe(reader, 150);
        assertEquals(1, pdf.getCurrentPage());
    }

    /** A file that is not a PDF is deleted and said to be broken; the reader still takes taps, and its row downloads the book anew. */
    @Test
    public void aFileThatIsNotAPdfIsDeletedAndTheReaderStillTakesTaps() throws Exception {
        MainActivity main = main(R.id.tab_jcd_iv, LANDING);
        // The takeoff checklist's file holds HTML instead of a PDF.
        Files.write(file(TAKEOFF).toPath(), "<html>404</html>".getBytes());
        BookDetailActivity reader = reader(main, "起飞前检查单");
        // The reader loads no pages, shows the broken-file toast and deletes the file.
        assertEquals(0, ((PDFView) reader.findViewById(R.id.pdfView)).getPageCount());
        assertEquals("文件已损坏，请重新下载", ShadowToast.getTextOfLatestToast());
        assertFalse(file(TAKEOFF).exists());
        // A tap at (5, 5) still reaches the reader and, here, finishes it.
        touch(reader, MotionEvent.ACTION_DOWN, 5, 5);
        touch(reader, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(reader.isFinishing());
        // With the file gone, the row downloads the book again, and the new copy opens with one
        // page.
        BookDetailActivity again = reader(main, "起飞前检查单");
        assertEquals(1, ((PDFView) again.findViewById(R.id.pdfView)).getPageCount());
    }

    /** A row whose download ends after the tab changed, its holder showing another book, opens its own book; in no list, 上一个 does nothing. */
    @Test
    public void aDownloadEndingAfterTheTabChangedOpensItsOwnBook() throws Exception {
        MainActivity main = main(R.id.tab_jcd_iv);
        View row = row(main, "起飞前检查单");
        // Starts the download and switches to the manuals tab before it ends; layoutNow rebinds
        // the recycled row to another book.
        row.performClick();
        main.findViewById(R.id.tab_shouce_iv).performClick();
        layoutNow(main.findViewById(R.id.list_recycle_view));
        assertFalse("起飞前检查单".equals(((TextView) row.findViewById(R.id.content_tv)).getText().toString()));
        // The reader still opens the book whose download was started, not the one the holder shows
        // now.
        BookDetailActivity reader = nextScreen();
        assertEquals("起飞前检查单", ((BookItem) reader.getIntent().getSerializableExtra("openBookDetail")).bookname);
        // The regex allows exactly one object in the downloaded list, and it must carry bookid
        // 301.
        assertTrue(store().getString("downloadBookItems", "").matches("\\[\\{[^}]*\"bookid\":301[^}]*}]"));
        // A reader opened from a row belongs to no list, so the left button does nothing and the
        // reader stays open.
        click(reader, R.id.left_btn);
        assertFalse(reader.isFinishing());
    }
}
