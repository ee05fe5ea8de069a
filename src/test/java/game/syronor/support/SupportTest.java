/*
 * Exercises the support helpers against a Robolectric UnityPlayerActivity: the SendMail dialogs
 * and the intents their buttons start, notifications posted by localNotification, and the alarm
 * chain that localNotification.almOn schedules and that NotificationBroadcastReceiver or
 * NotificationIntentService carry on. The shadow AlarmManager only records alarms, so the tests
 * read the next scheduled alarm and replay it by hand with fire(); each call stands for one alarm
 * going off. Notifications of a schedule are read under id 1, so each fired alarm replaces the
 * previous one, and the content text shows which message of the schedule was chosen.
 */
package game.syronor.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.unity3d.player.UnityPlayerActivity;

import game.syronor.sendmail.SendMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import start.Settle;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private Activity player;

    @Before
    public void setUp() {
        player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void inquiryButtonWritesAMailWithTheAppDetails() {
        SendMail.dialog(player, "magicalgirls", "");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message must be exactly the sm_dialog_body string resource.
        assertEquals(app.getString(game.syronor.sendmail.R.string.sm_dialog_body), shadowOf(dialog).getMessage().toString());

        // The positive button must start an ACTION_SENDTO mail whose body lists the package, app
        // id and version, in that order and each followed by a newline.
        Settle.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Package:syronor.execreate.magicalgirls\nAppID:magicalgirls\nVersion:1.1.0g\n"));
    }

    @Test
    public void faqButtonOpensTheFaqPage() {
        SendMail.otoiawase(player, "magicalgirls", "");
        // The neutral button starts a view intent whose data is the FAQ page address.
        Settle.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));

        assertEquals("https://www.publisher.example/faq/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationOpensTheGameFromTheAppChannel() {
        localNotification.localNotificationSet(player, "お知らせ", "スタミナが回復しました");

        Notification posted = shadowOf(notifications).getNotification(localNotification.NOTIFICATION_ID);
        // The channel id is the package name followed by ".notification", and tapping the
        // notification must open UnityPlayerActivity.
        assertEquals("syronor.execreate.magicalgirls.notification", posted.getChannelId());
        assertEquals(game.syronor.activation.R.drawable.ic_launcher, posted.getSmallIcon().getResId());
        assertEquals("スタミナが回復しました", shadowOf(posted).getContentText().toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void notificationWithoutTheIconSettingTakesTheAppIcon() {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // Removing this meta-data from the live package info forces localNotification to fall back
        // to applicationInfo.icon.
        info.metaData.remove("com.google.firebase.messaging.default_notification_icon");

        localNotification.localNotificationSet(player, "お知らせ", "スタミナが回復しました");
        Notification posted = shadowOf(notifications).getNotification(localNotification.NOTIFICATION_ID);
        assertEquals(info.icon, posted.getSmallIcon().getResId());
    }

    /**
     * Rounds to the nearest second to absorb the milliseconds spent between scheduling and
     * checking; for example, a trigger 9,996 ms ahead gives 9.996, which rounds to 10.
     */
    private long secondsAhead(ShadowAlarmManager.ScheduledAlarm alarm) {
        return Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0);
    }

    /** The alarm fires: the receiver gets the intent that was scheduled. */
    private void fire() {
        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike
        // peekNextScheduledAlarm, so every fire() uses up one alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        new NotificationBroadcastReceiver().onReceive(app, intent);
    }

    @Test
    public void scheduledMessagesFireInTurnWithTheirOwnDelays() {
        // Delays are in seconds; the second alarm is set 20 seconds after the first one fires, not
        // 30 seconds after scheduling.
        localNotification.almOn(player, new String[] {"first", "second"}, new long[] {10, 20});
        assertEquals(10, secondsAhead(shadowOf(alarms).peekNextScheduledAlarm()));

        fire();
        assertEquals("first", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
        assertEquals(20, secondsAhead(shadowOf(alarms).peekNextScheduledAlarm()));

        fire();
        assertEquals("second", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
        // After the last message, nothing more is scheduled when repeating is not requested.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void repeatingScheduleStartsAgainAfterTheLast() {
        localNotification.almOn(app, new String[] {"a", "b"}, new String[] {"first", "second"}, new long[] {10, 20}, true);
        fire();
        fire();

        // With the repeat flag, the step after the last message starts over: the first delay of 10
        // seconds is scheduled again and the stored count is back to 0.
        assertEquals(10, secondsAhead(shadowOf(alarms).peekNextScheduledAlarm()));
        assertEquals(0, localNotification.loadAlmCnt(app));
        fire();
        assertEquals("first", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
    }

    @Test
    public void almOffCancelsTheSchedule() {
        localNotification.almOn(player, "title", "message", 30);
        localNotification.almOff(player);

        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void serviceShowsTheMessageOfTheStoredCount() {
        // A stored count of 1 selects index 1 of each array, so "second" is shown, and the count
        // then moves on to 2.
        localNotification.saveAlmCnt(app, 1);
        Intent alarm = new Intent(app, NotificationIntentService.class)
                .putExtra("ALM_TITLE", new String[] {"a", "b"})
                .putExtra("ALM_MESSAGE", new String[] {"first", "second"})
                .putExtra("ALM_DELAY", new long[] {10, 20});

        // handleIntent calls the service's intent handler directly on the test thread, so its
        // effects are visible right away.
        Robolectric.buildIntentService(NotificationIntentService.class, alarm).handleIntent();

        assertEquals("second", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
        assertEquals(2, localNotification.loadAlmCnt(app));
    }
}
