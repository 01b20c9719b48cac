package com.dalretia.apmode;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalretia.AppTestBase;
import com.dalretia.utility.Util;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Plays Android for the AP-mode screens the app starts with startActivity. */
abstract class ApModeTestBase extends AppTestBase {

    /**
     * Runs before every test, so each one starts as if the app had launched before.
     */
    @Before
    public void notFirstLaunch() {
        Util.setAppHasLaunchedOnce();
    }

    /**
     * The node id the stub device reports, expected in intents and urls.
     */
    static final String NODE = "0123456789abcdef0123456789abcdef";

    /**
     * Running screens keyed by class name, kept in start order so they are torn down in that
     * order.
     */
    private final Map<String, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();

    /** Starts what the app asked for: a new screen is created and resumed; a running one (REORDER_TO_FRONT |
     *  SINGLE_TOP) gets the intent, and is destroyed when that makes it finish. */
    @SuppressWarnings("unchecked")
    protected void deliverStartedActivities() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component, such as the Wi-Fi settings action, are dropped and
            // never built.
            if (next.getComponent() == null) continue;
            String name = next.getComponent().getClassName();
            ActivityController<? extends Activity> running = screens.get(name);
            if (running != null) {
                running.newIntent(next);
                // A screen that finishes on the new intent is torn down and removed, so screen()
                // returns null and waitUntilClosed ends.
                if (running.get().isFinishing()) {
                    running.pause().stop().destroy();
                    screens.remove(name);
                }
            } else if (!next.getBooleanExtra("finish", false)) {
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
                    // setup() creates, starts and resumes the screen with the intent as its own.
                    screens.put(name, Robolectric.buildActivity(cls, next).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The screen of that class the app has on top of Prota Space, or null. */
    protected <T extends Activity> T screen(Class<T> cls) {
        ActivityController<? extends Activity> running = screens.get(cls.getName());
        return running == null ? null : cls.cast(running.get());
    }

    protected <T extends Activity> T waitForScreen(Class<T> cls) {
        waitUntil(cls.getSimpleName() + " on screen", () -> {
            // The app's startActivity only queues intents, so each poll delivers them before
            // looking.
            deliverStartedActivities();
            return screen(cls) != null;
        });
        return screen(cls);
    }

    protected void waitUntilClosed(Class<? extends Activity> cls) {
        waitUntil(cls.getSimpleName() + " closed", () -> {
            deliverStartedActivities();
            return screen(cls) == null;
        });
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T waitForView(Activity screen, int id) {
        waitUntil(screen.getResources().getResourceEntryName(id) + " on screen", () -> screen.findViewById(id) != null);
        return (T) screen.findViewById(id);
    }

    /** That screen is made anew from its saved state, as a rotation does; returns the new one. */
    protected <T extends Activity> T rotate(Class<T> cls) {
        // The screen must be running; otherwise the map lookup gives null and this throws.
        return cls.cast(screens.get(cls.getName()).recreate().get());
    }

    /** The user comes back to that screen (e.g. from the phone's Wi-Fi settings). */
    protected void resume(Class<? extends Activity> cls) {
        // Pause and resume without stop; the screen must be running.
        screens.get(cls.getName()).pause().resume();
    }

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> running : screens.values()) {
            running.pause().stop().destroy();
        }
        screens.clear();
    }
}
