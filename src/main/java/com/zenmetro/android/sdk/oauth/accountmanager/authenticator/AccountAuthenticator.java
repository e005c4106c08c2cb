/*
 * Answers AccountManager's authenticator calls for this app's account type. getAuthToken does no
 * network work: it returns whatever token is already stored for the account and token type.
 * hasFeatures reports no features, and the remaining operations throw
 * UnsupportedOperationException.
 */
package com.zenmetro.android.sdk.oauth.accountmanager.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator of the account type com.zenmetro.android.sdk.oauth.innobane. Accounts are added
 * by the login screen only, so it just hands out the token that AccountManager holds.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // peekAuthToken reads only the cached entry. The token is handed back as stored and is
        // never renewed or checked for expiry, and it is null if none was set under that token
        // type.
        result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(mContext).peekAuthToken(account, authTokenType));
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query answers false, so a lookup that requires any feature finds none of
        // these accounts.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing, adding, confirming and updating credentials, and token labels, are not served
        // here. Each one throws instead of returning a Bundle.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }
}
