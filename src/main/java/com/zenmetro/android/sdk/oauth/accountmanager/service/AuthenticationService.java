/*
 * Hands the system the binder of an AccountAuthenticator built in onCreate, which Android runs
 * before onBind, so the field is set by the time a binding arrives.
 */
package com.zenmetro.android.sdk.oauth.accountmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenmetro.android.sdk.oauth.accountmanager.authenticator.AccountAuthenticator;

/**
 * Bound Service to return IBinder that Framework calls onBind()
 */
public class AuthenticationService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }
}
