/*
 * Tests RopeNotification's static scheduling calls under Robolectric, with no real alarms or
 * notification shade involved. Each test schedules by id, then fires the alarm on the shadow alarm
 * manager and idles the main looper so that the delivered alarm posts its notification. It then
 * reads the result back from the shadow notification manager captured in setup. Setup publishes a
 * fresh activity through UnityPlayer.currentActivity and registers the game's launcher, which the
 * content-intent check depends on. Teardown clears everything and unsets the activity, so no test
 * sees another's alarms or notifications.
 */
package jp.obmetec.ropepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RopeNotificationTest {
    /**
     * Package of the game: it names the launcher component and is also the package the
     * notification's content intent must point to.
     */
    private static final String GAME = "jp.obmetec.ropepuzzle02";

    /**
     * Both shadows come from the activity built in setup, so they are replaced for every test.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() {
        // setup() drives the activity through create, start and resume. The plug-in's calls take
        // no Context, so the activity is handed over through the static field before any of them
        // run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        registerGameLauncher(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Installs the game's launcher activity, which a tap on the notification opens. */
    static void registerGameLauncher(Activity activity) {
        ComponentName launcher = new ComponentName(GAME, GAME + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Adding the activity and then an ACTION_MAIN/CATEGORY_LAUNCHER filter makes it answer
        // launcher queries on the shadow package manager; the "IfNotPresent" form lets
        // UnityExample register it again without a duplicate.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @After
    public void stopGame() {
        // Removes anything a test left scheduled or shown while the activity is still set.
        RopeNotification.ClearNotification();
        UnityPlayer.currentActivity = null;
    }

    /**
     * fireAlarm only sends the alarm's intent. The idle runs the work that delivery queued on the
     * main looper, so the notification exists before the caller asserts on it.
     */
    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the notification carries EXTRA_TEXT; one built without text makes this throw a
     * NullPointerException.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void scheduledAlarmPostsNotificationThatOpensGame() {
        // Read before scheduling: a 60-second delay must land near now + 60_000 ms, and the 1_000
        // ms tolerance absorbs the time between this read and the call.
        long now = System.currentTimeMillis();
        // Arguments are id, delay in seconds and message; id 7 is then the id the notification is
        // looked up by.
        RopeNotification.AddNotification(7, 60, "Come back");

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60_000) < 1_000);

        fire(alarm);
        Notification posted = notifications.getNotification(7);
        assertEquals("Come back", text(posted));
        // The title is a fixed string set by the plug-in, independent of the message passed in.
        assertEquals("\u30ed\u30da\u30d7\u30b7\u30e5\u901a\u77e5",
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent returns the intent the PendingIntent wraps, and its component must belong
        // to the game package.
        assertEquals(GAME, shadowOf(posted.contentIntent).getSavedIntent().getComponent().getPackageName());
    }

    @Test
    public void sameIdReplacesAlarmAndMessage() {
        RopeNotification.AddNotification(1, 60, "first");
        // Reusing id 1 replaces the earlier alarm rather than adding a second one, and the later
        // message and 30-second delay win.
        RopeNotification.AddNotification(1, 30, "second");

        assertEquals(1, alarms.getScheduledAlarms().size());
        fire(alarms.getScheduledAlarms().get(0));
        assertEquals("second", text(notifications.getNotification(1)));
    }

    @Test
    public void newerNotificationReplacesShownOne() {
        RopeNotification.AddNotification(1, 10, "older");
        RopeNotification.AddNotification(2, 20, "newer");
        // peekNextScheduledAlarm returns the earliest alarm, so the 10-second one fires first,
        // then the 20-second one.
        fire(alarms.peekNextScheduledAlarm());
        fire(alarms.peekNextScheduledAlarm());

        // Only one notification remains after both fire, so posting id 2 removed the shown id 1.
        assertEquals(1, notifications.size());
        assertEquals("newer", text(notifications.getNotification(2)));
    }

    @Test
    public void clearCancelsAlarmsAndRemovesNotifications() {
        RopeNotification.AddNotification(1, 10, "shown");
        fire(alarms.peekNextScheduledAlarm());
        // One notification is now shown and one alarm is still pending, so the clear below must
        // handle both kinds.
        RopeNotification.AddNotification(2, 60, "pending");

        RopeNotification.ClearNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, notifications.size());

        // Shown before start-up, so nothing is scheduled for it: clearing still removes it.
        Activity activity = UnityPlayer.currentActivity;
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(3, new Notification.Builder(activity).build());
        // Notification 3 was posted straight through NotificationManager, bypassing
        // AddNotification, and the clear must still remove it.
        RopeNotification.ClearNotification();
        assertEquals(0, notifications.size());
    }
}
