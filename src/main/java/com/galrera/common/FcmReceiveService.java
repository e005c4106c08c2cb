/*
 * Turns incoming Firebase data messages into a high-priority notification. onMessageReceived pulls
 * the title, the message and an optional sound flag from the data map. sendNotification renders
 * the title and message as HTML through fromHtmlSpanned, in both the collapsed view and an
 * expanded big-text style. Tapping the notification opens MainActivity.
 */
package com.galrera.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import com.galrera.innocent.MainActivity;
import com.galrera.innocent.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmReceiveService extends FirebaseMessagingService {
	
	    @Override
	    public void onMessageReceived(RemoteMessage remoteMessage) {
	    	Map<String, String> data = remoteMessage.getData();
	    	if (data != null) {
	    		String title = data.get("title");
	    		String message = data.get("message");
	    		
	    		boolean is_sound = true;
	    		if(data.containsKey("sound")) {
	    			String sound = data.get("sound");
	    			// Boolean.parseBoolean returns true only for "true" in any case, so any other
	    			// value, including null, turns the sound off. A missing key keeps the sound
	    			// on.
	    			is_sound = Boolean.parseBoolean(sound);
	    		}
	    		
	    		sendNotification(title, message, is_sound);
		    }
	    }
	    
	    @SuppressWarnings("deprecation")
		public Spanned fromHtmlSpanned(String html) {
	    	// Null becomes an empty string, so a missing title or message shows as blank text.
	    	if(html == null) html = "";
	    	
	    	// Below Android N only the one-argument fromHtml exists. On newer versions
	    	// FROM_HTML_MODE_LEGACY keeps the older block spacing.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return Html.fromHtml(html);
	    	else return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}

		private void sendNotification(String title, String message, boolean sound_on) {
	        Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        
	        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

	        NotificationCompat.Builder notificationBuilder =
	                new NotificationCompat.Builder(this)
	    					.setSmallIcon(R.drawable.noti_icon)
	    					.setContentTitle(fromHtmlSpanned(title))
	    					.setContentText(fromHtmlSpanned(message))
	    					.setAutoCancel(true)
	    					.setPriority(Notification.PRIORITY_HIGH)
	    					.setContentIntent(pendingIntent);
	        
    		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
    		bigStyle.setBigContentTitle(fromHtmlSpanned(title));
    		bigStyle.bigText(fromHtmlSpanned(message));
    		notificationBuilder.setStyle(bigStyle);
	        
	        // No sound is set anywhere else, so without DEFAULT_SOUND the notification is silent.
	        if(sound_on) notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

	        NotificationManager notificationManager =
	                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	        // The fixed id 0 means each push replaces the previous one, and the alarm
	        // notifications from AlarmReceive share this id.
	        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	    }
}
