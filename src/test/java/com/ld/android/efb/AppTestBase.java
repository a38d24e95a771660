package com.ld.android.efb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;
import com.lzy.okgo.request.BaseRequest;
import com.lzy.okserver.OkDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import stubserver.StubServer;

/**
 * The app as the launcher starts it, against the stand-in server, with helpers that act as a user would.
 * Users of the server's data: zhangwei / efb2026 and lina / pilot123.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;
    protected static File data;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) return;
        // a copy of the shipped data, so a test may change it
        data = java.nio.file.Files.createTempDirectory("efbdata").toFile();
        copy(new File("stubs/server/data"), data);
        server = StubServer.start(data, 0);
        System.setProperty("efb.server", server.url());
    }

    private static void copy(File from, File to) throws Exception {
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                t.mkdirs();
                copy(f, t);
            } else {
                java.nio.file.Files.copy(f.toPath(), t.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The app's statics outlive a test under Robolectric: start each test as a fresh process would. */
    @Before
    public void freshProcess() throws Exception {
        clear(ShareStoreManager.class, "mShareStoreManager", null);
        // Glide keeps the first test's application, and its disk cache, in statics
        clear(Glide.class, "glide", null);
        clear(RequestManagerRetriever.class, "applicationManager", RequestManagerRetriever.get());
        EfbApp.airports = null;
        EfbApp.allBookItems = null;
        EfbApp.showBooks.clear();
        EfbApp.allDownloadTask.clear();
        EfbApp.isBookRefresh = false;
        EfbApp.isUpdateing = false;
        EfbApp.ignoreUpdate = false;
        OkDownload.getInstance().removeAll();
        writeVersion("1.1");
    }

    /** Requests still running answer within this test, not in the next one's looper. */
    @After
    public void finishRequests() throws Exception {
        Field client = BaseRequest.class.getDeclaredField("CLIENT");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(null)).dispatcher();
        waitFor(() -> dispatcher.runningCallsCount() == 0);
    }

    private static void clear(Class<?> cls, String field, Object owner) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, null);
    }

    protected static void writeVersion(String version) throws Exception {
        java.nio.file.Files.write(new File(data, "version.json").toPath(), ("{\"version\": " + version
                + ", \"url\": \"efb-1.1.apk\", \"description\": \"1. 修复已知问题\"}").getBytes("UTF-8"));
    }

    protected SharedStore store() {
        return ShareStoreManager.getInstance(RuntimeEnvironment.getApplication()).getAppShareStore();
    }

    /** A user saved as a login leaves it: name, password record and profile. */
    protected void savedUser(String user, String pwd) {
        store().putString("appuser", user);
        store().putString("loginRecords", "{\"" + user + "\":\"" + pwd + "\"}");
        store().putString("loginUserInfo" + user, "{\"name\":\"" + user + "\",\"usercode\":\"FA1001\",\"company\":\"东方通用航空\"}");
    }

    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, letting background work (HTTP, downloads) answer, until cond holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Lets the looper and background work run for a while with nothing to wait for. */
    protected static void settle(int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) waitStep();
    }

    private static void waitStep() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private Intent next;

    /** Waits for the next screen of the app that it starts (not a system intent) and opens it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T nextScreen() throws Exception {
        waitFor(() -> (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next.getComponent() != null);
        Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Opens a screen the way the app would start it. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    protected void returnResult(Activity parent, Activity child) {
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Calls changed with each new text of the view, as it is set. */
    protected static void onTextChange(TextView view, Consumer<String> changed) {
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                changed.accept(s.toString());
            }
        });
    }

    /** Lays the list out at once, as its next frame would, binding its rows to the items they now show. */
    protected static void layoutNow(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.isEnabled());
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
