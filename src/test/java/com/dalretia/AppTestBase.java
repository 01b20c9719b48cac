/*
 * Base for Robolectric tests that start WebContainerControllerActivity from a fresh state, drive
 * its main looper while background threads work, and act on its web views. Before each test the
 * Stubs data is reset, and launch then builds the activity through its full start-up and lets it
 * run for half a second. The controller and activity fields it sets are what the other helpers
 * work on. settle and waitUntil both alternate looper steps with short real sleeps, so callbacks
 * that worker threads post to the main thread get run. After each test, static fields of app types
 * found among the compiled classes are nulled so state does not carry into the next test.
 */
package com.dalretia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.bumptech.glide.Glide;

import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.prota_interaction.ProtaController;
import com.dalretia.prota.R;
import com.dalretia.stubs.Stubs;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.PWebView;
import com.dalretia.web_controllers.WebViewController;
import com.dalretia.web_controllers.protaspace.ProtaSpaceController;
import com.dalretia.web_controllers.WebContainerControllerActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Launches the app as Android does, against the stand-in servers, and lets tests play the page and wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<WebContainerControllerActivity> controller;
    protected WebContainerControllerActivity activity;

    @Before
    public void setUpDevice() {
        Stubs.resetData();
        Context app = RuntimeEnvironment.getApplication();
        // A blank DhcpInfo is set on the shadow WifiManager for any app code that reads it.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    }

    protected WebContainerControllerActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), WebContainerControllerActivity.class));
    }

    protected WebContainerControllerActivity launch(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible.
        controller = Robolectric.buildActivity(WebContainerControllerActivity.class, intent).setup();
        activity = controller.get();
        settle(500);
        return activity;
    }

    /** The user's Prota Space has the node clipped (the page keeps it in Storage), so its status is pulled at launch; waits for it. */
    protected void launchKnowingTheNode(String nodeId) {
        // Marking an earlier launch keeps the first-launch guide from starting.
        Util.setAppHasLaunchedOnce();
        Storage.setItem("__clpr__" + nodeId, "{\"nodeId\":\"" + nodeId + "\",\"displayName\":\"Living Room\"}");
        launch();
        // The expected CAS url is the sign that the node's status has arrived; like every
        // waitUntil, this fails after 30 seconds.
        waitUntil("the node's status", () -> ("https://cas.spacehub.example/" + nodeId + "/hello/")
                .equals(ProtaController.getSharedInstance().buildCasUrl(nodeId, "hello")));
    }

    /** Runs the main looper (and its clock) for about the given time while background threads work. */
    protected void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The body runs at least once, and each pass moves the looper clock 50 ms but sleeps only
        // 10 ms, so settle(500) can advance the looper by up to about 2.5 seconds.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before each step, so one that already holds returns without
        // running the looper; the limit is wall-clock time and fail throws an AssertionError.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The web view of the controller of the given class that the container shows (the last of them). */
    protected <T extends WebViewController> T controllerOf(Class<T> cls) {
        ViewGroup container = activity.findViewById(R.id.linearLayout_webController_container);
        T found = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            // found is overwritten on each match, so the last matching child wins and no match
            // gives null.
            if (cls.isInstance(container.getChildAt(i))) found = cls.cast(container.getChildAt(i));
        }
        return found;
    }

    protected PWebView protaSpaceWebView() {
        return controllerOf(ProtaSpaceController.class).getWebView();
    }

    protected static String lastUrl(WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        return shadow.getLastLoadedUrl();
    }

    /** The page calls the app: a prota:// navigation; returns the javascript: answer the app loads back. */
    protected String callNative(WebView webView, String protaUrl) {
        String before = lastUrl(webView);
        // Calls the web view client directly, as the page's navigation would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, protaUrl);
        String method = protaUrl.substring("prota://".length()).split("\\?")[0];
        String prefix = "javascript:Native.results('" + method + "'";
        waitUntil("an answer to " + protaUrl, () -> {
            String url = lastUrl(webView);
            return url != null && url != before && url.startsWith(prefix);
        });
        return lastUrl(webView);
    }

    protected static <T extends Activity> T started(Class<T> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents for other activities are taken off the started queue and dropped during the
        // search, so a later call cannot see them.
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(cls.getName()))) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next == null ? null : Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The app keeps its parts in static shared instances; a new test starts as a new process would. */
    @After
    public void resetSharedInstances() throws Exception {
        if (controller != null) {
            controller.pause().stop();
        }
        for (File file : listClasses(new File("target/classes/com/dalretia"))) {
            String name = file.getPath().replace(File.separatorChar, '/');
            // Turns the file path into a class name from com/dalretia/ onward, e.g.
            // target/classes/com/dalretia/utility/Util.class gives com.dalretia.utility.Util; an
            // inner class keeps its $ suffix.
            name = name.substring(name.indexOf("com/dalretia/"), name.length() - ".class".length()).replace('/', '.');
            Class<?> cls;
            try {
                // Loading with initialize false runs no static initializers, and classes that fail
                // to load are skipped.
                cls = Class.forName(name, false, getClass().getClassLoader());
            } catch (Throwable e) {
                continue;
            }
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Only static non-final fields whose type is a com.dalretia class or interface are
                // nulled, so static strings, collections, primitives and enums keep their values.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && !field.getType().isEnum() && field.getType().getName().startsWith("com.dalretia.")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // This flag is a primitive boolean, which the loop above skips, so it is reset here by
        // name.
        Field connected = ApModeListener.class.getDeclaredField("isConnectedToProta");
        connected.setAccessible(true);
        connected.set(null, false);
        // EventBus is outside the app package; with its default instance nulled, the next
        // getDefault builds a new bus without this test's subscribers.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // A fresh Glide for the next test: a load whose answer the looper reset dropped would hold later identical
        // loads. The old one is not shut down, as threads left from this test may still hand it work.
        Field glide = Glide.class.getDeclaredField("glide");
        glide.setAccessible(true);
        glide.set(null, null);
    }

    private static File[] listClasses(File dir) {
        java.util.List<File> out = new java.util.ArrayList<>();
        java.util.ArrayDeque<File> todo = new java.util.ArrayDeque<>();
        todo.add(dir);
        while (!todo.isEmpty()) {
            // listFiles returns null for a missing or unreadable directory, which is skipped, so a
            // missing classes directory resets nothing.
            File[] files = todo.poll().listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (f.isDirectory()) todo.add(f);
                else if (f.getName().endsWith(".class")) out.add(f);
            }
        }
        return out.toArray(new File[0]);
    }
}
