/*
 * Checks the native layer under Robolectric: messages to the game, the launcher activity, alarm
 * notifications, push notifications and push token refresh. Game messages are read through
 * lastGameMessage, which parses the last line logged under UnityPlayer.TAG. Notifications are read
 * from the shadow NotificationManager after the main looper has been idled. lastGameMessage is
 * public and static so the other test classes read game messages the same way.
 */
package com.galrera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galrera.innocent.MainActivity;
import com.unity3d.player.UnityPlayer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The last message the game received through the given method, as UnityPlayer logged it. */
    public static JSONObject lastGameMessage(String method) throws Exception {
        // Each message is logged as "NativeManager.<method> " followed by its JSON, so the text
        // before the first brace names the receiving method. For example,
        // "NativeManager.OnEventMessage {...}" passes for method OnEventMessage.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // An empty log fails here with a readable message instead of an index error on the next
        // line.
        assertTrue("the game received nothing", !logs.isEmpty());
        String logged = logs.get(logs.size() - 1).msg;
        // If the last message went to another method, the assertion fails rather than returning
        // that message.
        assertEquals("NativeManager." + method + " ", logged.substring(0, logged.indexOf('{')));
        return new JSONObject(logged.substring(logged.indexOf('{')));
    }

    private Notification shownNotification() {
        // Idling first runs anything still queued on the main looper before the notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the notification with id 0 is read, so these tests expect both alarms and pushes to
        // post under that id.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void messageReachesTheGameAsJson() throws Exception {
        NativePlugin.onEventMessage(AppDefine.NativeTypePushToken, true, 7, "hello");

        JSONObject json = lastGameMessage("OnEventMessage");
        // The type is checked as a literal, so a change to NativeTypePushToken's value fails this
        // test.
        assertEquals(100, json.getInt("type"));
        assertEquals(1, json.getInt("is_success"));
        assertEquals(7, json.getInt("result"));
        assertEquals("hello", json.getString("message"));
    }

    @Test
    public void theLauncherStartsMainActivity() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must name MainActivity. setup then runs it through resume,
        // and the activity must not finish itself.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void alarmPostsItsNotificationAndCancelRemovesIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Registering id 3 a second time replaces the first alarm, so three registrations leave
        // two scheduled, and the "old" text is never shown.
        AlarmReceive.setAlarmRegister(context, 3, System.currentTimeMillis() + 60_000, "old", "replaced");
        AlarmReceive.setAlarmRegister(context, 3, System.currentTimeMillis() + 60_000, "Energy", "Your energy is full");
        AlarmReceive.setAlarmRegister(context, 4, System.currentTimeMillis() + 90_000, "Event", "Starts soon");
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Cancelling 4 removes one alarm. Cancelling 99, which was never registered, changes
        // nothing, so only id 3 remains.
        AlarmReceive.alarmCancel(context, 4);
        AlarmReceive.alarmCancel(context, 99);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Firing the remaining alarm delivers it to its receiver, which posts the second
        // registration's title and text.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Notification notification = shownNotification();
        assertEquals("Energy", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushPostsItsNotificationWithSoundUnlessTurnedOff() {
        FcmReceiveService service = Robolectric.buildService(FcmReceiveService.class).create().get();

        // HTML tags in the title and message are stripped from the notification text. With no
        // sound key, the default sound is on.
        service.onMessageReceived(new RemoteMessage.Builder("game").addData("title", "<b>Sale</b>").addData("message", "Gems <i>half</i> price").build());
        Notification notification = shownNotification();
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gems half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);

        // A sound value of "false" turns the default sound off. The same id 0 is read again and
        // now holds this newer notification.
        service.onMessageReceived(new RemoteMessage.Builder("game").addData("title", "Quiet").addData("sound", "false").build());
        notification = shownNotification();
        assertEquals("Quiet", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void tokenRefreshSendsTheClientsTokenToTheGame() throws Exception {
        // What the manifest's FirebaseInitProvider does when the app's process starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        FirebaseInstanceId.getInstance();
        // FCM keeps the token it got in this store, keyed by sender id and scope.
        JSONObject stored = new JSONObject().put("token", "fcm-token-1").put("appVersion", "1").put("timestamp", System.currentTimeMillis());
        // The key joins "|T|", the sender id from resources and "|*". The token stored under it is
        // the one the refresh is expected to send.
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + context.getString(com.galrera.innocent.R.string.gcm_defaultSenderId) + "|*", stored.toString()).commit();

        // onTokenRefresh reads that stored token and sends it to the game as a successful
        // push-token message.
        Robolectric.buildService(FcmInstanceIDService.class).create().get().onTokenRefresh();

        JSONObject json = lastGameMessage("OnEventMessage");
        assertEquals(AppDefine.NativeTypePushToken, json.getInt("type"));
        assertEquals(1, json.getInt("is_success"));
        assertEquals("fcm-token-1", json.getString("message"));
    }
}
