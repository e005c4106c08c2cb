package com.galrera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.galrera.innocent.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeLayerTest {

    /** The last message the game received, as UnityPlayer logged it. */
    static String lastGameMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void messageReachesTheGameAsJson() throws Exception {
        NativePlugin.onEventMessage(AppDefine.NativeTypePushToken, true, 7, "hello");

        String logged = lastGameMessage();
        assertEquals("NativeManager.OnEventMessage ", logged.substring(0, logged.indexOf('{')));
        JSONObject json = new JSONObject(logged.substring(logged.indexOf('{')));
        assertEquals(100, json.getInt("type"));
        assertEquals(1, json.getInt("is_success"));
        assertEquals(7, json.getInt("result"));
        assertEquals("hello", json.getString("message"));
    }

    @Test
    public void mainActivityStarts() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity);
    }
}
