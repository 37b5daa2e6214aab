/*
 * Runs one scripted session through both plug-in classes in turn, as its class comment describes.
 * It opens a web pop-up with a callback and spinner, fails its load, shows an HTML page, then
 * schedules, fires and clears a notification. Each printed value is read back from Robolectric
 * shadows, or from the plug-in's private fields through RopeWebViewTest.field. It shares the two
 * test classes' helpers rather than copying them. It has no @Before or @After, so it publishes the
 * activity itself and closes and clears what it opened.
 */
package jp.obmetec.ropepack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start: with no Unity here, this does the game's part, calling the plug-in as the game's C#
 * would, and the device's and web engine's parts that Robolectric leaves out. It prints what a
 * player would see and asserts nothing. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Registered up front so the notification fired at the end has the game's launcher to
        // open.
        RopeNotificationTest.registerGameLauncher(activity);

        // Set before opening, so the failed load later in the session reaches the game.
        RopeWebView.SetCallback("WebViewObject", "OnWebViewError");
        RopeWebView.ShowSpinner(true);
        RopeWebView.OpenWebView("https://example.com/news", 0, 100, 600, 400, 1280);
        PopupWindow popup = RopeWebViewTest.field("popupWindow");
        WebView webView = RopeWebViewTest.field("webView");
        WindowManager.LayoutParams placed =
                (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        System.out.println("Pop-up " + placed.width + "x" + placed.height + " at (" + placed.x + ", " + placed.y
                + ") loads " + shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Stands in for the web engine starting the page; with the spinner on, this opens the
        // loading dialog.
        client.onPageStarted(webView, "https://example.com/news", null);
        System.out.println("Loading dialog shown: " + ShadowDialog.getLatestDialog().isShowing());
        // The description given here is what follows "Network Error: " in the message the game
        // receives.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/news");
        System.out.println("Loading dialog closed: " + !ShadowDialog.getLatestDialog().isShowing());
        // get(0) is the first message logged under "UnityPlayer", and it throws if the error sent
        // nothing.
        System.out.println("Game got: " + ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
        // Called from the test thread, unlike the background-thread closes in RopeWebViewTest, so
        // no looper idle precedes the check below.
        RopeWebView.CloseWebView();
        System.out.println("Pop-up closed: " + !popup.isShowing());

        RopeWebView.OpenWebHtml("<h1>Welcome back</h1>", 0, 0, 600, 400, 1280);
        System.out.println("Pop-up loads HTML " + RopeWebViewTest.shownWebView().getLastLoadDataWithBaseURL().data);
        RopeWebView.CloseWebView();

        // The one-hour delay (3600 seconds) is never waited out; the shadow fires the alarm on
        // demand below.
        RopeNotification.AddNotification(1, 3600, "Your ropes are waiting!");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The idle lets the delivered alarm post notification 1 before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification posted = notifications.getNotification(1);
        System.out.println("Notification 1: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The printed count after this clear shows whether the shown notification was removed.
        RopeNotification.ClearNotification();
        System.out.println("Notifications left after clearing: " + notifications.size());
    }
}
