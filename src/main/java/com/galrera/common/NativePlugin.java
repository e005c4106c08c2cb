/*
 * Forwards native events to Unity by sending the string form of a NativeMessage to the
 * NativeManager object. There are three channels: OnEventMessage, OnZenmetroMessage and
 * OnPurchaseMessage. Each has overloads taking an int or a boolean success flag, which build the
 * NativeMessage and delegate to the single-object version. That version logs the message and sends
 * it.
 */
package com.galrera.common;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativePlugin {
    
    static NativeMessageListener nativeListener = null;
    
    public static void setListener(NativeMessageListener nativeListener) {
       NativePlugin.nativeListener = nativeListener;
    }
    
    
	public static void onEventMessage(int type, int is_success, int result, String message) {
		onEventMessage(new NativeMessage(type, is_success, result, message));
	}
	
	public static void onEventMessage(int type, boolean is_success, int result, String message) {
		onEventMessage(new NativeMessage(type, is_success, result, message));
	}
	
	public static void onEventMessage(NativeMessage nativeMessage){
		Log.w("NativeMessage", nativeMessage.toString());
		// UnitySendMessage takes a game object name, a method name and one string, so the message
		// crosses as its toString form. The receiving script must parse that format.
		UnityPlayer.UnitySendMessage("NativeManager", "OnEventMessage", nativeMessage.toString());
	}
	
	public static void onZenmetroMessage(final NativeMessage nativeMessage) {
		Log.w("ZenmetroMessage", nativeMessage.toString());
		// Zenmetro results use the separate OnZenmetroMessage entry point.
		UnityPlayer.UnitySendMessage("NativeManager", "OnZenmetroMessage", nativeMessage.toString());
	}
	
	public static void onZenmetroMessage(int type, int is_success, int result, String message) {
		onZenmetroMessage(new NativeMessage(type, is_success, result, message));
	}
	
	public static void onZenmetroMessage(int type, boolean is_success, int result, String message) {
		onZenmetroMessage(new NativeMessage(type, is_success, result, message));
	}
	
	public static void onPurchaseMessage(int type, int is_success, int result, String message) {
		onPurchaseMessage(new NativeMessage(type, is_success, result, message));
	}
	
	public static void onPurchaseMessage(int type, boolean is_success, int result, String message) {
		onPurchaseMessage(new NativeMessage(type, is_success, result, message));
	}

	/**
	 * InAppBillingManager routes every purchase and consume outcome through here.
	 */
	public static void onPurchaseMessage(final NativeMessage nativeMessage){
		Log.w("PurchaseMessage", nativeMessage.toString());
		UnityPlayer.UnitySendMessage("NativeManager", "OnPurchaseMessage", nativeMessage.toString());
	}
}
