/*
 * Runs the account flows end to end through the real screens, the Unity entry points and the test
 * backend. Each test first adds user "keeper" with password "secret1". It then drives sign-in,
 * sign-up, password recovery, logout, session expiry or offline use, and checks the shown
 * fragment, the dialog text, the saved session and the messages sent to Unity. The helpers build
 * on GameTestBase's click, type and waitFor, and waitFor keeps running the main looper so server
 * answers can arrive.
 */
package com.galdano.rawhand.earthkeeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdano.sdk.fragments.LandingFragment;
import com.galdano.sdk.fragments.RecoverPasswordFragment;
import com.galdano.sdk.fragments.SignInAxesoFragment;
import com.galdano.sdk.fragments.SignUpAxesoFragment;
import com.galdano.sdk.interfaces.XplayersToInviteListener;
import com.galdano.sdk.managers.GaldanoApiClient;
import com.galdano.sdk.models.GaldanoUser;
import com.galdano.sdk.utils.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/**
 * Sign in, sign up, recover password, Unity SignIn, Logout, unauthorized, offline.
 */
public class AccountTest extends GameTestBase {
    /**
     * The id the backend gave keeper; it must appear in the success message as "id|keeper|".
     */
    private String id;

    @Before
    public void addKeeper() {
        // JUnit runs the superclass @Before first, so the backend already exists when this runs.
        id = backend.addUser("keeper", "keeper@example.com", "secret1", 0);
    }

    @Test
    public void signInWithAccount() throws Exception {
        startApp();
        click(R.id.axesoSignIn);
        assertTrue(screen() instanceof SignInAxesoFragment);
        type(R.id.username, "keeper");
        click(R.id.login);
        // With the password empty, the check answers at once: the dialog is read without waiting
        // for the server.
        assertEquals(text(R.string.validation_sign_in_no_empty_fields), dialogMessage());
        type(R.id.password, "wrong1");
        click(R.id.login);
        // A wrong password does reach the server, so its error dialog is awaited.
        waitForDialog("Wrong username or password");
        type(R.id.password, "secret1");
        click(R.id.login);
        // Success shows as the Unity message carrying keeper's id and nickname, followed by an
        // empty last field.
        waitForUnity("Manager4Game.onLoginSuccess(" + id + "|keeper|)");
        idle();
        // After login the SDK container holds no fragment and the game container is visible again.
        assertNull(screen());
        assertSdkShown(false);
    }

    @Test
    public void signUpChecksFieldsAndCreatesAccount() throws Exception {
        openSignUp();
        EditText username = view(R.id.username);
        leaveWith(username, "abc");
        // A three-letter name breaks the 4 to 12 length rule. The error goes on the field itself,
        // and no username check is sent to the server.
        assertEquals(text(R.string.validation_sign_up_username, 4, 12), username.getError().toString());
        assertFalse(backend.getRequestLog().contains("GET /api/user/validate/username"));

        leaveWith(username, "keeper");
        // A taken name brings up a list of suggestions. null accepts any showing dialog, because a
        // list dialog has no message text.
        waitForDialog(null);
        AlertDialog suggestions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the first entry fills the field with it and closes the dialog.
        suggestions.getListView().performItemClick(null, 0, 0);
        assertEquals("keeper1", username.getText().toString());
        assertFalse(suggestions.isShowing());

        // Username, then e-mail, then password: only the first failing rule is told
        assertEquals(text(R.string.validation_sign_up_username, 4, 12), signUpWarning("abc", "bad", "1", "2"));
        // Once the username is valid, the e-mail rule is the next to fail.
        assertEquals(text(R.string.validation_sign_up_email), signUpWarning("abcd", "not-an-email", "1", "2"));
        // Username and e-mail pass, so the mismatched passwords produce the password warning,
        // which is formatted with 6.
        assertEquals(text(R.string.validation_sign_up_password, 6), signUpWarning("abcd", "a@b.co", "secret1", "secret2"));
        fillSignUp("newbie", "newbie@example.com", "secret1", "secret1");
        // A new account is told to confirm its e-mail, and the screen returns to landing.
        waitForDialog(text(R.string.sign_up_successful_validate_email));
        idle();
        assertTrue(screen() instanceof LandingFragment);

        openSignUp();
        fillSignUp("keeper", "keeper@example.com", "secret1", "secret1");
        // An existing name and e-mail bring the already-exists error, and its positive button
        // leads to password recovery.
        waitForDialog(text(R.string.error_sign_up_account_already_exists));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen() instanceof RecoverPasswordFragment);
    }

    @Test
    public void recoverPasswordFromSignIn() throws Exception {
        startApp();
        click(R.id.axesoSignIn);
        click(R.id.recoverPassword);
        assertTrue(screen() instanceof RecoverPasswordFragment);
        type(R.id.email, "keeper@example.com");
        click(R.id.recover);
        waitForDialog("We sent you an e-mail to reset your password");
        // Back pops the recovery screen and reveals sign-in beneath it.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof SignInAxesoFragment);
    }

    @Test
    public void unitySignInAndGetUser() throws Exception {
        startApp();
        // Called while nobody is signed in, SignIn shows the SDK in place of the game.
        UnityPlayerNativeActivity.SignIn();
        idle();
        assertSdkShown(true);

        signIn();
        // Clearing the log makes the next wait match only the success message sent by the second
        // SignIn.
        ShadowLog.clear();
        // With a session present, SignIn reports success to Unity without showing the SDK.
        UnityPlayerNativeActivity.SignIn();
        waitForUnity("Manager4Game.onLoginSuccess(" + id + "|keeper|)");
        assertSdkShown(false);

        UnityPlayerNativeActivity.GetGaldanoUser();
        // One request for the current user was already logged earlier in the test, so the wait
        // passes only once GetGaldanoUser has added its own.
        waitFor(() -> Collections.frequency(backend.getRequestLog(), "GET /api/user/me") == 2);
    }

    @Test
    public void logoutClearsSessionAndShowsLanding() throws Exception {
        startApp();
        signIn();
        UnityPlayerNativeActivity.Logout();
        idle();
        // Logout removes the saved session, tells Unity and shows landing.
        assertNull(savedSession());
        assertTrue(unityMessages().contains("Manager4Game.onLogout()"));
        assertTrue(screen() instanceof LandingFragment);
    }

    @Test
    public void unauthorizedLogsOutOrShowsSdk() throws Exception {
        startApp();
        signIn();
        restartApp(); // the restored session counts as logged in too
        // From here on, the backend answers requests made with old sessions as unauthorized.
        backend.expireSessions();
        // The restored session counts as logged in, so the refusal logs the user out, tells Unity
        // and shows the expiry dialog.
        UnityPlayerNativeActivity.SignIn();
        waitForUnity("Manager4Game.onLogout()");
        assertEquals("Your session has expired, please sign in again", dialogMessage());
        assertNull(savedSession());

        // Not logged in any more: the next unauthorized answer shows the SDK in place of the game
        ShadowDialog.reset();
        // Any authorized call will do here. Its listener is empty because only the dialog and the
        // containers are checked.
        GaldanoApiClient.getInstance().getXplayersToInvite(new XplayersToInviteListener() {
            @Override
            public void onSuccess(List<GaldanoUser> users) {
            }

            @Override
            public void onError(String message) {
            }
        });
        waitForDialog("Your session has expired, please sign in again");
        assertSdkShown(true);
    }

    @Test
    public void offlineRequestsFailAtOnceAndRecoverRetries() throws Exception {
        startApp();
        click(R.id.axesoSignIn);
        // The previous NetworkInfo is kept so the same network can be restored later.
        NetworkInfo online = setNetwork(null);
        type(R.id.username, "keeper");
        type(R.id.password, "secret1");
        click(R.id.login);
        // Offline, sign-in fails at once with a dialog, without a server round trip.
        assertEquals(text(R.string.error_no_internet_signal), dialogMessage());

        click(R.id.recoverPassword);
        type(R.id.email, "keeper@example.com");
        click(R.id.recover);
        // Offline recovery shows the screen's error panel instead of a dialog, and the request
        // never reaches the backend.
        assertEquals(View.VISIBLE, view(R.id.errorPanel).getVisibility());
        assertEquals(text(R.string.error_screen_request_failed_no_internet),
                ((TextView) view(R.id.errorMessage)).getText().toString());
        assertFalse(backend.getRequestLog().contains("POST /api/user/password/recover"));

        setNetwork(online);
        // Retry repeats the recover request once the network is back, and the panel is hidden when
        // the answer arrives.
        click(R.id.retry);
        waitForDialog("We sent you an e-mail to reset your password");
        assertEquals(View.GONE, view(R.id.errorPanel).getVisibility());
    }

    // ----- helpers -----

    private void signIn() throws Exception {
        // After the screen sign-in, this waits for the full message with keeper's id, then idles
        // so the SDK can hide.
        signInOnScreen("keeper");
        waitForUnity("Manager4Game.onLoginSuccess(" + id + "|keeper|)");
        idle();
    }

    private void openSignUp() {
        // Lets openSignUp be called a second time: the activity is reused and only the screens are
        // walked again.
        if (activity == null) startApp();
        click(R.id.axesoSignIn);
        click(R.id.signUpAxeso);
        assertTrue(screen() instanceof SignUpAxesoFragment);
    }

    private void fillSignUp(String username, String email, String password, String repeat) {
        type(R.id.username, username);
        type(R.id.email, email);
        type(R.id.password, password);
        type(R.id.repeatPassword, repeat);
        click(R.id.signUp);
    }

    private String signUpWarning(String username, String email, String password, String repeat) {
        // Without the reset, a dialog from an earlier attempt that is still showing could be read
        // as this attempt's warning.
        ShadowDialog.reset();
        fillSignUp(username, email, password, repeat);
        return dialogMessage();
    }

    private void leaveWith(EditText field, String value) {
        // Moving focus to the password field after setting the text fires the field's check on
        // losing focus; type alone would not.
        field.requestFocus();
        field.setText(value);
        view(R.id.password).requestFocus();
        idle();
    }

    private String text(int id, Object... args) {
        // Expectations use the app's string resources formatted with the arguments, so they follow
        // the resource text.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }


    /** A showing dialog with that message (null: any showing dialog). */
    private void waitForDialog(String message) throws Exception {
        // Polls through waitFor so that server answers can arrive. The text is read with
        // dialogMessage, which gives null for a dialog without a message view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (message == null || message.equals(dialogMessage())));
    }

    private String savedSession() {
        // Reads the session string the SDK keeps in prefs; null means none is saved.
        return PrefsUtil.readString(activity, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SESSION", null);
    }

    private void assertSdkShown(boolean sdk) {
        // The SDK and game containers are checked as opposites: one VISIBLE, the other GONE.
        assertEquals(sdk ? View.VISIBLE : View.GONE, view(R.id.galdanoContainer).getVisibility());
        assertEquals(sdk ? View.GONE : View.VISIBLE, view(R.id.gameContainer).getVisibility());
    }


}
