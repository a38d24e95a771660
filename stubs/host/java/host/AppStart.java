// The app's start with Robolectric as its host (the host stands in for a phone): the stand-in server is started and
// `efb.server` points at it, then the launcher ui.SplashActivity runs with EfbApp from the manifest; the screens it
// starts are followed, the one in front is printed and drawn into target/start.png.
// Not a test: run it with `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ld.android.efb.ui.SplashActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before EfbApp is made, so ParamConst reads it
        server = StubServer.start(new File("stubs/server/data"), 0);
        System.setProperty("efb.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Activity front = Robolectric.setupActivity(SplashActivity.class);
        // run the main looper and let background HTTP answer: stop after 2 s with nothing to do, at most 10 s
        for (int i = 0, quiet = 0; i < 100 && quiet < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(cls, next).setup().get();
            }
            boolean busy = next != null || !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO);
            quiet = busy ? 0 : quiet + 1;
        }
        System.out.println("Screen in front: " + front.getClass().getName());

        View decor = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }
}
