/*
 * Covers what the splash screen does at launch. With no saved user it opens the login screen, and
 * with a saved user the server accepts it opens the main screen. With a user the server refuses,
 * it clears the stored login and shows an alert before opening login. The last test starts twice:
 * first online to fill the icon cache, then in a fresh offline process with the server's icon
 * folder renamed away, to show the markers still get their icons.
 */
package com.ld.android.efb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;

import com.ld.android.efb.ui.AlertDialog;
import com.ld.android.efb.ui.LoginActivity;
import com.ld.android.efb.ui.MainActivity;
import com.ld.android.efb.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** The start, from the launcher. */
public class StartTest extends AppTestBase {

    @Test
    public void noSavedUserGoesToLogin() throws Exception {
        Robolectric.setupActivity(SplashActivity.class);
        assertTrue(nextScreen() instanceof LoginActivity);
    }

    @Test
    public void savedUserTheServerAcceptsGoesToMain() throws Exception {
        savedUser("zhangwei", "efb2026");
        Robolectric.setupActivity(SplashActivity.class);
        assertTrue(nextScreen() instanceof MainActivity);
    }

    @Test
    public void savedUserTheServerRefusesIsClearedAndToldThenLogin() throws Exception {
        // The server refuses this password. Before the alert is even answered, appuser, the user
        // info and the password record must be gone.
        savedUser("zhangwei", "old-password");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        AlertDialog alert = nextScreen();
        assertTrue(((TextView) alert.findViewById(R.id.msg_tv)).getText().toString().contains("密码已重置"));
        assertNull(store().getString("appuser", null));
        assertNull(store().getString("loginUserInfozhangwei", null));
        // Spaces are stripped because the stored JSON may be formatted; only an empty object
        // passes.
        assertEquals("{}", store().getString("loginRecords", null).replace(" ", ""));
        click(alert, R.id.ok_btn);
        returnResult(splash, alert);
        assertTrue(nextScreen() instanceof LoginActivity);
    }

    @Test
    public void offlineStartShowsTheSavedMarkersWithTheirIcons() throws Exception {
        savedUser("zhangwei", "efb2026");
        Robolectric.setupActivity(SplashActivity.class);
        MainActivity online = nextScreen();
        MapView map = online.findViewById(R.id.mapview);
        waitFor(() -> map.getChildCount() >= 4);
        settle(1000); // downloadAllImg fetches the icons into Glide's disk cache
        online.finish();

        // the next start has no network, and the server no icons: they come from the cache
        freshProcess();
        offline();
        File icons = new File(data, "files"), moved = new File(data, "moved");
        // Renaming the server's files folder makes icon downloads fail, so any icon shown must
        // come from the cache; finally renames it back.
        icons.renameTo(moved);
        try {
            Robolectric.setupActivity(SplashActivity.class);
            MainActivity main = nextScreen();
            MapView offlineMap = main.findViewById(R.id.mapview);
            waitFor(() -> offlineMap.getChildCount() >= 4);
            for (int i = 0; i < offlineMap.getChildCount(); i++) {
                ImageView icon = offlineMap.getChildAt(i).findViewById(R.id.marker_iv);
                // Every marker, not only the first, must have a drawable.
                assertTrue(icon.getDrawable() != null);
            }
        } finally {
            moved.renameTo(icons);
        }
    }
}
