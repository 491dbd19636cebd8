/*
 * Drives PiActivity through Robolectric and checks the main screen from the outside: the URL the
 * web view was last told to load, what the toolbar, floating button and status views show, and
 * what lands in the "PiActivity" shared preferences. The static helpers start the activity, find
 * views and advance the paused main looper's clock, and ServerDialogsTest and TrialTest reuse
 * them. Each test writes any stored preferences before start(), because the activity reads them
 * while it is being set up. Timed behaviour is checked by idling the looper for a set number of
 * milliseconds.
 */
package com.teltator.music314;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen, started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PiActivityTest {
    /**
     * The bundled help page; it is loaded when no server is stored and when help is chosen from
     * the menu.
     */
    static final String TIPS = "file:///android_asset/tips.html";

    static SharedPreferences prefs() {
        // This is the store PiActivity reads and writes. It starts empty in every test, which is
        // why the first start counts 1.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("PiActivity", Context.MODE_PRIVATE);
    }

    static ActivityController<PiActivity> start() {
        // setup() runs create, start, postCreate, resume and visible, so the views are attached
        // and laid out when the tests inspect them.
        return Robolectric.buildActivity(PiActivity.class).setup();
    }

    static WebView web(PiActivity a) {
        return a.findViewById(R.id.web_view);
    }

    static String loaded(PiActivity a) {
        // Returns what the shadow recorded from loadUrl, not what an engine rendered; it is null
        // when nothing was loaded.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static void idle(long millis) {
        // Moves the looper's clock forward and runs every task due by then; idle(0) runs only the
        // tasks that are already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int visibility(PiActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static FloatingActionButton fab(PiActivity a) {
        return a.findViewById(R.id.fab);
    }

    static int fabIcon(PiActivity a) {
        // The icon is identified by the resource id its drawable was created from, which the
        // shadow records.
        return shadowOf(fab(a).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startWithoutServerShowsHelpAndRecordsTheStart() {
        PiActivity a = start().get();
        Toolbar toolbar = a.findViewById(R.id.my_toolbar);
        assertEquals(a.getString(R.string.app_name), toolbar.getTitle());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_servers));
        assertTrue(a.getSupportActionBar().isShowing());
        assertSame(a.webFragment,
                a.getSupportFragmentManager().findFragmentById(R.id.placeholder));
        assertSame(a.findViewById(R.id.top_view), a.filterView.getParent());
        assertEquals(TIPS, loaded(a));
        assertEquals(1, prefs().getLong("timesLaunched", 0));
        // Only the key's presence is checked, because its value is the wall-clock time at start.
        assertTrue(prefs().contains(PiActivity.INSTALL_MILLIS_KEY));
    }

    @Test
    public void startWithStoredServerLoadsIt() {
        prefs().edit().putString("serverDomain", "music.local:6600")
                .putLong("timesLaunched", 4).commit();
        PiActivity a = start().get();
        assertEquals("http://music.local:6600/", loaded(a));
        assertEquals(5, prefs().getLong("timesLaunched", 0));
    }

    /** A request for the page itself, or for a part of it such as an image. */
    static WebResourceRequest request(boolean mainFrame) {
        // Implements the interface with a dynamic proxy: isForMainFrame returns the given flag and
        // every other method returns null, so a caller that unboxes any other primitive result
        // would get a NullPointerException.
        return (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test
    public void pageStatesFollowTheEngineCallbacks() {
        PiActivity a = start().get();
        WebView w = web(a);
        // The test calls the activity's WebViewClient callbacks by hand, in the order an engine
        // would, instead of loading a real page.
        WebViewClient client = shadowOf(w).getWebViewClient();
        assertEquals(View.INVISIBLE, w.getVisibility());

        client.onPageStarted(w, TIPS, null);
        assertEquals(View.VISIBLE, visibility(a, R.id.web_view_progress));
        // The progress bar shows when a page starts and is hidden again after QUIT_VISIBLE_MILLIS,
        // even while the page is still loading.
        idle(Constants.QUIT_VISIBLE_MILLIS);
        assertEquals(View.INVISIBLE, visibility(a, R.id.web_view_progress));
        // a failed image on the page does not fail the page
        client.onReceivedError(w, request(false), null);
        // Finishing the page is what makes the hidden web view visible.
        client.onPageFinished(w, TIPS);
        assertEquals(View.VISIBLE, w.getVisibility());
        // an error once the page shows changes nothing
        client.onReceivedError(w, WebViewClient.ERROR_CONNECT, "", TIPS);
        assertEquals(View.VISIBLE, w.getVisibility());
        assertEquals(View.INVISIBLE, visibility(a, R.id.web_view_empty));
        // a host that is no server replaces the page with a message
        a.onDialogPositiveClick("music.local/path");
        TextView error = a.findViewById(R.id.web_view_empty);
        assertEquals(a.getString(R.string.no_server), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, w.getVisibility());

        client.onPageStarted(w, TIPS, null);
        // A main-frame error after a fresh start shows the error_server text and the shade over
        // the hidden web view.
        client.onReceivedError(w, request(true), null);
        assertEquals(a.getString(R.string.error_server), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.VISIBLE, visibility(a, R.id.web_view_shade));
        assertEquals(View.INVISIBLE, w.getVisibility());
        // a page that finishes after the error does not hide it
        client.onPageFinished(w, TIPS);
        assertEquals(View.INVISIBLE, w.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void helpReloadsTheTips() {
        prefs().edit().putString("serverDomain", "music.local").commit();
        PiActivity a = start().get();
        // Help reloads the tips even though a stored server was loaded at start.
        shadowOf(a).clickMenuItem(R.id.action_help);
        assertEquals(TIPS, loaded(a));
    }

    @Test
    public void hideSwapsTheToolbarForTheButtonAndIsRemembered() {
        PiActivity a = start().get();
        assertEquals(View.GONE, fab(a).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_hide);
        // Idling a second lets any work the activity posted for the hide run before the state is
        // checked.
        idle(1000);
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, fab(a).getVisibility());
        // While the toolbar is hidden the filter view uses the eraser style; showing the toolbar
        // again restores the band style.
        assertEquals(FilterView.STYLE_ERASER, a.filterView.style);

        // A second start reads the stored choice, so it opens with the toolbar already hidden.
        PiActivity again = start().get();
        assertFalse(again.getSupportActionBar().isShowing());
        fab(again).performClick();
        idle(1000);
        assertTrue(again.getSupportActionBar().isShowing());
        assertEquals(FilterView.STYLE_BAND, again.filterView.style);
        // Asserting false against a default of true shows that the key exists and holds false.
        assertFalse(prefs().getBoolean("minimizeActionBar", true));
    }

    static int gravity(PiActivity a, int id) {
        // The button and the toolbar are both children of a CoordinatorLayout, so their placement
        // is read from its layout params.
        return ((CoordinatorLayout.LayoutParams) a.findViewById(id).getLayoutParams()).gravity;
    }

    @Test
    public void longPressMovesButtonAndToolbarToTheNextPlace() {
        PiActivity a = start().get();
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, gravity(a, R.id.fab));
        // The first long press moves from the default bottom-right place to place 0, top-left,
        // stores that index, and moves the toolbar with the button.
        assertTrue(fab(a).performLongClick());
        assertEquals(0, prefs().getInt("fabIndex", -1));
        assertEquals(Gravity.TOP | Gravity.LEFT, gravity(a, R.id.fab));
        assertEquals(Gravity.TOP | Gravity.LEFT, gravity(a, R.id.my_toolbar));

        // a stored index out of range wraps onto the six places
        prefs().edit().putInt("fabIndex", 7).commit();
        // Taken modulo six, 7 gives 1, the place after top-left, and there the toolbar sits at top
        // centre.
        PiActivity again = start().get();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, gravity(again, R.id.my_toolbar));
    }

    static boolean quitShown(PiActivity a) {
        Menu menu = ((Toolbar) a.findViewById(R.id.my_toolbar)).getMenu();
        return menu.findItem(R.id.action_quit).isVisible();
    }

    @Test
    public void backStepsThroughHistoryThenOpensTheQuitWindow() throws InterruptedException {
        PiActivity a = start().get();
        // Runs anything posted during start before back is pressed.
        idle(0);
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        // With history, back only steps the web view back and the quit window stays closed.
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(quitShown(a));

        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        idle(0);
        // Without history, back opens the quit window: the quit item shows and the button switches
        // to the close icon.
        assertTrue(quitShown(a));
        assertEquals(R.drawable.ic_close_white_24dp, fabIcon(a));
        // quitMode() reads the wall clock, which the looper's clock does not move
        Thread.sleep(Constants.QUIT_VISIBLE_MILLIS * 3 / 4 + 100);
        idle(Constants.QUIT_VISIBLE_MILLIS + 100);
        assertFalse(quitShown(a));
        // Once the window closes, the quit item is hidden and the button shows the unfold icon
        // again.
        assertEquals(R.drawable.ic_unfold_more_white_24dp, fabIcon(a));
        // after the window the button brings the toolbar back instead of quitting
        fab(a).performClick();
        assertFalse(a.isFinishing());

        a.onBackPressed();
        // A new back press reopens the window, and choosing the quit item finishes the activity.
        shadowOf(a).clickMenuItem(R.id.action_quit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theButtonQuitsWithinTheWindow() {
        PiActivity a = start().get();
        a.onBackPressed();
        // The test relies on one second falling inside the quit window, so the button's click
        // finishes the activity.
        idle(1000);
        fab(a).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotatingReloadsThePageInTheSameActivity() {
        ActivityController<PiActivity> controller = start();
        PiActivity a = controller.get();
        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric keeps the same instance only if the activity declares that it handles this
        // change; otherwise the activity would be recreated and the assertSame would fail.
        controller.configurationChange(landscape);
        assertSame(a, controller.get());
        // The activity reloads its page exactly once on rotation.
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
    }
}
