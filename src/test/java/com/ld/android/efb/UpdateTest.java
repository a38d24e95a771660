/*
 * Tests the update check that runs when the main screen opens. The helper start grants the storage
 * permission and logs in. The helper download waits for the dialog offering version 1.1 and
 * presses its OK button. The helper dialog finds the CustomDialog that is currently showing.
 * Checks also run by hand through EfbApp.INSTANCE.checkUpdate(false), and EfbApp.isUpdateing marks
 * a check in progress. The served version is changed with writeVersion, and file moves in the data
 * folder are undone in finally.
 */
package com.ld.android.efb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ld.android.efb.ui.MainActivity;
import com.ld.android.efb.ui.SplashActivity;
import com.ld.android.efb.update.CustomDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The update check of the main screen. */
public class UpdateTest extends AppTestBase {

    @Test
    public void newerVersionDownloadsWithProgressAndAsksToInstall() throws Exception {
        ProgressBar bar = download().findViewById(R.id.progress);
        Intent[] install = new Intent[1];
        // Polls the next started activity until a VIEW intent appears. The one-element array lets
        // the lambda store it for the checks below.
        waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()));
        // This MIME type is the Android package type, the one that asks the system to install an
        // APK.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The dialog is expected to close once the download has run and the install is requested.
        assertTrue(bar.getProgress() > 0);
        assertNull(dialog());
    }

    /** A missing APK: the error toast, the dialog closes, nothing to install. */
    @Test
    public void missingApkShowsTheError() throws Exception {
        // Moving the served APK away makes the download fail.
        File apk = new File(data, "files/efb-1.1.apk"), moved = new File(data, "moved.apk");
        apk.renameTo(moved);
        try {
            download();
            waitFor(() -> "下载文件错误".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(dialog());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            moved.renameTo(apk);
        }
    }

    /** Same version: the automatic check says nothing, a manual one says so; a manual check while one runs, an unreadable version, 以后再说. */
    @Test
    public void sameVersionAndManualChecks() throws Exception {
        writeVersion("1.0");
        start();
        // The automatic check runs in the background. With an equal version it ends with no dialog
        // and no toast.
        waitFor(() -> !EfbApp.isUpdateing);
        assertNull(dialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        EfbApp.INSTANCE.checkUpdate(false);
        // A second call while the first is running is refused with the busy toast. The first call
        // still ends with the up-to-date toast.
        EfbApp.INSTANCE.checkUpdate(false);
        assertEquals("正在更新，请稍后再试", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "恭喜你，您已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));

        // A quoted, non-numeric version makes the check fail with the error toast.
        writeVersion("\"x\"");
        EfbApp.INSTANCE.checkUpdate(false);
        waitFor(() -> "更新出错了，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));

        writeVersion("1.1");
        EfbApp.INSTANCE.checkUpdate(false);
        waitFor(() -> dialog() != null);
        // Cancelling (以后再说) closes the dialog without downloading.
        dialog().findViewById(R.id.btn_cancel).performClick();
        assertNull(dialog());
        EfbApp.INSTANCE.checkUpdate(false);
        assertFalse(EfbApp.isUpdateing);
    }

    /** Without the storage permission the main screen asks for it and checks once it is granted; a manual check meanwhile asks again, not refused. */
    @Test
    public void theCheckWaitsForTheStoragePermission() throws Exception {
        savedUser("zhangwei", "efb2026");
        Robolectric.setupActivity(SplashActivity.class);
        MainActivity main = nextScreen();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without the permission, the main screen requests write access to storage when it opens.
        assertArrayEquals(storage, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        EfbApp.INSTANCE.checkUpdate(false);
        EfbApp.INSTANCE.checkUpdate(false);
        // While the permission is pending, manual checks show no toast, not even the busy one.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The grant is delivered by calling onRequestPermissionsResult directly, since Robolectric
        // does not answer permission requests by itself. The pending check then runs and shows the
        // update dialog.
        main.onRequestPermissionsResult(107, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> dialog() != null);
    }

    private void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        savedUser("zhangwei", "efb2026");
        Robolectric.setupActivity(SplashActivity.class);
        nextScreen();
    }

    private Dialog download() throws Exception {
        start();
        waitFor(() -> dialog() != null);
        assertTrue(((TextView) dialog().findViewById(R.id.alert_message)).getText().toString().contains("有最新版本 1.1"));
        dialog().findViewById(R.id.btn_ok).performClick();
        return dialog();
    }

    private static Dialog dialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The isShowing test makes a closed dialog count as none, so dialog() returns null
            // once it is dismissed.
            if (d instanceof CustomDialog && d.isShowing()) return d;
        }
        return null;
    }
}
