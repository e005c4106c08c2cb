/*
 * Presents a sign-in screen that either lists stored device accounts for the requested provider or
 * loads that provider's login page in a WebView, and returns the outcome to the caller as a JSON
 * string in the "result" extra. The intent action picks both which stored accounts are listed and
 * which login URL is loaded. Tapping a stored account asks AccountManager for its token, has the
 * library validate it, and returns the refreshed token; if validation fails, the web login loads
 * instead. A web login that completes arrives through getToken, which writes the account and its
 * user data into AccountManager before finishing. accountManager is assigned in
 * initAccoutListFromAccountManager, which init calls last, so it must run before any listener or
 * callback that uses it.
 */
package com.zenmetro.android.sdk.oauth.live;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.accounts.AccountListAdapter;
import com.zenmetro.android.sdk.oauth.common.ErrorCode;
import com.zenmetro.android.sdk.oauth.common.LocaleHelper;
import com.zenmetro.android.sdk.oauth.common.ServiceType;
import com.zenmetro.android.sdk.oauth.dialog.TwoButtonDialog;
import com.zenmetro.android.sdk.oauth.web.JsBridge;
import com.zenmetro.android.sdk.oauth.web.JsChromeClient;
import com.zenmetro.android.sdk.oauth.web.PageWebViewClient;
import com.zenmetro.android.sdk.oauth.model.OAuthResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own close and login buttons and as the adapter's listener for
 * account-row taps and delete requests.
 */
public class ZenmetroOAuthLogin extends BaseActivity implements View.OnClickListener,
                                                              AccountListAdapter.OnAccountActionListener {

    private TextView mLoginTitle;
    private TextView mLoginInfo;
    private RelativeLayout rlAccountListArea;
    private RelativeLayout rlLoginWebViewArea;

    /**
     * Empty until setLanguage fills it from the localized resources; it is the body text of the
     * delete confirmation dialog.
     */
    private String deleteAccountMessage = "";

    private RecyclerView mListView;

    private AccountListAdapter mAdapter;
    private AccountManager accountManager;
    /**
     * Rebuilt by getAccountList; row positions reported by the adapter index into this list, so
     * the adapter must be given the same list after every rebuild.
     */
    private ArrayList<Account> mAccountList;

    private Button btnLogin;
    private ImageButton btnClose;

    /**
     * Every account added in getToken uses this type, and getAccountList lists only accounts of
     * this type.
     */
    private static final String ACCOUNT_TYPE = "com.zenmetro.android.sdk.oauth.innobane";

    /**
     * Intent actions a caller sets to choose the provider; getAccountList maps each one to the
     * provider name stored in account user data.
     */
    public static final String LOGIN_ZENMETRO = "LOGIN_ZENMETRO";
    public static final String LOGIN_FACEBOOK = "LOGIN_FACEBOOK";
    public static final String LOGIN_GOOGLE = "LOGIN_GOOGLE";

    /**
     * Runs when getAuthToken completes and rebuilds the Account from the returned name and type so
     * that its user data can be read and updated.
     */
    private AccountManagerCallback<Bundle> authTokenCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // getResult throws OperationCanceledException when the request was cancelled;
                // other failures reach the generic catch below, which falls back to the web login.
                final Bundle bundle = result.getResult();
                String authAccount = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                String accountType = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
                final Account account = new Account(authAccount, accountType);

                // 토큰 유효성 체크
                ZenmetroOAuthLibrary.getInstance().tokenCheck(
                        accountManager.getUserData(account, ZenmetroOAuthLogin.this.getString(R.string.text_key_provider_type)),
                        bundle.getString(AccountManager.KEY_AUTHTOKEN),
                        new ZenmetroOAuthLibrary.OAuthListener() {
                            @Override
                            public void onAuthResponseSuccess(OAuthResponse response) {
                                System.out.println("AccountManager TokenCheck : " + response.access_token + ", " + response.expires_at_millis + ", " + response.expires_in);
                                // 성공
                                accountManager.setAuthToken(account, ZenmetroOAuthLogin.this.getString(R.string.text_auth_token_type), response.access_token);
                                // Storing the new expiry keeps the newest-first ordering in
                                // getAccountList accurate and is read back two lines below for the
                                // result.
                                accountManager.setUserData(account, ZenmetroOAuthLogin.this.getString(R.string.text_key_expires_at_millis), response.expires_at_millis);
                                // 보내줄 JSON 생성
                                mJObj = new JSONObject();
                                try {
                                    mJObj.put(ZenmetroOAuthLogin.this.getString(R.string.text_key_access_token), response.access_token);
                                    // The expiry is read back after being set above, so it is the
                                    // refreshed value; provider, user id and nickname are the
                                    // values getToken stored.
                                    mJObj.put(ZenmetroOAuthLogin.this.getString(R.string.text_key_expires_at_millis), accountManager.getUserData(account, ZenmetroOAuthLogin.this.getString(R.string.text_key_expires_at_millis)));
                                    mJObj.put(ZenmetroOAuthLogin.this.getString(R.string.text_key_provider_type), accountManager.getUserData(account, ZenmetroOAuthLogin.this.getString(R.string.text_key_provider_type)));
                                    mJObj.put(ZenmetroOAuthLogin.this.getString(R.string.text_key_user_id), accountManager.getUserData(account, ZenmetroOAuthLogin.this.getString(R.string.text_key_user_id)));
                                    mJObj.put(ZenmetroOAuthLogin.this.getString(R.string.text_key_nickname), accountManager.getUserData(account, ZenmetroOAuthLogin.this.getString(R.string.text_key_nickname)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Intent intent = new Intent();
                                // The JSON travels as a string, so the caller has to parse the
                                // "result" extra itself.
                                intent.putExtra("result", mJObj.toString());
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onAuthResponseFail(String errorCode, String message) {
                                // A rejected or failed token check sends the user to the web login
                                // for the same provider instead of returning an error.
                                showLoginWebView();
                            }
                        }
                );
            } catch (OperationCanceledException e) {
                // finish without setResult leaves the activity result at RESULT_CANCELED, so the
                // caller sees the cancellation.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                showLoginWebView();
            }
        }
    };

    /**
     * Callback for the removeAccount overload used from API 22 on, which reports success through
     * KEY_BOOLEAN_RESULT in a Bundle.
     */
    private AccountManagerCallback<Bundle> removeAccountCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle bnd = result.getResult();
                boolean removed = bnd.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                if (removed) {
                    // Passing true pushes the rebuilt list into the adapter; the adapter exists
                    // here because deletion can only start from a list row.
                    getAccountList(true);
                }
            } catch (OperationCanceledException e) {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Callback for the older removeAccount overload, whose future yields the Boolean directly.
     */
    private AccountManagerCallback<Boolean> removeAccountCallbackBelowLollipopMR1 = new AccountManagerCallback<Boolean>() {
        @Override
        public void run(AccountManagerFuture<Boolean> result) {
            try {
                boolean removed = result.getResult();
                if (removed) {
                    getAccountList(true);
                }
            } catch (OperationCanceledException e) {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Collects accounts of ACCOUNT_TYPE whose stored provider type matches the intent action and
     * sorts them newest expiry first; the adapter is refreshed only when isChanged is true.
     */
    private void getAccountList(boolean isChanged) {
        mAccountList = new ArrayList<>();

        // An account matches only if its stored provider type equals this string, and
        // TextUtils.equals treats a null provider type as different from "", so with no action or
        // an unknown one, only accounts whose provider type was stored as "" are listed.
        String action = "";

        if (getIntent().getAction() != null) {
            switch (getIntent().getAction()) {
                case LOGIN_ZENMETRO:
                    action = "zenmetro";
                    break;
                case ZenmetroOAuthLogin.LOGIN_FACEBOOK:
                    action = "facebook";
                    break;
                case ZenmetroOAuthLogin.LOGIN_GOOGLE:
                    action = "google";
                    break;
                default:
                    break;
            }
        }

        // getAccounts returns accounts of every type visible to the app, so the type filter below
        // is needed.
        for (Account account : accountManager.getAccounts()) {
            // Matching the account type is case-insensitive.
            if (ACCOUNT_TYPE.equalsIgnoreCase(account.type)) {
                String providerType = accountManager.getUserData(account, getString(R.string.text_key_provider_type));

                if (TextUtils.equals(action, providerType)) {
                    mAccountList.add(account);
                }
            }
        }
        // Account 리스트 만료 타임이 큰 순서대로 정렬 (최신 만료 타임의 어카운트가 상위로 나옴)
        Collections.sort(mAccountList, new Comparator<Account>() {
            @Override
            public int compare(Account o1, Account o2) {
                // Every listed account must hold a numeric expiry string; Long.parseLong throws
                // NumberFormatException on null or non-numeric values, which aborts the sort.
                Long tm1 = Long.parseLong(accountManager.getUserData(o1, getString(R.string.text_key_expires_at_millis)));
                Long tm2 = Long.parseLong(accountManager.getUserData(o2, getString(R.string.text_key_expires_at_millis)));
                // Arguments are reversed for descending order: expiries 1000 and 2000 give
                // 2000.compareTo(1000) > 0, so the 2000 account comes first.
                return tm2.compareTo(tm1);
            }
        });

        // The first call, from initAccoutListFromAccountManager, passes false because mAdapter has
        // not been created yet.
        if (isChanged) {
            mAdapter.setAccounts(mAccountList);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Decides the first screen: with no matching accounts the web login is shown directly;
     * otherwise the account list is shown.
     */
    private void initAccoutListFromAccountManager() {
        accountManager = AccountManager.get(this);

        getAccountList(false);

        // Empty list: hide the list area and load the provider's login page straight away.
        if (mAccountList.size() <= 0) {
            rlAccountListArea.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            showLoginWebView();
            rlLoginWebViewArea.setVisibility(View.VISIBLE);
        } else {
            // Passing the activity as listener routes row taps to accountClickListener and
            // deleteAccountClickListener.
            mAdapter = new AccountListAdapter(this, mAccountList, accountManager, this);
            mListView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mListView.setLayoutManager(layoutManager);
            mListView.setAdapter(mAdapter);

            rlAccountListArea.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears every WebView cookie except those for the zenmetro domain, which are read first and
     * written back after the wipe. This keeps the SDK session while dropping the provider's
     * previous login.
     */
    private void resetCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String cookieFpl = cookieManager.getCookie(getString(R.string.domain_zenmetro));
        // Removes every cookie, including those of earlier provider logins, so the zenmetro cookie
        // string read above is the only one restored.
        cookieManager.removeAllCookie();
        if (cookieFpl != null) {
            cookieManager.setCookie(getString(R.string.domain_zenmetro), cookieFpl);
        }

        // Before Lollipop, CookieManager changes are persisted through CookieSyncManager, which
        // must be created before getInstance is called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Uses resources localized to langType rather than to the device locale; the views must
     * already be looked up, so this runs inside init after findViewById.
     */
    private void setLanguage(String langType) {
        Resources res = LocaleHelper.getLocalizedResources(this, langType);

        mLoginTitle.setText(res.getString(R.string.text_login_title));
        mLoginInfo.setText(res.getString(R.string.text_login_info));
        btnLogin.setText(res.getString(R.string.text_login_button));

        deleteAccountMessage = res.getString(R.string.pop_txt_account_delete);
    }

    /**
     * Loads the login page for the intent action. With no action the zenmetro page loads, but the
     * web view area's visibility is left unchanged.
     */
    private void showLoginWebView() {
        // Facebook and Google get their cookies reset before loading so that the provider's
        // earlier session is not reused.
        if (getIntent() != null) {
            if (getIntent().getAction() != null) {
                if (LOGIN_ZENMETRO.equals(getIntent().getAction())) {
                    mWebView.loadUrl(ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.LOGIN_ZENMETRO));
                } else if (LOGIN_FACEBOOK.equals(getIntent().getAction())) {
                    resetCookies(getString(R.string.domain_facebook));
                    mWebView.loadUrl(ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.LOGIN_FACEBOOK));
                } else if (LOGIN_GOOGLE.equals(getIntent().getAction())) {
                    // Replaces this WebView's user agent before the Google page loads; the setting
                    // stays on the WebView for any later load.
                    mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; <Android Version>; <Build Tag etc.>) AppleWebKit/<WebKit Rev> (KHTML, like Gecko) Chrome/<Chrome Rev> Mobile Safari/<WebKit Rev>");
                    resetCookies(getString(R.string.domain_google));
                    mWebView.loadUrl(ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.LOGIN_GOOGLE));
                }
                // Shown for any non-null action, including an unknown one for which nothing was
                // loaded.
                rlLoginWebViewArea.setVisibility(View.VISIBLE);
            } else {
                mWebView.loadUrl(ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.LOGIN_ZENMETRO));
            }
        }
    }

    @Override
    public void accountClickListener(int position) {
        // Passing the activity lets AccountManager start an authenticator screen if it needs one;
        // a null handler delivers authTokenCallback on the main thread.
        accountManager.getAuthToken(mAccountList.get(position), getString(R.string.text_auth_token_type), null, this, authTokenCallback, null);
    }

    @Override
    public void deleteAccountClickListener(final int position) {
        // Dismissing any open dialog first keeps a single dialog on screen and mTwoButtonDialog
        // pointing at it.
        if (mTwoButtonDialog != null) {
            mTwoButtonDialog.dismiss();
        }

        mTwoButtonDialog = new TwoButtonDialog(this, "", deleteAccountMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTwoButtonDialog.dismiss();
                        mTwoButtonDialog = null;
                        // The removeAccount overload that takes an Activity and returns a Bundle
                        // exists only from API 22 (LOLLIPOP_MR1); older devices use the Boolean
                        // overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            accountManager.removeAccount(mAccountList.get(position), ZenmetroOAuthLogin.this, removeAccountCallback, null);
                        } else {
                            accountManager.removeAccount(mAccountList.get(position), removeAccountCallbackBelowLollipopMR1, null);
                        }
                    }
                }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTwoButtonDialog.dismiss();
                mTwoButtonDialog = null;
            }
        }
        );
        mTwoButtonDialog.show();
        // Non-cancelable, so only the two buttons close the dialog, and both also clear
        // mTwoButtonDialog.
        mTwoButtonDialog.setCancelable(false);
    }

    /**
     * Receives a completed web login, stores or refreshes the matching device account, and
     * finishes with the same JSON shape that authTokenCallback returns.
     */
    @Override
    public void getToken(String providerType, String accessToken, String expiresAtMillis, String userID,
                         String nickName, String emailId) {
        mJObj = new JSONObject();
        try {
            mJObj.put(getString(R.string.text_key_access_token), accessToken);
            mJObj.put(getString(R.string.text_key_expires_at_millis), expiresAtMillis);
            mJObj.put(getString(R.string.text_key_provider_type), providerType);
            mJObj.put(getString(R.string.text_key_user_id), userID);
            mJObj.put(getString(R.string.text_key_nickname), nickName);

            // The account name is the user id, so a second login by the same user targets the same
            // account.
            Account _acct = new Account(userID, ACCOUNT_TYPE);
            // addAccountExplicitly returns false when the account cannot be added, for example
            // when it already exists; both branches then overwrite the token and user data, so a
            // repeat login refreshes the stored account. The email is stored but not placed in the
            // JSON.
            boolean success = accountManager.addAccountExplicitly(_acct, accessToken, null);
            if(success){
                accountManager.setAuthToken(_acct, getString(R.string.text_auth_token_type), accessToken);
                accountManager.setUserData(_acct, getString(R.string.text_key_expires_at_millis), expiresAtMillis);
                accountManager.setUserData(_acct, getString(R.string.text_key_provider_type), providerType);
                accountManager.setUserData(_acct, getString(R.string.text_key_user_id), userID);
                accountManager.setUserData(_acct, getString(R.string.text_key_nickname), nickName);
                accountManager.setUserData(_acct, getString(R.string.text_key_email), emailId);
            } else {
                accountManager.setAuthToken(_acct, getString(R.string.text_auth_token_type), accessToken);
                accountManager.setUserData(_acct, getString(R.string.text_key_expires_at_millis), expiresAtMillis);
                accountManager.setUserData(_acct, getString(R.string.text_key_provider_type), providerType);
                accountManager.setUserData(_acct, getString(R.string.text_key_user_id), userID);
                accountManager.setUserData(_acct, getString(R.string.text_key_nickname), nickName);
                accountManager.setUserData(_acct, getString(R.string.text_key_email), emailId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result is returned even when a JSONException interrupted the block above; the JSON
        // then holds only the keys put before the exception.
        Intent intent = new Intent();
        intent.putExtra("result", mJObj.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Order matters: views are looked up before setLanguage uses them, and the WebView is fully
     * configured before initAccoutListFromAccountManager may load a URL into it.
     */
    protected void init() {
        mLoginTitle = (TextView)findViewById(R.id.tvLoginTitle);
        mLoginInfo = (TextView)findViewById(R.id.tvLoginInfo);
        mListView = (RecyclerView)findViewById(R.id.rv_listview);

        rlAccountListArea = (RelativeLayout)findViewById(R.id.rl_account_list_area);
        rlLoginWebViewArea = (RelativeLayout)findViewById(R.id.rl_login_webview_area);

        btnClose = (ImageButton)findViewById(R.id.btn_close);
        btnLogin = (Button)findViewById(R.id.btn_login);
        btnClose.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        setLanguage(ZenmetroOAuthLibrary.getInstance().getLangType());

        mWebView = (WebView)findViewById(R.id.webview);
        mClose = (ImageView)findViewById(R.id.iv_close);
        mClose.setOnClickListener(this);
        if(mClose != null) {
            // A zero delay still queues the runnable behind the current main-thread work, so the
            // fade-in starts after the activity setup finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mClose.setAlpha(1.0f);
                    mClose.startAnimation(AnimationUtils.loadAnimation(ZenmetroOAuthLogin.this, R.anim.fade_in));
                }
            }, 0);
        }

        mWebView.setWebViewClient(new PageWebViewClient(this, this, ZenmetroOAuthLibrary.getInstance().getLangType()));
        mWebView.setWebChromeClient(new JsChromeClient());

        WebSettings webViewSettings = mWebView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        JsBridge jsBridge = new JsBridge(this);
        // Exposes the bridge to page JavaScript under the name "App"; it relies on JavaScript
        // being enabled just above.
        mWebView.addJavascriptInterface(jsBridge, "App");

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(true);
        webViewSettings.setLoadsImagesAutomatically(true);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setSupportZoom(true);
        // LOAD_NO_CACHE fetches the login pages fresh on every load.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setUseWideViewPort(true);

        // Starts the page at 100 percent scale.
        mWebView.setInitialScale(100);

        initAccoutListFromAccountManager();
    }

    @Override
    public void onBackPressed() {
        // Back first walks back through the WebView's history; only when none is left is the login
        // reported as cancelled.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            getErrorToken(ErrorCode.user_cancelled_login.toString(), ErrorCode.user_cancelled_login.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both close controls report a user cancellation; the login button reveals the web view
        // area and loads the provider page.
        if (id != R.id.iv_close && id != R.id.btn_close) {
            if (id == R.id.btn_login) {
                rlLoginWebViewArea.setVisibility(View.VISIBLE);
                showLoginWebView();
            }
        } else {
            getErrorToken(ErrorCode.user_cancelled_login.toString(), ErrorCode.user_cancelled_login.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen flags are set before setContentView so that the layout is inflated into a
        // fullscreen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        screenOrientationCheck();

        setContentView(R.layout.activity_login);
        // Without a client id, init never runs, so the views and accountManager stay unset and
        // only the error is reported.
        if (!ZenmetroOAuthLibrary.getInstance().hasClientID()) {
            getErrorToken(ErrorCode.require_client_id.toString(), ErrorCode.require_client_id.getMessage());
        } else {
            init();
        }

    }

    @Override
    public void webviewClose() {
        getErrorToken(ErrorCode.user_cancelled_login.toString(), ErrorCode.user_cancelled_login.getMessage());
    }
}
