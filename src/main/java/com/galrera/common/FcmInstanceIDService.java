/*
 * When Firebase issues a new registration token, logs it and forwards it to Unity as a successful
 * NativeTypePushToken event with result 0.
 */
package com.galrera.common;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmInstanceIDService extends FirebaseInstanceIdService {
	
    @Override
    public void onTokenRefresh() {
        String refresh_token = FirebaseInstanceId.getInstance().getToken();
        Log.w("FcmInstanceIDService", "refresh_token = " + refresh_token);
        NativePlugin.onEventMessage(AppDefine.NativeTypePushToken, true, 0, refresh_token);
    }
}
