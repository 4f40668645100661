package com.nordevan.beeech;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.facebook.Session;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.beeech.server.BeeechServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test against the server replacement with the test data (people.json), on one port
 * for the whole run since the app reads its address once; nobody is signed in at the start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerFixture {

    protected BeeechServer server;

    @Before
    public void startServer() throws Exception {
        restartServer(1);
        Session.setActiveSession(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A new server (all state gone) whose status call answers the given service state. */
    protected void restartServer(int status) throws Exception {
        if (server != null) {
            server.stop();
        }
        String data;
        try (InputStream in = ServerFixture.class.getResourceAsStream("/people.json")) {
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        server = new BeeechServer(Integer.getInteger("test.port", 0), data, status, "メンテナンス中です", "http://localhost/info");
        if (System.getProperty("test.port") == null) {
            System.setProperty("test.port", String.valueOf(server.getPort()));
            System.setProperty("beeech.server", "http://127.0.0.1:" + server.getPort() + "/");
            System.setProperty("facebook.graph", "http://127.0.0.1:" + server.getPort());
        }
    }

    /** Calls the beeech API as the user fbId would, e.g. call("conreq", "1002", "&FreID=1001&Connection=L&Message=hi"). */
    protected static JSONObject call(String api, String fbId, String more) throws Exception {
        URL url = new URL(System.getProperty("beeech.server") + api + "?FBID=" + fbId + "&Digest=" + Utilitys.SHA1(fbId) + more);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers the users with the server. */
    protected static void regist(String... fbIds) throws Exception {
        for (String fbId : fbIds) {
            call("regist", fbId, "&Sex=1");
        }
    }

    /** MainActivity as sign-in opens it, for the user fbId, signed in. */
    protected static ActivityController<MainActivity> startMain(String fbId) {
        Session.openForAccount(fbId);
        ShadowAlertDialog.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fbID", fbId);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Signs in 9999 (registered, but unknown to the Graph API, whose queries then answer errors) and
     * opens the tab once the friends tab has shown the error of its failed query.
     */
    protected static MainActivity openTabAsUnknown(int tab) throws Exception {
        regist("9999");
        MainActivity activity = startMain("9999").get();
        idleUntil(() -> showsDialog(activity.getString(R.string.ALERT_DIALOG_SYSTEM_ERROR)));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(tab));
        return activity;
    }

    /** Volley's dispatcher threads now running. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof CacheDispatcher || t instanceof NetworkDispatcher).count();
    }

    /** Whether a dialog with this message is showing. */
    protected static boolean showsDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (the app's calls answer on other threads). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
