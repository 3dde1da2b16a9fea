/*
 * Checks the ad, analytics, community and device-registration paths through the Unity entry points
 * and GaldanoApiClient. Ads are followed through the messages sent to Unity and the views added to
 * the content frame. Analytics hits are read back from the "GoogleAnalytics" log. Community calls
 * go to the test backend, and each listener result is recorded as a string. Registration is
 * checked across a simulated process restart.
 */
package com.galdano.rawhand.earthkeeper;

import static org.junit.Assert.*;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galdano.sdk.interfaces.FriendsListListener;
import com.galdano.sdk.interfaces.InviteXplayerListener;
import com.galdano.sdk.interfaces.SendMessageListener;
import com.galdano.sdk.interfaces.XplayersToInviteListener;
import com.galdano.sdk.managers.GaldanoApiClient;
import com.galdano.sdk.models.GaldanoUser;
import com.galdano.sdk.ui.GaldanoBanner;
import com.galdano.sdk.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interstitial, banner, SendLog analytics, community, device registration.
 */
public class AdsAnalyticsCommunityTest extends GameTestBase {

    @Test
    public void interstitialLoadsOpensAndCloses() {
        startApp();
        UnityPlayerNativeActivity.LoadInterstitial();
        idle();
        UnityPlayerNativeActivity.LoadInterstitial(); // an ad is ready: no second request
        UnityPlayerNativeActivity.ShowInterstitial();
        idle();
        List<String> told = new ArrayList<>();
        // Only interstitial messages are kept, so other Unity messages from startup don't upset
        // the expected order of load, open, close.
        for (String m : unityMessages()) if (m.contains("Interstitial")) told.add(m);
        assertEquals(Arrays.asList("Manager4Game.OnLoadInterstitial()", "Manager4Game.OnOpenInterstitial()",
                "Manager4Game.OnCloseInterstitial()"), told);
    }

    @Test
    public void bannerShownWithGravityAndHidden() {
        startApp();
        ViewGroup content = view(android.R.id.content);
        // Counted before showing, so the banner's layout is expected to be the one child appended
        // after these.
        int children = content.getChildCount();
        UnityPlayerNativeActivity.ShowBanner(Gravity.BOTTOM, 0);
        UnityPlayerNativeActivity.ShowBanner(Gravity.TOP, 0); // while shown: no second layout, gravity kept
        idle();
        // Exactly one layout has been added, despite two ShowBanner calls.
        assertEquals(children + 1, content.getChildCount());
        LinearLayout layout = (LinearLayout) content.getChildAt(children);
        // The mask keeps only the vertical part of the layout's gravity, which is the part
        // ShowBanner sets.
        assertEquals(Gravity.BOTTOM, layout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertTrue(layout.getChildAt(0) instanceof GaldanoBanner);
        UnityPlayerNativeActivity.HideBanner();
        idle();
        // Hiding removes the layout, so the next ShowBanner builds a new one and takes its new
        // gravity.
        assertEquals(children, content.getChildCount());
        UnityPlayerNativeActivity.ShowBanner(Gravity.TOP, 0);
        idle();
        assertEquals(Gravity.TOP, ((LinearLayout) content.getChildAt(children)).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Test
    public void sendLogReachesTracker() {
        startApp();
        UnityPlayerNativeActivity.SendLog("lvl", "", "3");
        // The empty label reaches the hit as no label, and the value 3 passes through.
        assertEquals("Earth Keeper|lvl|null|3", lastHit());
        UnityPlayerNativeActivity.SendLog("lvl", "key", "-999");
        // A value of -999 is sent as 0, with or without a label.
        assertEquals("Earth Keeper|lvl|key|0", lastHit());
        UnityPlayerNativeActivity.SendLog("lvl", "key", "5");
        assertEquals("Earth Keeper|lvl|key|5", lastHit());
        UnityPlayerNativeActivity.SendLog("lvl", "", "-999");
        assertEquals("Earth Keeper|lvl|null|0", lastHit());
        GaldanoApiClient.getInstance().trackEvent("Shop", "Open", null, null); // no value: none in the hit
        assertEquals("Shop|Open|null|null", lastHit());
        try {
            // A value that isn't a number throws NumberFormatException back to the caller.
            UnityPlayerNativeActivity.SendLog("lvl", "", "x");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void communityCallsReachListeners() throws Exception {
        backend.addUser("keeper", "k@example.com", "secret1", 0);
        backend.addUser("buddy", "b@example.com", "secret1", 0);
        backend.addUser("stranger", "s@example.com", "secret1", 0);
        // keeper and buddy are friends, and stranger is not, so stranger is the one player
        // expected as invitable.
        backend.addFriend("keeper", "buddy");
        startApp();
        signInOnScreen("keeper");
        // Synchronized because listener callbacks add to it while waitFor reads it, whatever
        // thread delivers them.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        GaldanoApiClient client = GaldanoApiClient.getInstance();
        client.getGaldanoFriends(null, 0, 0, new FriendsListListener() {
            public void onSuccess(List<GaldanoUser> friends) { heard.add("friends " + names(friends)); }
            public void onError(String errorMessage) { heard.add("friends error " + errorMessage); }
        });
        client.getXplayersToInvite(new XplayersToInviteListener() {
            public void onSuccess(List<GaldanoUser> xplayers) { heard.add("invitable " + names(xplayers)); }
            public void onError(String errorMessage) { heard.add("invitable error " + errorMessage); }
        });
        client.inviteXplayer("stranger", invite(heard));
        client.sendMessage("buddy", "Hi", "Play?", 2, new SendMessageListener() {
            public void onSuccess(String message) { heard.add("message " + message); }
            public void onError(String errorMessage) { heard.add("message error " + errorMessage); }
        });
        // There are four calls and one callback each. They may finish in any order, which is why
        // containsAll is used rather than an ordered comparison.
        waitFor(() -> heard.size() == 4);
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList("friends [buddy]", "invitable [stranger]",
                "invite Invitation sent", "message Message sent")));
        // The backend records the invitation under the invitee with the inviter's name, and the
        // message as "subject: body".
        assertEquals(Collections.singletonList("keeper"), backend.getInvitations("stranger"));
        assertEquals(Collections.singletonList("Hi: Play?"), backend.getMessages("buddy"));

        // An unknown nickname comes back through onError with the server's text.
        client.inviteXplayer("nobody", invite(heard));
        waitFor(() -> heard.size() == 5);
        assertEquals("invite error No Xplayer nobody", heard.get(4));
    }

    @Test
    public void deviceRegisteredOnFirstStartOnly() throws Exception {
        startApp();
        // Registration is marked by a prefs flag; the wait ends once it is set.
        waitFor(() -> PrefsUtil.readBool(activity, "PREFS_GALDANO", "com.galdano.sdk.PREFS_DEVICE_REGISTERED", false));
        restartApp();
        // Prefs survive the restart, so no second registration is expected. The test-push request
        // is a later request to wait for before the registrations are counted.
        GaldanoApiClient.getInstance().testPushNotification();
        waitFor(() -> backend.getRequestLog().contains("POST /api/device/test-push"));
        // Only one register request across both starts.
        assertEquals(1, Collections.frequency(backend.getRequestLog(), "POST /api/device/register"));
    }

    /**
     * A shared listener for invite calls, writing lines that start with "invite" or "invite
     * error".
     */
    private static InviteXplayerListener invite(final List<String> heard) {
        return new InviteXplayerListener() {
            public void onSuccess(String message) { heard.add("invite " + message); }
            public void onError(String errorMessage) { heard.add("invite error " + errorMessage); }
        };
    }

    private static String names(List<GaldanoUser> users) {
        List<String> names = new ArrayList<>();
        // Each user is reduced to its nickname, so a list holding buddy becomes "[buddy]".
        for (GaldanoUser u : users) names.add(u.getGaldanoNickname());
        return names.toString();
    }

    /** The last analytics hit as "category|action|label|value". */
    private static String lastHit() {
        // Takes the last entry under the analytics tag; with none logged, get throws
        // IndexOutOfBoundsException.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
        String msg = hits.get(hits.size() - 1).msg;
        Map<String, String> hit = new HashMap<>();
        // Parses the map text between the last "{" and the final character, as ", "-separated
        // pairs. For example, "…{&ec=Shop, &ea=Open}" gives &ec→Shop and &ea→Open. Absent keys
        // read as null, which is why a hit without label or value shows "null".
        for (String pair : msg.substring(msg.lastIndexOf('{') + 1, msg.length() - 1).split(", ")) {
            // Splits at the first "=", so a value containing "=" stays whole.
            hit.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return hit.get("&ec") + "|" + hit.get("&ea") + "|" + hit.get("&el") + "|" + hit.get("&ev");
    }
}
