/*
 * Exercises the login screen and the account authenticator under Robolectric, against the
 * SdkServer started in setUp. Screens are built from an intent carrying a login action. The page's
 * part is played by calling the JsBridge that the WebView registered as "App" directly, with the
 * arguments SdkServer.pageCall returns for the loaded URL. Results are read once the main looper
 * has run the posted work. Accounts are written straight into AccountManager, so the list, tap and
 * delete behaviour can be checked without a web login first.
 */
package com.zenmetro.android.sdk.oauth.live;

import static com.galrera.common.NativeLayerTest.lastGameMessage;
import static com.zenmetro.android.sdk.oauth.live.ZenmetroOAuthLogin.LOGIN_FACEBOOK;
import static com.zenmetro.android.sdk.oauth.live.ZenmetroOAuthLogin.LOGIN_ZENMETRO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galrera.common.AppDefine;
import com.galrera.innocent.MainActivity;
import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.accountmanager.service.AuthenticationService;
import com.zenmetro.android.sdk.oauth.common.ErrorCode;
import com.zenmetro.android.sdk.oauth.common.ServiceType;
import com.zenmetro.android.sdk.oauth.web.JsBridge;

import example.sdkhost.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** The login screen (jobs 8-11) and the account authenticator (job 17). */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    /**
     * Matches the account type the authenticator serves and the screen lists.
     */
    static final String TYPE = "com.zenmetro.android.sdk.oauth.innobane";

    private final Application context = RuntimeEnvironment.getApplication();
    private AccountManager accounts;

    @Before
    public void setUp() {
        SdkServer.start();
        // Each test starts from a library initialized with a client id, "en" and portrait.
        // tearDown undoes this so the next test can initialize again.
        ZenmetroOAuthLibrary.getInstance().initialize(context, "client-id", "us", "en", ZenmetroOAuthLibrary.PORTRAIT);
        accounts = AccountManager.get(context);
    }

    @After
    public void tearDown() {
        ZenmetroOAuthLibrary.getInstance().uninitialize();
    }

    /**
     * setup() takes the screen through create, start and resume, so on return it has either loaded
     * its page or shown the account list.
     */
    private ZenmetroOAuthLogin login(String action) {
        return Robolectric.buildActivity(ZenmetroOAuthLogin.class, new Intent(context, ZenmetroOAuthLogin.class).setAction(action)).setup().get();
    }

    static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webview);
    }

    static String loadedUrl(Activity screen) {
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    static JsBridge bridge(Activity screen) {
        // The WebView shadow keeps each interface added to it, so tests get the same bridge object
        // a page reaches as App.
        return (JsBridge) shadowOf(webView(screen)).getJavascriptInterface("App");
    }

    static void idle() {
        // Runs the Runnables the bridge posted with runOnUiThread, along with anything else queued
        // on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: server answers arrive on OkHttp's thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s. Idling inside the loop delivers any work that other
        // threads posted to the main looper.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked on each pass, so a condition that never holds fails with
            // "timed out" after about 10 seconds.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    /** The screen's "result" JSON after it finished with the given result code. */
    static JSONObject result(Activity screen, int resultCode) throws Exception {
        // Idling first makes sure a finish posted through the bridge has happened before
        // isFinishing is checked.
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(resultCode, shadowOf(screen).getResultCode());
        // Both the success and the error exits put their JSON on the result Intent under "result".
        return new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("result"));
    }

    static void assertError(Activity screen, ErrorCode code) throws Exception {
        JSONObject json = result(screen, Activity.RESULT_CANCELED);
        // An error body carries the enum constant's name as error and its message as
        // error_description, the shape BaseActivity.errorResult builds.
        assertEquals(code.name(), json.getString("error"));
        assertEquals(code.getMessage(), json.getString("error_description"));
    }

    /** A sign-in at the stand-in server: {getToken, provider, token, expiry, user id, nickname, email}. */
    static String[] signIn(String path) {
        // The path picks the provider at the server: an empty path gives the default sign-in and
        // "/facebook" gives that provider. The client id matches the one given in setUp.
        return SdkServer.pageCall("https://apis.sdkhost.example/oauth2/v1/sdk/signin" + path + "?os=a&client_id=client-id");
    }

    /** Stores the signed-in account as the login screen does. */
    private Account store(String[] call, String expiry, String email) {
        // The account is named by the user id (index 4), and both its password and its
        // access_token hold the token (index 2).
        Account account = new Account(call[4], TYPE);
        accounts.addAccountExplicitly(account, call[2], null);
        accounts.setAuthToken(account, "access_token", call[2]);
        accounts.setUserData(account, "provider_type", call[1]);
        // Expiry and email are parameters so that tests can store an old expiry such as "1000" or
        // a null email.
        accounts.setUserData(account, "expires_at_millis", expiry);
        accounts.setUserData(account, "user_id", call[4]);
        accounts.setUserData(account, "nickname", call[5]);
        accounts.setUserData(account, "email", email);
        return account;
    }

    /** A row of the account list, after a layout pass. */
    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rv_listview);
        // RecyclerView creates rows only during layout, so a fixed 480 by 800 pass has to happen
        // before getChildAt returns anything. Position counts from the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    @Test
    public void webLoginStoresTheAccountAndReturnsItsJson() throws Exception {
        // Each provider maps to the action LOGIN_ followed by its upper-cased name: "facebook"
        // becomes LOGIN_FACEBOOK. That action also names the ServiceType whose URL must be loaded.
        for (String provider : new String[] {"zenmetro", "facebook", "google"}) {
            String action = "LOGIN_" + provider.toUpperCase();
            ZenmetroOAuthLogin screen = login(action);
            assertEquals(ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.valueOf(action)), loadedUrl(screen));
            String[] call = SdkServer.pageCall(loadedUrl(screen));
            assertEquals("getToken", call[0]);

            // Calling the bridge as the page would. The result JSON then echoes each argument, and
            // the token is stored on the account named by the user id.
            bridge(screen).getToken(call[1], call[2], call[3], call[4], call[5], call[6]);
            JSONObject json = result(screen, Activity.RESULT_OK);

            assertEquals(provider, json.getString("provider_type"));
            assertEquals(call[2], json.getString("access_token"));
            assertEquals(call[3], json.getString("expires_at_millis"));
            assertEquals(call[4], json.getString("user_id"));
            assertEquals(call[5], json.getString("nickname"));
            Account account = new Account(call[4], TYPE);
            // The stored data is checked in AccountManager itself, by rebuilding the account from
            // the user id and type.
            assertEquals(call[2], accounts.peekAuthToken(account, "access_token"));
            assertEquals(provider, accounts.getUserData(account, "provider_type"));
        }
    }

    @Test
    public void theGamesLoginAndTokenCheckReturnToTheGame() throws Exception {
        // This case runs through the game activity, so the request code set by the login call is
        // what routes the result back to the game.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        game.zenmetroLogin(LOGIN_ZENMETRO);
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(AppDefine.NativeTypeZenmetroLogin, asked.requestCode);
        ZenmetroOAuthLogin screen = Robolectric.buildActivity(ZenmetroOAuthLogin.class, asked.intent).setup().get();
        String[] call = SdkServer.pageCall(loadedUrl(screen));
        bridge(screen).getToken(call[1], call[2], call[3], call[4], call[5], call[6]);
        idle();
        // Robolectric does not carry a finished screen's result back to the activity that started
        // it, so the test passes the result on itself.
        shadowOf(game).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        JSONObject message = lastGameMessage("OnZenmetroMessage");
        assertEquals(AppDefine.NativeTypeZenmetroLogin, message.getInt("type"));
        assertEquals(1, message.getInt("is_success"));
        // The game message's message field is the screen's result JSON held as a string, so it is
        // parsed a second time to read the token.
        assertEquals(call[2], new JSONObject(message.getString("message")).getString("access_token"));

        // The token check is answered off the main thread, so the test waits until the last
        // message has the token-check type instead of reading at once.
        game.zenmetroTokenCheck(call[1], call[2]);
        waitFor(() -> lastMessageType() == AppDefine.NativeTypeZenmetroTokenCheck);
        assertEquals(1, lastGameMessage("OnZenmetroMessage").getInt("is_success"));
    }

    /**
     * Wraps the checked exception so the BooleanSupplier lambda can call it. Before any game
     * message exists, this throws an AssertionError rather than returning false.
     */
    private static int lastMessageType() {
        try {
            return lastGameMessage("OnZenmetroMessage").getInt("type");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void storedAccountsAreListedNewestFirstAndATapChecksTheToken() throws Exception {
        // A facebook account is stored as well, but the list for this action holds only the two
        // default-provider accounts, as the count below checks.
        String[] older = signIn("");
        String[] newer = signIn("");
        store(older, "1000", null);
        store(newer, newer[3], newer[6]);
        store(signIn("/facebook"), "2000", null);

        ZenmetroOAuthLogin screen = login(LOGIN_ZENMETRO);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rv_listview)).getAdapter().getItemCount());
        // Row 0 shows newer's email (index 6), while row 1 shows older's nickname (index 5), since
        // older was stored with a null email.
        assertEquals(newer[6], ((TextView) row(screen, 0).findViewById(R.id.tv_account_name)).getText());
        assertEquals(older[5], ((TextView) row(screen, 1).findViewById(R.id.tv_account_name)).getText());

        // Tapping a row checks its stored token with the server. The screen finishes only when
        // that answer arrives, hence the waitFor.
        row(screen, 0).findViewById(R.id.rl_account_area).performClick();
        idle();
        waitFor(screen::isFinishing);

        JSONObject json = result(screen, Activity.RESULT_OK);
        assertEquals(newer[2], json.getString("access_token"));
        assertEquals(newer[4], json.getString("user_id"));
        // The returned expiry must be later than the stored one, so the result carries the expiry
        // from the check rather than echoing the account's.
        assertTrue(Long.parseLong(json.getString("expires_at_millis")) > Long.parseLong(newer[3]));
    }

    @Test
    public void aRejectedStoredTokenOpensTheWebLogin() throws Exception {
        // Working on a copy lets the token be replaced without altering the array that signIn
        // returned.
        String[] call = signIn("").clone();
        call[2] = "token-the-server-never-issued";
        store(call, call[3], call[6]);

        ZenmetroOAuthLogin screen = login(LOGIN_ZENMETRO);
        View webArea = screen.findViewById(R.id.rl_login_webview_area);
        // With a stored account the screen opens on the list, so no page has been loaded yet.
        assertEquals(null, loadedUrl(screen));
        row(screen, 0).findViewById(R.id.rl_account_area).performClick();
        idle();
        // A rejected token makes the screen show the web area and load the login URL instead of
        // finishing.
        waitFor(() -> webArea.getVisibility() == View.VISIBLE);

        assertEquals(ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.LOGIN_ZENMETRO), loadedUrl(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheAccount() throws Exception {
        store(signIn(""), "1000", null);
        ZenmetroOAuthLogin screen = login(LOGIN_ZENMETRO);
        RecyclerView list = screen.findViewById(R.id.rv_listview);

        // Delete first shows a confirmation dialog. Cancel leaves both AccountManager and the list
        // unchanged.
        row(screen, 0).findViewById(R.id.btn_delete_account).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Delete this account from the device?", ((TextView) ask.findViewById(R.id.tv_body)).getText());
        ask.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertEquals(1, accounts.getAccountsByType(TYPE).length);
        assertEquals(1, list.getAdapter().getItemCount());

        // row lays the list out again, so the second click goes to a current view.
        row(screen, 0).findViewById(R.id.btn_delete_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        // OK removes the account from AccountManager and from the adapter.
        assertEquals(0, accounts.getAccountsByType(TYPE).length);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void closeBackOrNoClientIdEndTheLoginWithAnError() throws Exception {
        store(signIn(""), "1000", null);
        ZenmetroOAuthLogin listScreen = login(LOGIN_ZENMETRO);
        // The list's close button, the web view's close icon and back all end the screen with
        // user_cancelled_login. No facebook account is stored, so the LOGIN_FACEBOOK screens open
        // on the web view.
        listScreen.findViewById(R.id.btn_close).performClick();
        assertError(listScreen, ErrorCode.user_cancelled_login);

        ZenmetroOAuthLogin webScreen = login(LOGIN_FACEBOOK);
        webScreen.findViewById(R.id.iv_close).performClick();
        assertError(webScreen, ErrorCode.user_cancelled_login);

        ZenmetroOAuthLogin backScreen = login(LOGIN_FACEBOOK);
        backScreen.onBackPressed();
        assertError(backScreen, ErrorCode.user_cancelled_login);

        // Re-initializing with a null client id makes a screen finish with require_client_id right
        // after setup.
        ZenmetroOAuthLibrary.getInstance().uninitialize();
        ZenmetroOAuthLibrary.getInstance().initialize(context, null, "us", "en", ZenmetroOAuthLibrary.PORTRAIT);
        assertError(login(LOGIN_ZENMETRO), ErrorCode.require_client_id);
    }

    @Test
    public void authenticatorAnswersTheStoredToken() throws Exception {
        String[] call = signIn("");
        Account account = store(call, call[3], call[6]);
        // The authenticator's binder checks that its caller holds ACCOUNT_MANAGER, so the test
        // grants that permission before calling in.
        shadowOf(context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
        // The service's binder is the framework-facing IAccountAuthenticator, so this calls
        // getAuthToken the way AccountManager itself would.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent("android.accounts.AccountAuthenticator")));

        Bundle[] answer = new Bundle[1];
        // The binder transport hands the returned Bundle to onResult. It is captured in a one-slot
        // array because the anonymous class cannot assign a local variable.
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { answer[0] = value; }
            @Override public void onRequestContinued() {}
            @Override public void onError(int errorCode, String errorMessage) {}
        }, account, "access_token", new Bundle());

        assertEquals(call[4], answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, answer[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
        // The token comes from peekAuthToken on the stored access_token entry, so it equals the
        // sign-in token.
        assertEquals(call[2], answer[0].getString(AccountManager.KEY_AUTHTOKEN));
    }
}
