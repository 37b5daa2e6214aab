/*
 * Tests RopeWebView's static pop-up calls on a fixed 400x576 mdpi display, so placements can be
 * checked in exact pixels. The plug-in keeps its pop-up and web view in private static fields,
 * which the tests read by reflection. The tests then call the web view's WebViewClient directly,
 * because Robolectric's WebView never loads anything and so never fires page or error callbacks.
 * Reports to the game are checked in the log that UnitySendMessage writes under the tag
 * "UnityPlayer". The callback target and spinner setting are static too, so teardown resets them
 * after every test along with closing the pop-up.
 */
package jp.obmetec.ropepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

// A 400x576 display; with the 24-pixel status bar that the pop-up adds back, the screen is 600 high.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h576dp-mdpi")
public class RopeWebViewTest {
    /** The game's activity, recording the touches that reach it. */
    public static class GameActivity extends Activity {
        /**
         * Holds window coordinates as the activity received them, in arrival order.
         */
        final List<PointF> touches = new ArrayList<>();

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Recorded before normal dispatch, so a touch is counted even if a view later consumes
            // it.
            touches.add(new PointF(event.getX(), event.getY()));
            return super.dispatchTouchEvent(event);
        }
    }

    private GameActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void stopGame() {
        // Closing first means the next test's open builds a new pop-up rather than reusing this
        // one.
        RopeWebView.CloseWebView();
        RopeWebView.SetCallback("", "");
        RopeWebView.ShowSpinner(true);
        UnityPlayer.currentActivity = null;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        Field field = RopeWebView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    static ShadowWebView shownWebView() throws Exception {
        return shadowOf((WebView) field("webView"));
    }

    private static WebViewClient client() throws Exception {
        return shownWebView().getWebViewClient();
    }

    /**
     * Only isForMainFrame varies; the error code path under test distinguishes requests by that
     * flag.
     */
    private static WebResourceRequest request(boolean forMainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://example.com/"); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void openUrlShowsScaledCentredPopupAndReusesIt() throws Exception {
        // The asserted size is half the requested 400x300, matching the 600-pixel screen height
        // over the last argument, 1200.
        RopeWebView.OpenWebView("https://example.com/a", 0, 0, 400, 300, 1200);

        PopupWindow popup = field("popupWindow");
        assertTrue(popup.isShowing());
        WindowManager.LayoutParams placed =
                (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(200, placed.width);
        assertEquals(150, placed.height);
        // Centred: (400 - 200) / 2 = 100 across and (600 - 150) / 2 = 225 down, the placement the
        // touch test relies on.
        assertEquals((400 - 200) / 2, placed.x);
        assertEquals((600 - 150) / 2, placed.y);
        assertEquals("https://example.com/a", shownWebView().getLastLoadedUrl());

        // A second open while showing keeps the same PopupWindow and only loads the new URL into
        // it.
        RopeWebView.OpenWebView("https://example.com/b", 50, 50, 100, 100, 1200);
        assertSame(popup, field("popupWindow"));
        assertEquals("https://example.com/b", shownWebView().getLastLoadedUrl());
    }

    @Test
    public void openHtmlLoadsTheString() throws Exception {
        RopeWebView.OpenWebHtml("<p>Hello</p>", 0, 0, 400, 300, 1200);

        // HTML goes through loadDataWithBaseURL rather than loadUrl, so it is read back from that
        // record.
        assertEquals("<p>Hello</p>", shownWebView().getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void closeDismissesAndNextOpenMakesNewPopup() throws Exception {
        // Closing with nothing open must not throw.
        RopeWebView.CloseWebView();
        RopeWebView.OpenWebView("https://example.com/", 0, 0, 400, 300, 1200);
        PopupWindow first = field("popupWindow");

        // The game calls from its own thread, so both closes wait for the UI thread.
        Thread game = new Thread(() -> {
            RopeWebView.CloseWebView();
            RopeWebView.CloseWebView();
        });
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertNull(field("popupWindow"));

        RopeWebView.OpenWebView("https://example.com/", 0, 0, 400, 300, 1200);
        assertNotSame(first, field("popupWindow"));
    }

    @Test
    public void failedLoadReportsToGameOnlyWithCallback() throws Exception {
        RopeWebView.OpenWebView("https://example.com/", 0, 0, 400, 300, 1200);
        // With no callback target set, an error sends nothing to the game.
        client().onReceivedError(null, -2, "unset", "https://example.com/");
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());

        RopeWebView.SetCallback("WebObject", "OnWebError");
        client().onReceivedError(null, -2, "host lookup", "https://example.com/");
        WebResourceError failed = new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "connect failed"; }
        };
        // A sub-frame failure is ignored, while the main-frame one below is reported. That gives
        // two messages in all: the legacy-callback one and the main-frame one, each with "Network
        // Error: " before the description.
        client().onReceivedError(null, request(false), failed);
        client().onReceivedError(null, request(true), failed);

        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
        assertEquals(2, sent.size());
        assertEquals("UnitySendMessage(WebObject, OnWebError, Network Error: host lookup)", sent.get(0).msg);
        assertEquals("UnitySendMessage(WebObject, OnWebError, Network Error: connect failed)", sent.get(1).msg);
    }

    @Test
    public void spinnerShowsOnceWhilePageLoads() throws Exception {
        RopeWebView.OpenWebView("https://example.com/", 0, 0, 400, 300, 1200);
        WebView webView = field("webView");

        client().onPageStarted(webView, "https://example.com/", null);
        // A second start without a finish, as in a redirect, must not open another dialog.
        client().onPageStarted(webView, "https://example.com/redirected", null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals("Loading...", shadowOf((ProgressDialog) spinner).getMessage().toString());
        client().onPageFinished(webView, "https://example.com/redirected");
        assertFalse(spinner.isShowing());

        client().onPageStarted(webView, "https://example.com/", null);
        Dialog second = ShadowDialog.getLatestDialog();
        // An error also dismisses the spinner the page start opened.
        client().onReceivedError(webView, -2, "host lookup", "https://example.com/");
        assertFalse(second.isShowing());
    }

    @Test
    public void spinnerOffShowsNoDialog() throws Exception {
        RopeWebView.ShowSpinner(false);
        RopeWebView.OpenWebView("https://example.com/", 0, 0, 400, 300, 1200);

        client().onPageStarted(field("webView"), "https://example.com/", null);
        // Relies on Robolectric resetting its record of shown dialogs between tests.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void touchOnPopupReachesGameAndPopupLayout() throws Exception {
        RopeWebView.OpenWebView("https://example.com/", 0, 0, 400, 300, 1200);
        View layout = ((PopupWindow) field("popupWindow")).getContentView();
        List<MotionEvent> layoutTouches = new ArrayList<>();
        // The listener returns add's result, true, so it consumes the touch.
        layout.setOnTouchListener((view, event) -> layoutTouches.add(event));

        // A touch at (110, 235) on screen is (10, 10) in the pop-up placed at (100, 225).
        long now = SystemClock.uptimeMillis();
        // The event starts in screen coordinates and is shifted by the pop-up's (100, 225)
        // placement into local ones, as the window would deliver it.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 110, 235, 0);
        touch.offsetLocation(-100, -225);
        layout.getRootView().dispatchTouchEvent(touch);

        // The activity got screen coordinates, so the pop-up forwards touches to the game shifted
        // back by its placement.
        assertEquals(List.of(new PointF(110, 235)), activity.touches);
        assertEquals(List.of(touch), layoutTouches);
        // The event passed in still reads (10, 10) after dispatch, so forwarding it to the game
        // left the original unchanged.
        assertEquals(new PointF(10, 10), new PointF(touch.getX(), touch.getY()));
    }
}
