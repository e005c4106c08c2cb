package com.galrera.common;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galrera.innocent.MainActivity;
import com.galrera.innocent.R;

import java.util.Calendar;

public class AlarmReceive extends BroadcastReceiver {
    public static final String TAG = AlarmReceive.class.getSimpleName();
    
    public static void alarmCancel(Context context, int alarm_id){
    	
		Intent intent = new Intent(context, AlarmReceive.class);
		// The data URI is what makes each alarm id a distinct PendingIntent, because extras are
		// ignored when intents are matched. It must be built exactly as in setAlarmRegister or the
		// lookup finds nothing.
		intent.setData(Uri.parse("galrera://alarm?id=" + alarm_id));
		// FLAG_NO_CREATE returns null instead of creating an intent when no alarm exists for this
		// id, so cancelling an unknown id does nothing.
		PendingIntent pender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if(pender != null){
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pender);
			// Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for this id
			// returns null.
			pender.cancel();
		}
	}
    
    public static void setAlarmRegister(Context context, int alarm_id, Calendar calendar, String title, String message) {
    	
    	setAlarmRegister(context, alarm_id, calendar.getTimeInMillis(), title, message);
    }
    
    public static void setAlarmRegister(Context context, int alarm_id, long triggerMillis, String title, String message){
    	
    	Intent intent = new Intent(context, AlarmReceive.class);
    	intent.setData(Uri.parse("galrera://alarm?id=" + alarm_id));
    	intent.putExtra("title", title);
    	intent.putExtra("message", message);
    	// FLAG_UPDATE_CURRENT gives an alarm set again for the same id its new title and message.
    	PendingIntent pender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    	AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// RTC_WAKEUP takes wall-clock milliseconds and wakes the device. Setting the same id again
    	// replaces the earlier alarm, because the PendingIntent matches.
    	alarm.set(AlarmManager.RTC_WAKEUP, triggerMillis, pender);
	}
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.w(TAG, "AlarmReceive onReceive");
    	
    	String title = intent.getStringExtra("title");
    	String message = intent.getStringExtra("message");
    	
    	showNotification(context, title, message);
    }

	@SuppressWarnings("deprecation")
	private void showNotification(Context context, String title, String message) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// FLAG_ONE_SHOT lets the tap intent be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.noti_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is fixed at 0, so each alarm replaces any shown notification with id
		// 0, including pushes posted by FcmReceiveService.
		notificationManager.notify(0, notificationBuilder.build());
	}
}
