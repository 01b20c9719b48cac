package com.dalretia.sidebar;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalretia.AppTestBase;
import com.dalretia.apmode.AddProtaActivity;
import com.dalretia.prota.R;
import com.dalretia.utility.Constants;
import com.dalretia.web_controllers.WebContainerControllerActivity;
import com.dalretia.web_controllers.popup.InternalPageActivity;
import com.dalretia.web_controllers.protaapp.ProtaAppController;
import com.dalretia.widget.PFavoriteAppWidget;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screen tall enough to show three sidebar items. */
@Config(qualifiers = "h900dp")
public class SidebarTest extends AppTestBase {

    /**
     * Node id written into every openApp link built by open and into the widget link the third
     * test expects; it is also passed to launchKnowingTheNode, so the links name that node.
     */
    static final String NODE = "0123456789abcdef0123456789abcdef";

    @Test
    public void openedAppsAreListedNewestFirstAndATapOpensOneAndTheListStaysAfterARelaunch() {
        // Hello is opened twice, and the second open moves it back ahead of Volumio. The expected
        // list is therefore [Hello, Volumio]: each app appears once, ordered by its last access.
        launchKnowingTheNode(NODE);
        open("hello");
        open("volumio");
        open("hello");

        openDrawer();
        assertEquals(Arrays.asList("Hello", "Volumio"), appNames());
        // After the reorder, row 1 is Volumio; a relative access time of Just Now is expected
        // right after it was opened.
        View volumio = row(1);
        assertEquals("Living Room", text(volumio, R.id.textView_sidebarItem_displayName));
        assertEquals("Just Now", text(volumio, R.id.textView_sidebarItem_lastAccessedTime));

        // widgetUpdates counts every update broadcast since start, so the baseline is taken now.
        // The tap must add exactly two: one as the app opens and one as the drawer closes.
        long updates = widgetUpdates();
        volumio.performClick();
        render("the drawer closed", () -> !drawer().isDrawerOpen(GravityCompat.START));
        waitUntil("the widget updates of the open and the close", () -> widgetUpdates() == updates + 2);
        ProtaAppController shown = controllerOf(ProtaAppController.class);
        assertEquals("volumio", shown.getAppName());
        assertEquals(View.VISIBLE, shown.getVisibility());

        // A fresh launch must restore the order from storage; Volumio, tapped last, now comes
        // first.
        controller.pause().stop().destroy();
        launch();
        openDrawer();
        assertEquals(Arrays.asList("Volumio", "Hello"), appNames());
    }

    @Test
    public void editModeTogglesFavouritesReordersWithinAGroupAndRemovesAfterAsking() {
        launchKnowingTheNode(NODE);
        open("hello");
        ProtaAppController volumioApp = open("volumio");
        open("transmission");
        openDrawer();
        // Newest first: Transmission, then Volumio, then Hello.
        assertEquals(Arrays.asList("Transmission", "Volumio", "Hello"), appNames());

        toggleEditMode();
        // Row 2 is Hello; starring it makes it a favourite, while in edit mode it stays at the
        // bottom.
        row(2).findViewById(R.id.imageButton_sidebarItem_favButton).performClick();

        // Dragging row 0 onto row 1 swaps the two non-favourites.
        drag(0, 1);
        assertEquals(Arrays.asList("Volumio", "Transmission", "Hello"), appNames());
        // Transmission cannot be dropped onto Hello's row because Hello is in the favourite group,
        // so the order is unchanged.
        drag(1, 2);
        assertEquals("no drop into the favourites", Arrays.asList("Volumio", "Transmission", "Hello"), appNames());

        // Row 0 is now Volumio; removing it must be confirmed in a dialog, and confirming destroys
        // that app's WebView.
        row(0).findViewById(R.id.imageButton_sidebarItem_removeItem).performClick();
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove ?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        render("the item removed", () -> list().getAdapter().getItemCount() == 2);
        assertTrue(shadowOf(volumioApp.getWebView()).wasDestroyCalled());

        // Leaving edit mode moves the favourite Hello to the top, where its favourite icon shows;
        // Transmission's icon is gone.
        toggleEditMode();
        assertEquals(Arrays.asList("Hello", "Transmission"), appNames());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imageView_sidebarItem_appIconFavoriteStatus).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.imageView_sidebarItem_appIconFavoriteStatus).getVisibility());

        controller.pause().stop().destroy();
        launch();
        openDrawer();
        assertEquals(Arrays.asList("Hello", "Transmission"), appNames());
    }

    @Test
    public void closingTheDrawerUpdatesTheWidgetWhoseTapOpensTheFavouriteApp() {
        launchKnowingTheNode(NODE);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int widgetId = widgets.createWidget(PFavoriteAppWidget.class, R.layout.widget);
        View widget = widgets.getViewFor(widgetId);
        // A new widget starts with the empty label showing and the app slots hidden.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.label_widget_empty).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.layout_widget_apps).getVisibility());

        open("hello");
        open("volumio");
        openDrawer();
        toggleEditMode();
        // With Volumio opened last, row 1 is Hello, which becomes the only favourite. Closing the
        // drawer with the close button is what sends the widget update.
        row(1).findViewById(R.id.imageButton_sidebarItem_favButton).performClick();
        activity.findViewById(R.id.imageButton_sidebar_close).performClick();
        render("the widget updated", () -> "Living Room".equals(text(widgets.getViewFor(widgetId), R.id.label_widget_app1)));

        widget = widgets.getViewFor(widgetId);
        assertEquals(View.GONE, widget.findViewById(R.id.label_widget_empty).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.layout_widget_app1).getVisibility());
        // One favourite fills slot one, and slot two stays INVISIBLE rather than GONE, so the
        // layout keeps its space.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.layout_widget_app2).getVisibility());
        assertFalse(text(widget, R.id.label_widget_app_time1).isEmpty());

        widget.findViewById(R.id.button_widget_app1).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("prota://openapp?nodeId=" + NODE + "&appName=hello", tap.getDataString());
        assertEquals(WebContainerControllerActivity.class.getName(),
                activity.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        controller.pause().stop().destroy();
        // Launching cold with a copy of that intent, addressed to the activity it resolved to,
        // must open the favourite app, Hello.
        launch(new Intent(tap).setClass(RuntimeEnvironment.getApplication(), WebContainerControllerActivity.class));
        waitUntil("the hello app", () -> controllerOf(ProtaAppController.class) != null
                && controllerOf(ProtaAppController.class).getAppName().equals("hello"));
    }

    @Test
    public void theDrawerButtonsAndTheFirstTimeInstruction() {
        // No launched-once flag is set here, so this is a first launch: the drawer starts open,
        // the guide page is started and the first-time instruction shows.
        launch();
        assertTrue("the first launch opens the drawer", drawer().isDrawerOpen(GravityCompat.START));
        // The guide page started by the first launch is dropped, so the later
        // getNextStartedActivity calls see only what the button taps start.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // and the guide page
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_sidebar_fisrtTimeInstruction).getVisibility());
        assertEquals("by Acme Labs v1.2.0", text(activity.getWindow().getDecorView(), R.id.textView_sidebar_version));

        activity.findViewById(R.id.button_sidebar_quickGuideIcon).performClick();
        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InternalPageActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(Constants.GUIDE_PAGE_URL, guide.getStringExtra("request"));
        activity.findViewById(R.id.button_sidebar_supportIcon).performClick();
        Intent support = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://support.example", support.getDataString());

        activity.findViewById(R.id.imageButton_sidebar_close).performClick();
        render("the drawer closed", () -> !drawer().isDrawerOpen(GravityCompat.START));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_sidebar_fisrtTimeInstruction).getVisibility());
        // Closing the drawer sends this test's first widget update.
        waitUntil("the widget update", () -> widgetUpdates() == 1);

        swipeDrawerOpen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton_sidebar_plus).getVisibility());
        activity.findViewById(R.id.imageButton_sidebar_plus).performClick();
        // Activities may be started before Add Prota, so each poll pops the next one until Add
        // Prota appears.
        waitUntil("Add Prota", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(AddProtaActivity.class.getName());
        });

        controller.pause().stop().destroy();
        // Relaunching on the FTL page, with the node id in the fragment, checks the sidebar
        // variant shown for that page.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.FTL_URL + "/#nid=" + NODE)).setClass(RuntimeEnvironment.getApplication(), WebContainerControllerActivity.class));
        waitUntil("the ftl page", () -> lastUrl(protaSpaceWebView()).startsWith(Constants.FTL_URL));
        swipeDrawerOpen();
        assertEquals("no plus on ftl pages", View.GONE, activity.findViewById(R.id.imageButton_sidebar_plus).getVisibility());
        // Home loads the hub root in the same WebView and closes the drawer.
        activity.findViewById(R.id.imageButton_sidebar_home).performClick();
        assertEquals("https://spacehub.example", lastUrl(protaSpaceWebView()));
        render("the drawer closed", () -> !drawer().isDrawerOpen(GravityCompat.START));
    }

    /** The Prota Space page asks to open an app. */
    private ProtaAppController open(String appName) {
        // The controller shown after the link is handled is returned, so callers can keep the app
        // that was just opened.
        WebView page = protaSpaceWebView();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "prota://openApp?nodeId=" + NODE + "&appName=" + appName);
        return controllerOf(ProtaAppController.class);
    }

    /** APPWIDGET_UPDATE broadcasts the app has sent so far. */
    private static long widgetUpdates() {
        // Counts over every broadcast recorded so far, so callers compare against a count taken
        // before the action.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())).count();
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.activity_webController);
    }

    private void openDrawer() {
        drawer().openDrawer(GravityCompat.START);
        render("the drawer open", () -> drawer().isDrawerOpen(GravityCompat.START));
    }

    /** A finger drags the drawer out from the left edge. */
    private void swipeDrawerOpen() {
        long start = SystemClock.uptimeMillis();
        // The gesture goes down at x=2, inside the drawer's edge zone. Ten moves of 25 px, 16 ms
        // apart, follow, so step 10 reaches 2 + 10·25 = 252, and the finger lifts at x=252 after
        // 200 ms.
        drawer().dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 2, 300, 0));
        for (int step = 1; step <= 10; step++) {
            drawer().dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16, MotionEvent.ACTION_MOVE, 2 + step * 25, 300, 0));
        }
        drawer().dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, 252, 300, 0));
        render("the drawer open", () -> drawer().isDrawerOpen(GravityCompat.START));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView_sidebar_sidebarItems);
    }

    private List<String> appNames() {
        List<String> names = new ArrayList<>();
        // Reads only bound rows; row needs a view holder at every position, which the h900dp
        // config makes room for with three items.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) names.add(text(row(i), R.id.textView_sidebarItem_appName));
        return names;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void toggleEditMode() {
        activity.findViewById(R.id.imageButton_sidebar_edit).performClick();
        // The mode is read right after the click, and the wait lasts until row 0's move handle is
        // visible exactly when editing and layout has settled. At least one item must be listed.
        boolean editing = SidebarFragment.getSharedInstance().isEditMode;
        render("the edit buttons", () -> {
            RecyclerView.ViewHolder first = list().findViewHolderForAdapterPosition(0);
            return first != null && !list().isLayoutRequested()
                    && (first.itemView.findViewById(R.id.imageButton_sidebarItem_moveButton).getVisibility() == View.VISIBLE) == editing;
        });
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits while the screen draws frames (drawer and list animations run as the views are drawn). */
    private void render(String what, BooleanSupplier condition) {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the root's current size, so the root must already be laid out; a zero
        // width or height makes createBitmap throw.
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        waitUntil(what, () -> {
            root.draw(screen);
            return condition.getAsBoolean();
        });
    }

    /** Drags an item by its move handle onto the row of another, frame by frame, and lets it go. */
    private void drag(int from, int to) {
        View row = row(from);
        View handle = row.findViewById(R.id.imageButton_sidebarItem_moveButton);
        int[] listAt = new int[2];
        int[] handleAt = new int[2];
        list().getLocationInWindow(listAt);
        handle.getLocationInWindow(handleAt);
        // Touch coordinates are made relative to the list, because the events are dispatched to
        // the list and not to the window.
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
        // Each row step is overshot by 30% so the finger lands well inside the target row. For
        // example, 0→1 with 100 px rows moves 130 px, and 1→0 moves -130 px.
        float distance = (to - from) * row.getHeight() * 1.3f;
        long start = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 8; step++) {
            // The move goes down in eighths, 20 ms apart, and five looper tasks run between moves
            // so the drag manager can scroll and animate as in real frames.
            list().dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, x, y + distance * step / 8, 0));
            for (int frame = 0; frame < 5; frame++) shadowOf(Looper.getMainLooper()).runOneTask();
        }
        list().dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, x, y + distance, 0));
        // The drop is complete only when dragging has ended, item animations have stopped and no
        // layout is pending.
        render("the item dropped", () -> !SidebarFragment.getSharedInstance().dragMgr.isDragging()
                && !list().isAnimating() && !list().isLayoutRequested());
    }
}
