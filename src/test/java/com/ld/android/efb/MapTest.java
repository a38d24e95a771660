/*
 * Exercises the airport map on the main screen. The helper openMain logs in a saved user, waits
 * until the MapView holds its markers and lets the map settle. Tests then press the on-screen zoom
 * and locate buttons by their text, or tap markers or the map itself. The helper marker finds a
 * marker view by its visible label and iconWidth reads the first marker's icon width. Together
 * these let zoom check, after each press, whether the markers were replaced, whether labels show,
 * and the icon size. Changes to the books fixture or to a system property are undone in finally.
 */
package com.ld.android.efb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.ld.android.efb.adapter.BookItem;
import com.ld.android.efb.ui.MainActivity;
import com.ld.android.efb.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/** The map. */
public class MapTest extends AppTestBase {

    private MainActivity main;
    private MapView map;

    private void openMain() throws Exception {
        savedUser("zhangwei", "efb2026");
        Robolectric.setupActivity(SplashActivity.class);
        main = nextScreen();
        map = main.findViewById(R.id.mapview);
        // At least four children means the markers are drawn; settle gives animations time to end
        // before any assertion.
        waitFor(() -> map.getChildCount() >= 4);
        settle(1500);
    }

    private void press(String button) {
        ArrayList<View> found = new ArrayList<>();
        // Buttons are located by their visible text, and the first match is used.
        main.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private View marker(String name) {
        for (int i = 0; i < map.getChildCount(); i++) {
            TextView text = map.getChildAt(i).findViewById(R.id.marker_tv);
            // Hidden labels are skipped, so a marker can be found by name only at a zoom where
            // names are shown.
            if (text.getVisibility() == View.VISIBLE && text.getText().toString().equals(name)) return map.getChildAt(i);
        }
        // Failing with the name makes it clear in the report which marker was missing.
        throw new AssertionError(name);
    }

    private int iconWidth() {
        return ((ImageView) map.getChildAt(0).findViewById(R.id.marker_iv)).getDrawable().getIntrinsicWidth();
    }

    private void zoom(String button, boolean redrawn, int names, int width) {
        View before = map.getChildAt(0);
        press(button);
        // A different first child means the markers were redrawn; the same view object means they
        // were kept.
        assertEquals(redrawn, before != map.getChildAt(0));
        waitFor(() -> map.getChildCount() == 4);
        // names is a visibility constant, VISIBLE or GONE, compared with the label's visibility.
        assertEquals(names, map.getChildAt(0).findViewById(R.id.marker_tv).getVisibility());
        assertEquals(width, iconWidth());
    }

    private void tapMap() {
        // A down and an up at (1,1), with no move in between, make a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
    }

    /** Zoomed in, the markers are named; a disabled airport's does nothing, another lists its charts. */
    @Test
    public void namedMarkersListTheirAirportsCharts() throws Exception {
        Path books = new File(data, "books.json").toPath();
        String shipped = new String(Files.readAllBytes(books), "UTF-8");
        // Every "bookcategoryid": 2 in the shipped books is rewritten to 4. The original text is
        // written back in finally.
        Files.write(books, shipped.replace("\"bookcategoryid\": 2,", "\"bookcategoryid\": 4,").getBytes("UTF-8"));
        try {
            openMain();
            press("放大");
            waitFor(() -> map.getChildCount() == 4);
            View list = main.findViewById(R.id.list_content_v);
            // Once zoomed in, names are shown. The test expects this marker's tap to leave the
            // list hidden.
            marker("盐城南洋").performClick();
            assertEquals(View.GONE, list.getVisibility());
            marker("连云港花果山\nLianyungang Huaguoshan").performClick();
            assertEquals(View.VISIBLE, list.getVisibility());
            StringBuilder listed = new StringBuilder();
            for (BookItem book : EfbApp.showBooks) listed.append(book.bookid).append(' ');
            // The shown list must be exactly books 101 and 103, in that order.
            assertEquals("101 103 ", listed.toString());
        } finally {
            Files.write(books, shipped.getBytes("UTF-8"));
        }
    }

    /** The locate button centres the map on the device position. */
    @Test
    public void locateCentresOnTheDevice() throws Exception {
        // The property sets the position the locate button is expected to centre on. It is cleared
        // in finally so it does not affect other tests.
        System.setProperty("efb.location", "33.6,118.2");
        try {
            openMain();
            // The map must start elsewhere, or the check after locate would prove nothing.
            assertNotEquals(33.6, map.getMap().getMapStatus().target.latitude, 0.001);
            press("定位");
            LatLng centre = map.getMap().getMapStatus().target;
            assertEquals(33.6, centre.latitude, 0.001);
            assertEquals(118.2, centre.longitude, 0.001);
        } finally {
            System.clearProperty("efb.location");
        }
    }

    /** Zoom bands: to 6.5 half-size icons, to 8.7 no names, above names; redrawn only when the band changes. */
    @Test
    public void zoomBandsRedrawOnlyOnChange() throws Exception {
        openMain();
        int full = iconWidth();
        // Each call is one press with its expected outcome. The first zoom-in changes band and
        // shows names, and more presses inside a band keep the markers. Zooming out first drops
        // the names, then halves the icons. Zooming back in restores full-size icons.
        zoom("放大", true, View.VISIBLE, full);
        zoom("放大", false, View.VISIBLE, full);
        zoom("缩小", false, View.VISIBLE, full);
        zoom("缩小", true, View.GONE, full);
        zoom("缩小", false, View.GONE, full);
        zoom("缩小", true, View.GONE, full / 2);
        zoom("缩小", false, View.GONE, full / 2);
        zoom("放大", true, View.GONE, full);
    }

    /** A map tap first closes the settings menu, the next hides the list and deselects its tab. */
    @Test
    public void mapTapClosesMenuThenList() throws Exception {
        openMain();
        click(main, R.id.tab_hangtu_iv);
        click(main, R.id.tab_set_iv);
        View list = main.findViewById(R.id.list_content_v), menu = main.findViewById(R.id.setting_menu_view);
        // The first tap only closes the settings menu, and the list stays open.
        tapMap();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The second tap hides the list and clears the chart tab's selection.
        tapMap();
        assertEquals(View.GONE, list.getVisibility());
        assertFalse(main.findViewById(R.id.tab_hangtu_iv).isSelected());
    }
}
