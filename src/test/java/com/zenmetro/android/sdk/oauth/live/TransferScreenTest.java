/*
 * Robolectric tests of the ZenmetroOAuthTransfer activity, which is built from an intent carrying
 * an action and a guest id. The activity is then driven through its page bridge, close button,
 * back key or WebView client, and the tests check the loaded URL, the returned result, the dialogs
 * or the clipboard. Before each test, setUp starts SdkServer and initializes the library
 * singleton, and tearDown uninitializes it afterwards. loadedUrl, bridge, result, assertError,
 * idle and webView come from LoginScreenTest's static members.
 */
package com.zenmetro.android.sdk.oauth.live;

import static com.zenmetro.android.sdk.oauth.live.LoginScreenTest.*;
import static com.zenmetro.android.sdk.oauth.live.ZenmetroOAuthTransfer.TRANSFER_ZENMETRO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.app.Activity.RESULT_OK;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.widget.TextView;

import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.common.ErrorCode;
import com.zenmetro.android.sdk.oauth.common.ServiceType;
import com.zenmetro.android.sdk.oauth.dialog.ScrollDialog;

import example.sdkhost.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The transfer screen (job 12) and what a page asks of a screen through "App" (job 15). */
@RunWith(RobolectricTestRunner.class)
public class TransferScreenTest {

    @Before
    public void setUp() {
        SdkServer.start();
        // Client id, nation us, language en and portrait are the settings every transfer URL below
        // is built on.
        ZenmetroOAuthLibrary.getInstance().initialize(RuntimeEnvironment.getApplication(), "client-id", "us", "en", ZenmetroOAuthLibrary.PORTRAIT);
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one that re-initializes with a null client id, so
        // no setting carries over.
        ZenmetroOAuthLibrary.getInstance().uninitialize();
    }

    private static ZenmetroOAuthTransfer transfer(String action, String guestId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZenmetroOAuthTransfer.class).setAction(action);
        // A null guestId leaves the GUEST_ID extra out, while an empty string puts it in; this is
        // how require_guest_id and require_guest_id_type are told apart below.
        if (guestId != null) {
            intent.putExtra(ZenmetroOAuthTransfer.GUEST_ID, guestId);
        }
        return Robolectric.buildActivity(ZenmetroOAuthTransfer.class, intent).setup().get();
    }

    /** The text of a view in the dialog shown last. */
    private static String shown(int id) {
        // The cast means the id must name a TextView in the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void transferPageReturnsTheTransferTokenJson() throws Exception {
        // ServiceType.valueOf throws on an unknown name, so each of the three providers needs both
        // an action and a ServiceType named TRANSFER_<provider>.
        for (String provider : new String[] {"ZENMETRO", "FACEBOOK", "GOOGLE"}) {
            var screen = transfer("TRANSFER_" + provider, "guest-7");
            String url = ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.valueOf("TRANSFER_" + provider));
            // The activity appends the guest id to the library's load URL, e.g.
            // <url>&guest_id=guest-7.
            assertEquals(url + "&guest_id=guest-7", loadedUrl(screen));
            // call[0] is the bridge method the page calls, and call[1] to call[4] are its
            // arguments.
            String[] call = SdkServer.pageCall(loadedUrl(screen));
            assertEquals("getTransferToken", call[0]);

            bridge(screen).getTransferToken(call[1], call[2], call[3], call[4]);
            JSONObject json = result(screen, RESULT_OK);
            // provider_type is the lowercased provider, e.g. FACEBOOK gives facebook; call[1] is
            // not checked in the JSON.
            assertEquals(provider.toLowerCase(), json.getString("provider_type"));
            assertEquals(call[2], json.getString("transfer_token"));
            assertEquals(call[3], json.getString("user_id"));
            assertEquals(call[4], json.getString("nickname"));
        }
    }

    @Test
    public void missingInputCloseAndBackEndTheTransferWithTheirErrors() throws Exception {
        // No action, no guest id, and an empty guest id each end the activity with their own error
        // code.
        assertError(transfer(null, "guest-7"), ErrorCode.require_transfer_intent_action);
        assertError(transfer(TRANSFER_ZENMETRO, null), ErrorCode.require_guest_id);
        assertError(transfer(TRANSFER_ZENMETRO, ""), ErrorCode.require_guest_id_type);

        var closed = transfer(TRANSFER_ZENMETRO, "guest-7");
        closed.findViewById(R.id.iv_close).performClick();
        assertError(closed, ErrorCode.user_cancelled_transfer_account);
        var back = transfer(TRANSFER_ZENMETRO, "guest-7");
        back.onBackPressed();
        assertError(back, ErrorCode.user_cancelled_transfer_account);

        ZenmetroOAuthLibrary.getInstance().uninitialize();
        // With a valid action and guest id, the null client id alone gives require_client_id.
        ZenmetroOAuthLibrary.getInstance().initialize(RuntimeEnvironment.getApplication(), null, "us", "en", ZenmetroOAuthLibrary.PORTRAIT);
        assertError(transfer(TRANSFER_ZENMETRO, "guest-7"), ErrorCode.require_client_id);
    }

    @Test
    public void pageRequestsAreDoneByTheScreen() throws Exception {
        var screen = transfer(TRANSFER_ZENMETRO, "guest-7");
        // After two showDialog calls, only the second dialog, a ScrollDialog, is still showing.
        bridge(screen).showDialog("first");
        bridge(screen).showDialog("notice");
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ScrollDialog);
        assertEquals("notice", shown(R.id.tv_body));
        // The count covers every dialog shown so far, so the first one must have been dismissed,
        // not just covered.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // showAlert takes the body first and the title second.
        bridge(screen).showAlert("body", "title");
        idle();
        assertEquals("title", shown(R.id.tv_title));
        assertEquals("body", shown(R.id.tv_body));

        bridge(screen).showConfirm("Go on?", "https://apis.sdkhost.example/next");
        idle();
        assertEquals("Go on?", shown(R.id.tv_body));
        // OK in the confirm dialog loads its second argument in the WebView.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("https://apis.sdkhost.example/next", loadedUrl(screen));

        bridge(screen).loadUrl("https://apis.sdkhost.example/other");
        bridge(screen).copyToClipboard("copied text");
        idle();
        assertEquals("https://apis.sdkhost.example/other", loadedUrl(screen));
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void sslErrorStopsThePageWhateverTheAnswer() {
        var screen = transfer(TRANSFER_ZENMETRO, "guest-7");
        StringBuilder answers = new StringBuilder();
        // Records each answer the WebView client gives the handler, in order.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.append("proceed "); }
            @Override public void cancel() { answers.append("cancel "); }
        };
        // The alert's message is text_ssl_warn, and its positive and negative buttons are each
        // pressed in turn.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            shadowOf(webView(screen)).getWebViewClient().onReceivedSslError(webView(screen), handler, null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.text_ssl_warn), shadowOf(alert).getMessage().toString());
            alert.getButton(button).performClick();
            idle();
        }
        // The back key or a tap outside cancels the dialog.
        shadowOf(webView(screen)).getWebViewClient().onReceivedSslError(webView(screen), handler, null);
        // A third prompt is cancelled, as the back key or an outside tap would do.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        // Three prompts gave three cancels and no proceed.
        assertEquals("cancel cancel cancel ", answers.toString());
    }
}
