/*
 * Tests sign-in from the landing screen. It covers Facebook and Google results fed back as
 * activity results, the username chooser dialog shown for an account the backend does not know,
 * guest play, and the blocking name-check request. The Facebook and Google flows are driven with
 * Robolectric: a click starts an activity for result, and the test answers it with chosen extras.
 * Success is judged by the onLoginSuccess message sent to Unity and by the game container
 * replacing the SDK screens. The fake backend's request log shows how many name checks reached the
 * server.
 */
package com.galdano.rawhand.earthkeeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.managers.HttpManager;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

/**
 * Facebook and Google sign-in, the username chooser for unknown accounts, guest play.
 */
public class SocialSignInTest extends GameTestBase {
    /**
     * Request-log entry of one username check; tests count it to see how many checks reached the
     * server.
     */
    private static final String VALIDATE = "GET /api/user/validate/username";

    @Test
    public void facebookKnownUserSignsIn() throws Exception {
        // addUser returns the user id, which Unity receives as "id|nick|".
        String id = backend.addUser("keeper", "k@x.io", "secret1", 0);
        backend.linkFacebook("keeper", "fb42");
        openLanding();
        facebookLogin(Activity.RESULT_OK, "fb42");
        waitForUnity("Manager4Game.onLoginSuccess(" + id + "|keeper|)");
        assertTrue(PrefsUtil.readString(activity, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SESSION", "").contains("keeper"));
        assertGameShown();
    }

    @Test
    public void googleNewUserChoosesNameAndSignsUp() throws Exception {
        // The Google button needs this key from the server settings, so the test waits until the
        // app has loaded it.
        backend.setSetting("googleWebApplicationKey", "web-key");
        openLanding();
        waitFor(() -> !GaldanoManager.getGoogleWebApplicationKey(activity).isEmpty());
        view(R.id.googleSignIn).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccountId", "g5551234").putExtra("googleSignInAccountEmail", "n@x.io")
                .putExtra("googleSignInAccountIdToken", "gtoken"));
        AlertDialog chooser = waitForChooser();
        // The chooser starts with the Google account id as the proposed name.
        assertEquals("g5551234", this.<EditText>in(chooser, R.id.username).getText().toString());

        // The user edits the name while "oldkeeper" is being checked: its answer accepts nothing
        ready(chooser, "oldkeeper");
        // Advances the main looper so the pending check of "oldkeeper" is sent. The loop then
        // polls the request log for up to 500 × 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(333));
        for (int i = 0; i < 500 && !backend.getRequestLog().contains(VALIDATE); i++) Thread.sleep(10);
        this.<EditText>in(chooser, R.id.username).setText("newkeeper");
        // Gives the stale answer time to arrive, then runs it; the dialog must still be showing.
        Thread.sleep(500);
        idle();
        assertTrue(chooser.isShowing());

        // Tapping ready now checks and signs up with "newkeeper".
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> unityMessages().toString().contains("|newkeeper|)"));
        assertFalse(chooser.isShowing());
        assertGameShown();
    }

    @Test
    public void facebookCancelledOfflineShowsNoInternet() throws Exception {
        openLanding();
        // Offline before the Facebook result comes back: a cancel with no data must show the
        // no-internet dialog, hide the loader and send nothing to Unity.
        setNetwork(null);
        facebookLogin(Activity.RESULT_CANCELED, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_no_internet_signal),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, screen().getView().findViewById(R.id.loader).getVisibility());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void guestPlays() throws Exception {
        openLanding();
        View guest = view(R.id.guestPlay);
        assertEquals(View.VISIBLE, guest.getVisibility());
        guest.performClick();
        waitForUnity("Manager4Game.onLoginSuccess(Guest)");
        assertGameShown();
    }

    /**
     * Reached through Facebook with an unknown account.
     */
    @Test
    public void usernameChooserRules() throws Exception {
        // "gamer" is taken, so choosing it later brings up suggestions.
        backend.addUser("gamer", "g@x.io", "secret1", 0);
        openLanding();
        // fb777 is linked to no user, so the chooser opens.
        facebookLogin(Activity.RESULT_OK, "fb777");
        final AlertDialog chooser = waitForChooser();
        TextView tip = in(chooser, R.id.customTip);

        // An empty name keeps the dialog open and sends no signup request.
        ready(chooser, "");
        idle();
        assertTrue(chooser.isShowing());
        assertFalse(backend.getRequestLog().toString().contains("signup"));

        ready(chooser, "abc");
        // "abc", three characters, gets the tip formatted with 4 and 12, and the tips area is
        // shown.
        assertEquals(activity.getString(R.string.validation_sign_up_username, 4, 12), tip.getText().toString());
        assertEquals(View.VISIBLE, in(chooser, R.id.tips).getVisibility());

        NetworkInfo online = setNetwork(null);
        // Offline, the check ends with the no-internet tip.
        ready(chooser, "abcdef");
        assertEquals(activity.getString(R.string.error_no_internet_signal), tip.getText().toString());
        setNetwork(online);

        ready(chooser, "gamer");
        // The extra tap must not send a second check; the count at the end proves it.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // a second tap while it is checked
        waitFor(() -> in(chooser, R.id.suggestions).getVisibility() == View.VISIBLE);
        RadioButton second = in(chooser, R.id.suggestion2);
        assertEquals("gamer2", second.getText().toString());
        second.performClick();
        // Picking a suggestion copies it into the name field.
        assertEquals("gamer2", this.<EditText>in(chooser, R.id.username).getText().toString());
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(chooser.isShowing()); // accepted at once, without another server check
        waitFor(() -> unityMessages().toString().contains("|gamer2|)"));
        // Only one check reached the server: the empty, too-short and offline names never did, and
        // the accepted suggestion was not checked again.
        assertEquals(1, Collections.frequency(backend.getRequestLog(), VALIDATE));
    }

    /** The name check's blocking call: a reply with no message, or a null one, is still the server's answer. */
    @Test
    public void nameCheckReplyWithoutMessageIsAnAnswer() throws Exception {
        startApp();
        // Port 0 takes any free port. The handler answers /none with no message field and any
        // other path with "message": null.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/none") ? "{\"status\":200}"
                    : "{\"status\":200,\"message\":null}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            for (String path : new String[] {"/none", "/null"}) {
                // Both replies must count as OK with a null message.
                BaseResponse reply = HttpManager.getInstance(activity).doSyncRequest(base + path, "check");
                assertTrue(path, BaseResponse.isOk(reply));
                assertNull(path, reply.getMessage());
            }
        } finally {
            // Stopped in finally, so the server is freed even when an assertion fails.
            server.stop(0);
        }
    }

    private void openLanding() throws Exception {
        startApp();
        UnityPlayerNativeActivity.SignIn();
        // SignIn shows the SDK container with the landing screen.
        waitFor(() -> view(R.id.galdanoContainer).getVisibility() == View.VISIBLE);
    }

    private void facebookLogin(int resultCode, String facebookId) {
        view(R.id.facebookSignIn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The click must start the Facebook login intent with this request code.
        assertEquals("com.facebook.LOGIN", login.intent.getAction());
        assertEquals(64206, login.requestCode);
        // A null facebookId sends no data, as a cancel does.
        Intent data = facebookId == null ? null : new Intent().putExtra("facebookAccessToken", "fbtoken")
                .putExtra("facebookUserId", facebookId).putExtra("facebookName", "Fb User").putExtra("facebookEmail", "f@x.io");
        shadowOf(activity).receiveResult(login.intent, resultCode, data);
        idle();
    }

    private AlertDialog waitForChooser() throws Exception {
        // Waits until the latest dialog is a showing AlertDialog, which the chooser is.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types the name and taps "ready".
     */
    private void ready(AlertDialog chooser, String name) {
        this.<EditText>in(chooser, R.id.username).setText(name);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * findViewById is generic, so the caller picks the type, as in this.<EditText>in(...).
     */
    private <T extends View> T in(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }



    /**
     * The game is shown when no SDK screen is left, the SDK container is gone and the game
     * container is visible.
     */
    private void assertGameShown() {
        assertNull(screen());
        assertEquals(View.GONE, view(R.id.galdanoContainer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.gameContainer).getVisibility());
    }
}
