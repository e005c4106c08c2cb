package com.galrera.innocent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.live.ZenmetroOAuthLibrary;
import com.zenmetro.android.sdk.oauth.live.ZenmetroOAuthLogin;
import com.zenmetro.android.sdk.oauth.web.JsBridge;

import example.sdkhost.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not part of the test run: MainActivity under Robolectric with the stand-in
 * server running. It does the game's part (initialize the SDK, ask for a login) and the sign-in
 * page's (its bridge call, as Robolectric's WebView runs no script), and prints what the game
 * receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        SdkServer.start();
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZenmetroOAuthLibrary.getInstance().initialize(game, "game-client", "us", "en", ZenmetroOAuthLibrary.LANDSCAPE);
        game.zenmetroLogin(ZenmetroOAuthLogin.LOGIN_ZENMETRO);

        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        ZenmetroOAuthLogin screen = Robolectric.buildActivity(ZenmetroOAuthLogin.class, asked.intent).setup().get();
        WebView page = screen.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        String[] call = SdkServer.pageCall(url);
        System.out.println("The login screen loads " + url + "\nIts page calls App." + call[0] + " for user " + call[4]);
        ((JsBridge) shadowOf(page).getJavascriptInterface("App")).getToken(call[1], call[2], call[3], call[4], call[5], call[6]);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(game).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("The game receives " + item.msg);
        }
    }
}
