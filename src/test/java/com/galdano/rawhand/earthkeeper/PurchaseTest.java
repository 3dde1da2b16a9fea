/*
 * Tests the purchase flow end to end by calling the static Unity entry points (GetBundles,
 * BuyProduct, SignIn) on the game activity, the way Unity would. Each test runs against the fake
 * backend and Play billing from GameTestBase. Each one checks the "Manager4Game." messages sent to
 * Unity, balances on the backend, what Play still owns and the purchase backup stored in
 * preferences. Every test first gets bundle p1, which credits 100 and costs 50 of balance at 0.99
 * USD. The helpers at the end sign in, open the buy dialog and block until the asynchronous work
 * they start has finished.
 */
package com.galdano.rawhand.earthkeeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.galdano.sdk.dialogs.BuyBundleDialog;
import com.galdano.sdk.fragments.WebFragment;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.utils.PrefsUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * GetBundles, BuyProduct and the buy dialog, free credits; then the IabManager rules.
 */
public class PurchaseTest extends GameTestBase {
    /**
     * Key of the stored purchase backup in the "PREFS_GALDANO" preferences. Tests expect it to be
     * gone once a paid purchase is delivered, or once the server answers that there is nothing to
     * retry.
     */
    private static final String BACKUP = "com.galdano.sdk.PREFS_PURCHASE_BACKUP";

    /**
     * Runs before every test, so p1 always exists; tests add any other bundles after it.
     */
    @Before
    public void addGoldBundle() {
        backend.addBundle("p1", "Gold", "Some gold", 100, 50, 0.99f, "USD", 1);
    }

    @Test
    public void getBundlesTellsUnityWithPlayDetailsOrFailsOffline() throws Exception {
        backend.addBundle("p2", "Silver", "Some silver", 40, 20, 0.49f, "USD", 2);
        // Play's price is in micros, so 1990000 shows as 1.99 EUR. For p1, Play's title,
        // description, price and currency replace the backend's, while the amounts 100 and 50
        // still come from the backend.
        billing.addProduct("p1", "inapp", "Gold (Play)", "Play gold", 1990000, "EUR");
        signIn("keeper", 0);
        getBundles();
        // Bundles are joined by "/" and their fields by "|". p2 has no Play product, so its
        // backend values pass through unchanged.
        assertEquals("Manager4Game.GetBundleSuccess(p1|Gold (Play)|Play gold|100|50|1.99|EUR/p2|Silver|Some silver|40|20|0.49|USD)", lastUnity());

        // With no network, GetBundles reports the localized no-internet text instead of a list.
        setNetwork(null);
        getBundles();
        assertEquals("Manager4Game.GetBundleFail(" + activity.getString(com.galdano.sdk.R.string.error_no_internet_signal) + ")", lastUnity());
    }

    @Test
    public void buyWithBalancePaysOrSaysBalanceTooLow() throws Exception {
        backend.addBundle("p2", "Diamond", "Some diamonds", 900, 500, 9.99f, "USD", 1);
        // Starting balance 80: buying p1 with balance takes 50, which leaves 30, and that is not
        // enough for p2's 500.
        signIn("keeper", 80);
        openBuyDialog("p1").findViewById(R.id.buyWithAxcash).performClick();
        yes();
        // A regex is used because the transaction id varies; 100 is the amount p1 credits.
        waitFor(() -> sawUnity("BuySuccess\\(tx\\d+\\|100\\)"));
        assertEquals(30, backend.getBalance("keeper"));

        openBuyDialog("p2").findViewById(R.id.buyWithAxcash).performClick();
        // Lets the balance check finish; the refusal is shown as a dialog and nothing is charged.
        idle();
        assertEquals(activity.getString(com.galdano.sdk.R.string.bundles_purchase_dialog_buy_with_galdano_not_enough_balance), dialogMessage());
        assertEquals(30, backend.getBalance("keeper"));
    }

    @Test
    public void guestCannotPayWithBalance() throws Exception {
        startApp();
        UnityPlayerNativeActivity.SignIn();
        idle();
        click(R.id.guestPlay);
        // A guest has no account, so paying with balance is refused with the guests-only message.
        waitFor(() -> GaldanoManager.isAxCashEnabled(activity));
        openBuyDialog("p1").findViewById(R.id.buyWithAxcash).performClick();
        idle();
        assertEquals(activity.getString(com.galdano.sdk.R.string.bundles_purchase_dialog_buy_with_galdano_no_for_guests), dialogMessage());
    }

    @Test
    public void unpaidGooglePlayFailsAndClosingCancels() throws Exception {
        signIn("keeper", 0);
        View dialog = openBuyDialog("p1");
        dialog.findViewById(R.id.buyWithGoogle).performClick();
        // Buying through Google starts Play's purchase flow as an intent sender request; the test
        // waits until the dialog has sent it.
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Play returns "cancelled" with no data, which Unity receives as BuyFail().
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("Manager4Game.BuyFail()", lastUnity());

        // The close button sends BuyCancel and removes the dialog fragment.
        dialog.findViewById(R.id.dismiss).performClick();
        idle();
        assertEquals("Manager4Game.BuyCancel()", lastUnity());
        assertNull(buyDialog());
    }

    @Test
    public void storedPendingPurchaseIsOfferedAndRecovered() throws Exception {
        // With this flag the billing fake takes payment, so Play owns p1 afterwards until it is
        // consumed.
        billing.setPurchasesSucceed(true);
        signIn("keeper", 0);
        openBuyDialog("p1").findViewById(R.id.buyWithGoogle).performClick();
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // The purchase data is captured while Play still owns the item; it is the payload Play
        // would return.
        String paid = ownedPurchaseData();
        // Play has paid; the network drops before its result arrives, so the credits can't be sent
        NetworkInfo online = setNetwork(null);
        // The paid result arrives while offline. The error dialog names the product, price and
        // currency, and the buy dialog closes.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", paid));
        waitFor(() -> activity.getString(com.galdano.sdk.R.string.bundles_purchase_dialog_error_after_payment, "Gold", "0.99", "USD")
                .equals(dialogMessage()));
        assertNull(buyDialog());

        // setNetwork returns the previous network info, so the earlier state can be restored.
        // Reopening the dialog then finds the stored backup and offers to finish it first.
        setNetwork(online);
        openBuyDialog("p1");
        assertEquals("A paid purchase of Gold (0.99 USD) was not delivered yet. Do you want to complete it now?", dialogMessage());
        yes();
        waitFor(() -> "Your purchase of Gold (0.99 USD) is now complete.".equals(dialogMessage()));
        // Completing the recovered purchase removes its backup.
        assertNull(PrefsUtil.readString(activity, "PREFS_GALDANO", BACKUP, null));
    }

    @Test
    public void redeemOpensTheServersRedeemPage() throws Exception {
        signIn("keeper", 0);
        View dialog = openBuyDialog("p1");
        // redeemUrl is a static field of BuyBundleDialog, read by reflection. The test waits until
        // the dialog has set it before tapping redeem.
        waitFor(() -> redeemUrlLoaded());
        dialog.findViewById(R.id.redeem).performClick();
        idle();
        assertNull(buyDialog());
        assertTrue(screen() instanceof WebFragment);
        assertEquals(View.VISIBLE, view(R.id.galdanoContainer).getVisibility());
        WebView web = screen().getView().findViewById(R.id.webView);
        // The page URL carries the game id from the app metadata and the signed-in login id.
        assertEquals("http://127.0.0.1:8089/redeem?game=25&loginId=keeper", shadowOf(web).getLastLoadedUrl());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void freeCreditsNotificationReachesUnity() throws Exception {
        backend.addUser("giftee", "giftee@example.com", "secret1", 0);
        // A notification of 25 free credits waits on the server for this user.
        backend.addNotification("giftee", 25, "A gift");
        signIn("giftee");
        waitForUnity("Manager4Game.RefreshWealth(25)");
        int fail = unityMessages().indexOf("Manager4Game.BuyFail(25)");
        // BuyFail(25) must be in the list and come before RefreshWealth(25); indexOf gives -1 if
        // it is missing, which the first check rejects.
        assertTrue(fail >= 0 && fail < unityMessages().indexOf("Manager4Game.RefreshWealth(25)"));
        assertEquals(25, backend.getBalance("giftee"));
    }

    @Test
    public void paidGooglePlayPurchaseIsConsumedAndCredited() throws Exception {
        billing.setPurchasesSucceed(true);
        signIn("keeper", 0);
        openBuyDialog("p1").findViewById(R.id.buyWithGoogle).performClick();
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", ownedPurchaseData()));
        waitFor(() -> sawUnity("BuySuccess\\(tx\\d+\\|100\\)"));
        // After delivery the item is consumed, so Play no longer owns it and no backup is kept.
        assertNull(ownedPurchaseData());
        assertNull(PrefsUtil.readString(activity, "PREFS_GALDANO", BACKUP, null));
    }

    @Test
    public void ownedItemIsConsumedInsteadOfBoughtAndNoRetryStatusDropsBackup() throws Exception {
        billing.setPurchasesSucceed(true);
        signIn("keeper", 0);
        View dialog = openBuyDialog("p1");
        dialog.findViewById(R.id.buyWithGoogle).performClick();
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // Kept so the test can show later that the second tap starts no new Play purchase.
        ShadowActivity.IntentSenderRequest firstBuy = shadowOf(activity).getLastIntentSenderRequest();
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        // Play kept the paid item, and the server has already credited its token (say, from another device).
        creditOnServer(new JSONObject(ownedPurchaseData()).getString("purchaseToken"));

        // Lets the main looper's tasks due within the next second run before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.findViewById(R.id.buyWithGoogle).performClick();
        // The second tap consumes the item Play still owns instead of buying again. The server's
        // "already credited" answer reaches Unity, the backup is dropped and the buy dialog stays
        // open.
        waitForUnity("Manager4Game.BuyFail(This purchase was already credited)");
        assertSame(firstBuy, shadowOf(activity).getLastIntentSenderRequest());
        assertNull(ownedPurchaseData());
        assertNull(PrefsUtil.readString(activity, "PREFS_GALDANO", BACKUP, null));
        assertNotNull(buyDialog());
    }

    // ----- helpers -----

    /** Signs the user in through the landing and sign-in screens, then waits for the server settings. */
    private void signIn(String nick) throws Exception {
        startApp();
        signInOnScreen(nick);
        waitFor(() -> GaldanoManager.isAxCashEnabled(activity));
    }

    private void signIn(String nick, long balance) throws Exception {
        backend.addUser(nick, nick + "@example.com", "secret1", balance);
        signIn(nick);
    }

    private void getBundles() throws Exception {
        // Counts the GetBundle replies seen so far, so the wait ends only on a new one. That works
        // for both success and failure: with 1 reply before, it waits for 2.
        final int before = countUnity("GetBundle.*");
        UnityPlayerNativeActivity.GetBundles();
        waitFor(() -> countUnity("GetBundle.*") > before);
    }

    /** Gets the bundles and opens the buy dialog as Unity does, then waits until the balance is loaded. */
    private View openBuyDialog(String productId) throws Exception {
        getBundles();
        UnityPlayerNativeActivity.BuyProduct(productId);
        // The dialog is ready once its fragment exists and its loader is no longer visible.
        waitFor(() -> buyDialog() != null && buyDialog().getDialog().findViewById(R.id.loader).getVisibility() != View.VISIBLE);
        // The decor view lets callers find the dialog's buttons by id.
        return buyDialog().getDialog().getWindow().getDecorView();
    }

    private BuyBundleDialog buyDialog() {
        return (BuyBundleDialog) activity.getSupportFragmentManager().findFragmentByTag("buyBundleDialog");
    }

    private boolean redeemUrlLoaded() throws Exception {
        java.lang.reflect.Field field = BuyBundleDialog.class.getDeclaredField("redeemUrl");
        field.setAccessible(true);
        // A static field, so get takes null as the instance.
        return field.get(null) != null;
    }

    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper.
        idle();
    }

    private int countUnity(String regex) {
        int count = 0;
        // String.matches must match the whole message, so "GetBundle.*" counts both
        // GetBundleSuccess and GetBundleFail.
        for (String message : unityMessages()) if (message.matches("Manager4Game\\." + regex)) count++;
        return count;
    }

    private boolean sawUnity(String regex) {
        return countUnity(regex) > 0;
    }

    private String lastUnity() {
        // Returns an empty string when Unity has received nothing yet.
        return unityMessages().isEmpty() ? "" : unityMessages().get(unityMessages().size() - 1);
    }

    /** The purchase data of the p1 item Play owns (not yet consumed), or null. */
    private String ownedPurchaseData() throws Exception {
        // Asks the billing fake which inapp items this package owns, with no continuation token.
        java.util.List<String> data = billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        return data.isEmpty() ? null : data.get(0);
    }

    private void creditOnServer(String purchaseToken) throws Exception {
        // The saved session is JSON whose "token" is used as the Authorization header.
        String session = PrefsUtil.readString(activity, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SESSION", null);
        // Posts straight to the local test server's google-play purchase endpoint, so the token is
        // credited without the app.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/bundles/purchase/google-play").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", new JSONObject(session).getString("token"));
        OutputStream out = http.getOutputStream();
        out.write(("{\"productId\":\"p1\",\"purchaseToken\":\"" + purchaseToken + "\"}").getBytes("UTF-8"));
        out.close();
        // The "\A" delimiter makes the Scanner read the whole body at once; the JSON reply must
        // carry status 200.
        assertTrue(new java.util.Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"status\":200"));
    }
}
