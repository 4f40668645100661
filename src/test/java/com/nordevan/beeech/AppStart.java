/*
 * Starts the app's launcher activity under Robolectric against a local BeeechServer loaded with
 * the sample data file. System properties point the app's server and Graph addresses at that
 * server. The test then runs the main looper for about three seconds, prints every visible
 * non-empty text, and writes a PNG of the window.
 */
package com.nordevan.beeech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.beeech.server.BeeechServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (run only when asked, see README): the launcher activity as the host starts it, with
 * the server replacement on the sample data; prints the visible text, saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server choose a free port, which getPort reads back for the URLs below.
        BeeechServer server = new BeeechServer(0, new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")), "UTF-8"),
                1, "", "");
        // The base ends in "/" because endpoint paths are appended to it directly. It is set
        // before the launch, since the app reads it when its classes first load.
        System.setProperty("beeech.server", "http://127.0.0.1:" + server.getPort() + "/");
        System.setProperty("facebook.graph", "http://127.0.0.1:" + server.getPort());
        // Keeps an account given on the command line; otherwise "100" is used.
        System.setProperty("facebook.account", System.getProperty("facebook.account", "100"));

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // 300 rounds of idling with a 10 ms sleep give background network threads about 3 s to
        // post their results to the main looper.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        View root = activity.getWindow().getDecorView();
        print(root);
        // The bitmap matches the decor view's laid-out size, and the NATIVE graphics mode makes
        // draw render real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The "target" directory must already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text are printed, and in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
