/*
 * Tests ZenmetroOAuthLibrary's server calls against SdkServer. A sign-in or transfer page is run
 * through SdkServer.pageCall to get real tokens, then tokenCheck, logout, userInfo,
 * transferComplete or upload is called, and the callback's answer is awaited through Answers. On
 * the tests that register it, ShadowServerUrl sends every server URL to an unknown host or a
 * missing path, which reaches the network-failure and not-OK branches. Other tests check the live
 * and staging load URLs, the single dialog that showDialog keeps, and getClipboardString. The
 * singleton is initialized with kr and ko before each test and uninitialized after.
 */
package com.zenmetro.android.sdk.oauth.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.common.Config;
import com.zenmetro.android.sdk.oauth.common.ErrorCode;
import com.zenmetro.android.sdk.oauth.common.ServerUrl;
import com.zenmetro.android.sdk.oauth.common.ServiceType;
import com.zenmetro.android.sdk.oauth.model.OAuthResponse;

import example.sdkhost.SdkServer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZenmetroOAuthLibraryTest {

    /** Records the answers of calls; Retrofit answers on OkHttp's thread, so tests wait for them. */
    static class Answers implements ZenmetroOAuthLibrary.OAuthListener {
        /**
         * Holds answers in arrival order: an OAuthResponse for a success, or a two-element {code,
         * message} array for a failure. The queue is unbounded, so the callback thread never
         * blocks on add.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void onAuthResponseSuccess(OAuthResponse response) {
            queue.add(response);
        }

        @Override
        public void onAuthResponseFail(String errorCode, String errorMessage) {
            queue.add(new String[] {errorCode, errorMessage});
        }

        Object next() throws InterruptedException {
            // Waits up to 15 seconds and fails with "no answer" if nothing arrives. Answers that
            // are not read stay queued for the next call.
            Object answer = queue.poll(15, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }

        OAuthResponse success() throws InterruptedException {
            Object answer = next();
            if (answer instanceof String[]) {
                // Reports the code and message of the unexpected failure, e.g. "failed:
                // [invalid_token, invalid access token.]".
                fail("failed: " + Arrays.toString((String[]) answer));
            }
            return (OAuthResponse) answer;
        }

        String[] failure() throws InterruptedException {
            Object answer = next();
            assertTrue("expected a failure", answer instanceof String[]);
            return (String[]) answer;
        }
    }

    /** Points every server URL at the test's url (enum shadows are shared, so there is one class). */
    @Implements(ServerUrl.class)
    public static class ShadowServerUrl {
        /**
         * Static, and each test that registers this shadow sets it before its call; tests without
         * the shadow keep the real URLs.
         */
        static String url;

        @Implementation
        protected String getUrl() {
            // Every ServerUrl constant returns this one url, so all services reach the same place.
            return url;
        }
    }

    /**
     * The same singleton serves every test; setUp and tearDown bracket each test's use of it.
     */
    private final ZenmetroOAuthLibrary library = ZenmetroOAuthLibrary.getInstance();
    private final Answers answers = new Answers();

    @Before
    public void setUp() {
        SdkServer.start();
        // kr and ko become the nation and lang in the load URLs below, and set the language of the
        // dialog button.
        library.initialize(RuntimeEnvironment.getApplication(), "client-id", "kr", "ko", ZenmetroOAuthLibrary.PORTRAIT);
    }

    @After
    public void tearDown() {
        library.uninitialize();
    }

    /** Signs in on the sign-in page: {"getToken", provider, token, expires_at_millis, id, nickname, email}. */
    private String[] signIn() {
        // In the returned array, index 2 is the access token and index 3 the expiry in
        // milliseconds.
        String[] call = SdkServer.pageCall(library.getLoadUrl(ServiceType.LOGIN_ZENMETRO));
        assertEquals("getToken", call[0]);
        return call;
    }

    @Test
    public void tokenCheckAcceptsIssuedTokenAndRejectsOthers() throws Exception {
        String[] login = signIn();
        library.tokenCheck("zenmetro", login[2], answers);
        OAuthResponse checked = answers.success();
        assertEquals(login[2], checked.access_token);
        // A check returns the same token, with an expiry strictly later than the one given at
        // sign-in.
        assertTrue(Long.parseLong(checked.expires_at_millis) > Long.parseLong(login[3]));

        library.tokenCheck("zenmetro", "not-issued", answers);
        // A token the server never issued fails with the server's own code and message.
        assertArrayEquals(new String[] {"invalid_token", "invalid access token."}, answers.failure());

        library.tokenCheck("zenmetro", " ", answers);
        assertArrayEquals(new String[] {ErrorCode.invalid_token.getCode(), ErrorCode.invalid_token.getMessage()},
                (String[]) answers.queue.poll());
    }

    @Test
    public void loggedOutTokenFailsTokenCheck() throws Exception {
        String token = signIn()[2];
        library.logout(token, answers);
        // logout answers with the token it ended, and the server then rejects that token in
        // tokenCheck.
        assertEquals(token, answers.success().access_token);

        library.tokenCheck("zenmetro", token, answers);
        assertEquals("invalid_token", answers.failure()[0]);
    }

    @Test
    public void userInfoOfLiveToken() throws Exception {
        String token = signIn()[2];
        library.userInfo("zenmetro", token, answers);
        assertEquals(token, answers.success().access_token);
    }

    @Test
    public void transferCompleteOfIssuedTransferToken() throws Exception {
        // The guest id is appended by hand, as the transfer activity does. transfer[2] and
        // transfer[3] are the transfer token and the user id in TransferScreenTest's JSON.
        String[] transfer = SdkServer.pageCall(library.getLoadUrl(ServiceType.TRANSFER_ZENMETRO) + "&guest_id=g1");
        assertEquals("getTransferToken", transfer[0]);

        library.transferComplete("zenmetro", transfer[2], transfer[3], answers);
        OAuthResponse done = answers.success();
        assertNotNull(done.access_token);
        assertNotNull(done.expires_at_millis);
    }

    @Test
    public void uploadAnswersStoredPathAndNeedsAFile() throws Exception {
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("comment", RequestBody.create(MediaType.parse("text/plain"), "hello"));
        // The arguments fill FileUploadService.uploadFile's path and headers: nation, lang, cafe alias, ...
        library.upload("kr", "ko", "cafe1", "agent", "csrf", "fpau", parts, answers);
        assertArrayEquals(new String[] {ErrorCode.file_uploading_failed.getCode(), ErrorCode.file_uploading_failed.getMessage()},
                answers.failure());

        // The quoted key makes the part header read name="file"; filename="a.png", the usual way
        // to name a file in a Retrofit part map.
        parts.put("file\"; filename=\"a.png", RequestBody.create(MediaType.parse("image/png"), new byte[] {1, 2, 3}));
        library.upload("kr", "ko", "cafe1", "agent", "csrf", "fpau", parts, answers);
        String path = answers.success().result.cafeUploadPathFileName;
        // The stored path starts with nation, lang and cafe alias and ends with the file name,
        // e.g. /kr/ko/cafe1/<stored name>_a.png.
        assertTrue(path, path.startsWith("/kr/ko/cafe1/") && path.endsWith("_a.png"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowServerUrl.class)
    public void unknownHostIsNetworkUnavailable() throws Exception {
        // A host that does not resolve gives network_unavailable, not unexpected_error.
        ShadowServerUrl.url = "https://unknown.sdkhost.example/";
        library.tokenCheck("zenmetro", "any-token", answers);
        assertArrayEquals(new String[] {ErrorCode.network_unavailable.getCode(), ErrorCode.network_unavailable.getMessage()},
                answers.failure());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowServerUrl.class)
    public void notOkRepliesAreFailures() throws Exception {
        // The server has nothing under this path, so each of the four calls below answers
        // unexpected_error instead of a server code.
        ShadowServerUrl.url = "https://apis.sdkhost.example/missing/";
        String[] unexpected = {ErrorCode.unexpected_error.getCode(), ErrorCode.unexpected_error.getMessage()};
        library.tokenCheck("zenmetro", "any-token", answers);
        assertArrayEquals(unexpected, answers.failure());
        library.userInfo("zenmetro", "any-token", answers);
        assertArrayEquals(unexpected, answers.failure());
        library.logout("any-token", answers);
        assertArrayEquals(unexpected, answers.failure());
        library.transferComplete("zenmetro", "any-token", "any-transfer", answers);
        assertArrayEquals(unexpected, answers.failure());
    }

    @Test
    public void loadUrlIsLiveOrStaging() {
        // The client id, lang and nation from setUp end the sign-in URL.
        String query = "client-id&lang=ko&nation=kr";
        assertEquals("https://apis.sdkhost.example/oauth2/v1/sdk/signin?os=a&client_id=" + query,
                library.getLoadUrl(ServiceType.LOGIN_ZENMETRO));
        assertEquals("https://story.sdkhost.example/", library.getLoadUrl(ServiceType.STORY));
        // Config.enabled switches to the s- staging hosts. The flag is static, so finally resets
        // it for the tests that follow.
        Config.enabled = true;
        try {
            assertEquals("https://s-apis.sdkhost.example/oauth2/v1/sdk/signin?os=a&client_id=" + query,
                    library.getLoadUrl(ServiceType.LOGIN_ZENMETRO));
            assertEquals("https://s-story.sdkhost.example/", library.getLoadUrl(ServiceType.STORY));
        } finally {
            Config.enabled = false;
        }
    }

    @Test
    public void showDialogKeepsOneLocalizedDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        library.showDialog(activity, "first");
        Dialog first = ShadowDialog.getLatestDialog();
        // On the same activity, the second call dismisses the first dialog and shows a new one.
        library.showDialog(activity, "second");
        Dialog second = ShadowDialog.getLatestDialog();

        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("second", ((TextView) second.findViewById(R.id.tv_body)).getText().toString());
        // The button text follows the ko language passed in setUp.
        assertEquals("확인", ((TextView) second.findViewById(R.id.btn_ok)).getText().toString());

        // An empty message shows nothing new and leaves the current dialog up.
        library.showDialog(activity, "");
        assertSame(second, ShadowDialog.getLatestDialog());
        assertTrue(second.isShowing());
    }

    @Test
    public void clipboardStringIsTheClipsText() {
        // With no clip set, the result is an empty string, not null.
        assertEquals("", library.getClipboardString());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "copied text"));
        assertEquals("copied text", library.getClipboardString());
    }
}
