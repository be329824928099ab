package com.android.zonekey.eclassroom.eclassroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.bean.GlobalParams;
import com.android.zonekey.eclassroom.eclassroom.ui.HomeActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.LoginActivity;
import com.android.zonekey.eclassroom.eclassroom.ui.SettingActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in and drives the app from its launcher, as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    protected static String address() {
        return "127.0.0.1:" + backend.getPort();
    }

    /** POSTs a JSON body to the backend, as the app does, and returns the 200 reply's body. */
    protected static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + address() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Whether a list screen shows its empty text beside the refresh layout. */
    protected static boolean emptyViewShown(View root) {
        ViewGroup frame = (ViewGroup) root.findViewById(R.id.refresh_load_layout).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    @Before
    public void resetGlobalParams() throws Exception {
        for (Field f : GlobalParams.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            }
        }
        ShadowToast.reset();
    }

    /** Runs the main looper until the condition holds; the backend answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits as a drawn screen does on a device: a frame (layout and drawing) comes only every 15 ms,
     * and what the main thread gets between two frames runs before the next one. Returns as soon as
     * the condition holds, before the frame that follows.
     */
    protected static void waitBetweenFrames(BooleanSupplier condition) {
        ShadowChoreographer.setPaused(true);
        waitAsTimePasses(condition);
    }

    /** Waits as waitFor does, the clock moving on meanwhile, so frames a paused choreographer holds come too. */
    protected static void waitAsTimePasses(BooleanSupplier condition) {
        waitFor(() -> {
            if (condition.getAsBoolean()) return true;
            // less than a frame's time, so a frame that a task of this step asks for comes in a later step
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return false;
        });
    }

    /** A finger on the list moves up by the given pixels, then is taken off without a fling. */
    protected static void drag(View list, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, y - dy, 0));
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity the given one started last, which must be of the given class, launched. */
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return launch(cls, next);
    }

    protected static <T extends Activity> T waitAndFollow(Activity from, Class<T> cls) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from, cls);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The server screen from the launcher: types the address and saves it; back on login. */
    protected static LoginActivity setServer(String address) {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.setting_tv);
        SettingActivity setting = follow(login, SettingActivity.class);
        type(setting, R.id.domain_et, address);
        click(setting, R.id.save_btn);
        return waitAndFollow(setting, LoginActivity.class);
    }

    /** Sets the server to the stand-in and logs in; returns the home screen. */
    protected static HomeActivity login(String user, String password, boolean remember) {
        LoginActivity login = setServer(address());
        type(login, R.id.login_name_et, user);
        type(login, R.id.password_et, password);
        ((android.widget.CheckBox) login.findViewById(R.id.check_box)).setChecked(remember);
        click(login, R.id.login_btn);
        return waitAndFollow(login, HomeActivity.class);
    }

    /** A user's pull on the list's top: the layout shows its spinner and hands it to its refresh listener. */
    protected static void pullToRefresh(View layout) {
        ((SwipeRefreshLayout) layout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /**
     * Stops the stand-in and answers on its port instead, each request with the body given for its
     * path, as a server that is up but broken does. The caller stops it and starts a new backend.
     */
    protected static HttpServer answerInstead(UnaryOperator<String> bodyForPath) throws IOException {
        int port = backend.getPort();
        backend.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            byte[] b = bodyForPath.apply(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        return server;
    }
}
