/*
 * Shows a purchase dialog for one bundle and lets the user pay through Google Play in-app billing,
 * pay from the account balance when isAxCashEnabled allows it, or open a redeem-code web page.
 * onCreate reads the bundle argument and fetches the redeem URL once. onCreateView builds the UI
 * and wires the click listeners. onResume sizes the window, refreshes the balance and offers to
 * resend a saved unfinished purchase. onDestroyView notifies the closed listener and cancels
 * requests. Static flags are shared by every instance: isPaymentOnProgress stops a second purchase
 * from starting, and isCancelable blocks dismissal while the loader shows. Each purchase path
 * shows the loader and locks orientation before it starts, and undoes both when its callback
 * arrives.
 */
package com.galdano.sdk.dialogs;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdano.sdk.R;
import com.galdano.sdk.fragments.DrawerMenuFragment;
import com.galdano.sdk.helpers.DataHelper;
import com.galdano.sdk.helpers.DialogHelper;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.interfaces.ConfirmationDialogListener;
import com.galdano.sdk.interfaces.OnDialogClosedListener;
import com.galdano.sdk.interfaces.OnPurchaseListener;
import com.galdano.sdk.interfaces.OnSingleClickListener;
import com.galdano.sdk.interfaces.ProceedDialogListener;
import com.galdano.sdk.managers.AnalyticsManager;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.GameManager;
import com.galdano.sdk.managers.IabManager;
import com.galdano.sdk.managers.RequestManager;
import com.galdano.sdk.managers.ScreenManager;
import com.galdano.sdk.managers.SessionManager;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.models.PurchaseBackup;
import com.galdano.sdk.models.Transaction;
import com.galdano.sdk.models.GaldanoBundle;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.RedeemUrlResponse;
import com.galdano.sdk.models.responses.UserBalanceResponse;
import com.galdano.sdk.utils.CLog;

import de.greenrobot.event.EventBus;

/**
 * A DialogFragment holding one purchase attempt; results are reported through the listener set
 * with addPurchaseListener, and closing is reported through addOnClosedListener.
 */
public class BuyBundleDialog extends DialogFragment
{
    //members
    private GaldanoBundle bundle;
    /**
     * Starts as the session user's balance, or 0 for guests, and is replaced by the server value
     * in onEventMainThread(UserBalanceResponse); the balance button compares the bundle's
     * getAxPrice() against it.
     */
    private long balance;

    //shared state
    private static boolean isCancelable;
    /**
     * Static, so it is shared across dialog instances; set when a purchase starts and cleared by
     * every purchase outcome, by a declined confirmation, and by unregisterAndCancelRequests.
     */
    private static boolean isPaymentOnProgress;
    /**
     * Reset to false in onCreate and set in checkPendingTransactions, so the saved-purchase prompt
     * appears once per dialog even though onResume runs again, for example after the billing
     * screen returns.
     */
    private static boolean isPendingTransactionChecked;
    /**
     * Not reset in onCreate; only unregisterAndCancelRequests clears it, so the balance is fetched
     * again on the first onResume after each view teardown and skipped on later resumes.
     */
    private static boolean isBalanceUpdated;
    /**
     * Cached across instances: onCreate requests it only while null, and a failed
     * RedeemUrlResponse sets it back to null so the next dialog asks again.
     */
    private static String redeemUrl;

    //UI
    private ProgressBar loader;
    /**
     * The two price TextViews also act as buttons; they share click listeners with the matching
     * Buttons, and enableFields toggles them together.
     */
    private TextView bundlePriceInMoney;
    private TextView bundlePriceInAxcash;
    private TextView currentBalance;
    private Button buyWithGoogle;
    private Button redeem;
    private Button buyWithAxcash;
    /**
     * Row containers for the two payment options; the balance box is hidden and the Google box
     * reweighted when the balance payment is disabled.
     */
    private LinearLayout buyWithGoogleBox;
    private LinearLayout buyWithAxcashBox;

    //listeners
    private OnPurchaseListener onPurchaseListener;
    /**
     * Called from onDestroyView, and nulled afterwards in unregisterAndCancelRequests.
     */
    private OnDialogClosedListener onDialogClosedListener;

    /**
     * Null args leaves the fragment without arguments, and onCreate then dismisses it right away.
     */
    public static BuyBundleDialog newInstance(Bundle args)
    {
        //create new dialog instance
        BuyBundleDialog myDialog = new BuyBundleDialog();

        // Arguments are attached only when given, so the null case reaches onCreate's
        // missing-argument branch.
        if(args != null)
        {
            //pass given arguments
            myDialog.setArguments(args);
        }

        return myDialog;
    }

    /**
     * Fragment Lifecycle
     * ********************************************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //propagate event
        super.onCreate(savedInstanceState);

        //initialize members
        isPaymentOnProgress = false;
        // Static flags outlive instances, so they are reset here in case a previous dialog left
        // them set.
        isCancelable = true;
        // Forces checkPendingTransactions to run on this dialog's first onResume.
        isPendingTransactionChecked = false;

        //retrieve arguments
        if(getArguments() != null)
        {
            // Callers must put an GaldanoBundle parcelable under this key; the price and title shown
            // below are read from it.
            this.bundle = getArguments().getParcelable("com.galdano.sdk.ARG_BUNDLE");

            // A URL cached by an earlier dialog is reused, so the request is sent at most once
            // until a failure clears it.
            if(redeemUrl == null)
            {
                // The reply arrives asynchronously in onEventMainThread(RedeemUrlResponse); until
                // then the redeem button shows the URL-not-found error.
                requestRedeemUrl();
            }

            //track with analytics
            AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Purchase Dialog", "Open", null, 0L);
        }
        else
        {
            //missing mandatory arguments
            this.dismiss();
        }
    }

    /**
     * Builds every section of the dialog in order: title, dismiss button, loader, balance, redeem,
     * and the two payment rows with their shared listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //no title, and do not dismiss on touch outside
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Only the dismiss button and the Back key close the dialog, and both honour isCancelable.
        getDialog().setCanceledOnTouchOutside(false);

        //grab user balance
        if(SessionManager.getInstance().isSessionValid())
        {
            // A local starting value; onResume may replace it with a fresh server balance.
            this.balance = SessionManager.getInstance().getSession().getUser().getBalance();
        }
        else
        {
            // Guests get 0, so for any bundle with a positive getAxPrice() the balance button
            // falls into the insufficient branch and shows the guest message.
            this.balance = 0;
        }

        //inflate layout
        View view = inflater.inflate(R.layout.dialog_buy_bundle, container, false);

        //style title
        TextView title = view.findViewById(R.id.title);
        // The bundle description is put into an HTML string resource and rendered with
        // Html.fromHtml, so markup in the resource styles the title.
        title.setText(Html.fromHtml(getString(R.string.bundles_purchase_dialog_title, bundle.getDescription())));

        //dismiss button
        ImageButton dismiss = view.findViewById(R.id.dismiss);
        // OnSingleClickListener is used for all buttons here; while the loader is visible
        // isCancelable is false and the tap is ignored.
        dismiss.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                if(isCancelable)
                {
                    dismissAllowingStateLoss();
                }
            }
        });

        /**
         * LOADER
         * ************************************************************************************************************************
         * **************************************************************************************************************************
         */
        this.loader = view.findViewById(R.id.loader);

        /**
         * CURRENT USER BALANCE
         * ************************************************************************************************************************
         * **************************************************************************************************************************
         */
        this.currentBalance = view.findViewById(R.id.currentBalance);

        //show only if AxCash is enabled
        if(GaldanoManager.isAxCashEnabled(getActivity()))
        {
            // Shows the balance read above; onEventMainThread(UserBalanceResponse) rewrites this
            // text when a fresh value arrives.
            this.currentBalance.setText(Html.fromHtml(getString(R.string.bundles_purchase_dialog_current_balance, balance)));
            this.currentBalance.setVisibility(View.VISIBLE);
        }

        /**
         * REDEEM CODE
         * ************************************************************************************************************************
         * **************************************************************************************************************************
         */
        this.redeem = view.findViewById(R.id.redeem);

        //show only if AxCash is enabled and the user is logged in
        if(GaldanoManager.isAxCashEnabled(getActivity()) && SessionManager.getInstance().isSessionValid())
        {
            // The listener is attached only in this branch; otherwise the button stays without a
            // listener and is not made visible.
            redeem.setOnClickListener(new OnSingleClickListener()
            {
                @Override
                public void onSingleClick(View v)
                {
                    // A tap during any purchase is ignored, so the user cannot leave for the web
                    // page mid-payment.
                    if(!isPaymentOnProgress)
                    {
                        // Null until the RedeemUrlResponse handler stores a URL, or after that
                        // request failed.
                        if(redeemUrl != null)
                        {
                            //track with analytics
                            AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Purchase Dialog", "PIN checkout", null, 0L);

                            //stop any game that could be running in background
                            GameManager.stopGamePlay(FrameManager.ActiveFrame.GALDANO, DrawerMenuFragment.DrawerAction.CLOSED);

                            //create bundle
                            Bundle args = new Bundle();
                            // These keys carry the web view screen's URL, page title and toolbar
                            // flag, and are passed to ScreenManager.loadFragment below.
                            args.putString("com.galdano.sdk.ARG_URL", redeemUrl);
                            args.putString("com.galdano.sdk.ARG_PAGE_TITLE", getString(R.string.bundles_purchase_dialog_redeem_code_title));
                            args.putBoolean("com.galdano.sdk.ARG_SHOW_TOOLBAR", true);

                            //switch view
                            ScreenManager.loadFragment(getActivity(), ScreenManager.ScreenItem.SCREEN_WEB_VIEW, args, false);

                            //close dialog
                            dismissAllowingStateLoss();
                        }
                        else
                        {
                            // Reached when the URL request has not answered yet or failed; the
                            // dialog stays open.
                            DialogHelper.showErrorMessage(getActivity(), null, getString(R.string.bundles_purchase_dialog_redeem_code_url_not_found));
                        }
                    }
                }
            });

            // Visible only for enabled balance payment with a valid session.
            redeem.setVisibility(View.VISIBLE);
        }

        /**
         * IN APP BILLING
         * ************************************************************************************************************************
         * **************************************************************************************************************************
         */
        this.buyWithGoogleBox = view.findViewById(R.id.buyWithGoogleBox);
        // Both payment rows are looked up even when the balance row is then hidden.
        this.buyWithAxcashBox =  view.findViewById(R.id.buyWithAxcashBox);

        //without AxCash, Google Play takes the whole row
        if(!GaldanoManager.isAxCashEnabled(getActivity()))
        {
            // Casting assumes the Google box sits inside a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buyWithGoogleBox.getLayoutParams();
            // Raising the weight to 2 lets the Google Play box take over the share the hidden
            // balance box leaves.
            params.weight = 2;
            // GONE rather than INVISIBLE, so the hidden box gives up its space in the row.
            buyWithAxcashBox.setVisibility(View.GONE);
        }

        //common listener to buy with google play
        OnSingleClickListener buyWithGoogleListener = new OnSingleClickListener()
        {
            // Shared by the Google price text and button; one billing flow runs per tap and its
            // outcome is handled in the callbacks below.
            @Override
            public void onSingleClick(View v)
            {
                // Checked and set at once on the main thread, so a double tap on either the text
                // or the button starts only one billing flow.
                if(!isPaymentOnProgress)
                {
                    //block multiple performs
                    isPaymentOnProgress = true;

                    //show loader (including when IAB purchase flow is running)
                    showLoader(true, true);
                    // Keeps the activity in its current orientation so a rotation during billing
                    // does not recreate it and tear the dialog down mid-purchase.
                    lockScreenOrientation(true);

                    // IabManager runs the billing flow with the host activity and reports back
                    // through one of the three callbacks below.
                    IabManager.getInstance().purchaseItemUsingIab(getActivity(), bundle, new OnPurchaseListener()
                    {
                        @Override
                        public void onSuccess(GaldanoBundle bundleBought, Transaction transaction)
                        {
                            // Forwarded first so the caller learns of the purchase before the
                            // dialog closes.
                            if(onPurchaseListener != null)
                            {
                                //forward event
                                onPurchaseListener.onSuccess(bundleBought, transaction);
                            }

                            //inform user
                            DialogHelper.showInfoMessage(getActivity(), null, getString(R.string.bundles_purchase_dialog_purchase_with_google_play_successful, bundle.getTitle()));

                            // Re-enables the fields, clears the loader and makes the dialog
                            // dismissable again before dismissing.
                            showLoader(false, true);
                            lockScreenOrientation(false);

                            //purchase is finished
                            isPaymentOnProgress = false;

                            //track with analytics
                            AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Purchase Dialog", "Wallet purchase", bundleBought.getTitle(), 0L);

                            //close dialog
                            dismiss();
                        }

                        // Unlocks the UI before looking for a backup, so when none exists the
                        // dialog stays open with its buttons enabled for a retry.
                        @Override
                        public void onError(String message)
                        {
                            if(onPurchaseListener != null)
                            {
                                //forward event
                                onPurchaseListener.onError(message);
                            }

                            showLoader(false, true);
                            lockScreenOrientation(false);

                            //purchase is finished
                            isPaymentOnProgress = false;

                            //a stored backup means the Google Play payment went through but was not completed on the server
                            PurchaseBackup failedPurchase = PurchaseBackup.getPurchaseBackup(getActivity().getApplicationContext());

                            //show message with instructions
                            if(failedPurchase != null)
                            {
                                // Uses the backup's own bundle title, price and currency, which
                                // may differ from this dialog's bundle.
                                DialogHelper.showErrorMessage(getActivity(), null, getString(R.string.bundles_purchase_dialog_error_after_payment, failedPurchase.getGaldanoBundle().getTitle(), failedPurchase.getGaldanoBundle().getPrice(), failedPurchase.getGaldanoBundle().getCurrency()));

                                //close purchase dialog
                                dismiss();
                            }
                        }

                        // A cancelled billing flow keeps the dialog open with its fields
                        // re-enabled, so the user can pick another option.
                        @Override
                        public void onCancel()
                        {
                            if(onPurchaseListener != null)
                            {
                                //forward event
                                onPurchaseListener.onCancel();
                            }

                            showLoader(false, true);
                            lockScreenOrientation(false);

                            //purchase is finished
                            isPaymentOnProgress = false;
                        }
                    });
                }
            }
        };

        //show bundle price in money
        this.bundlePriceInMoney = view.findViewById(R.id.bundlePriceInMoney);
        // The price goes through DataHelper.roundFloat before it is placed in the HTML string with
        // the currency.
        this.bundlePriceInMoney.setText(Html.fromHtml(getString(R.string.bundles_purchase_dialog_buy_with_google_play_price, DataHelper.roundFloat(bundle.getPrice()), bundle.getCurrency())));
        // The price text and the button below share one listener object, so both start the same
        // guarded flow.
        this.bundlePriceInMoney.setOnClickListener(buyWithGoogleListener);

        //buy with google play button
        this.buyWithGoogle = view.findViewById(R.id.buyWithGoogle);
        // Same listener as the price text above.
        this.buyWithGoogle.setOnClickListener(buyWithGoogleListener);

        /**
         * GALDANO BALANCE
         * ************************************************************************************************************************
         * **************************************************************************************************************************
         */
        // listener to buy with Galdano
        OnSingleClickListener buyWithAxCashListener = new OnSingleClickListener()
        {
            // Shared by the balance price text and button; checks affordability, asks for
            // confirmation, then charges the balance.
            @Override
            public void onSingleClick(View v)
            {
                // The flag is set before the affordability check, so every branch below clears it
                // again: the confirmation's cancel, the purchase callbacks, and the
                // insufficient-funds path.
                if(!isPaymentOnProgress)
                {
                    //block multiple performs
                    isPaymentOnProgress = true;

                    //check if user can afford to buy the bundle
                    if(bundle.getAxPrice() <= balance)
                    {
                        //ask for confirmation
                        DialogHelper.showConfirmationDialog(getActivity(), 0, null, getString(R.string.bundles_purchase_dialog_buy_with_galdano_confirmation), true, DialogHelper.BUTTONS_YES_NO, new ConfirmationDialogListener()
                        {
                            // The balance purchase starts only after the user confirms; until then
                            // isPaymentOnProgress stays set and blocks other taps.
                            @Override
                            public void proceed()
                            {
                                // Only the loader is shown and the buttons stay enabled; the
                                // isPaymentOnProgress guard keeps taps from starting anything.
                                showLoader(true);
                                // Locks orientation for the same reason as in the Google Play
                                // flow.
                                lockScreenOrientation(true);

                                //purchase using the Galdano balance
                                IabManager.getInstance().purchaseItemUsingGaldanoBalance(bundle, new OnPurchaseListener()
                                {
                                    // Same order as the Google Play success: forward, inform,
                                    // unlock, then dismiss.
                                    @Override
                                    public void onSuccess(GaldanoBundle bundleBought, Transaction transaction)
                                    {
                                        if(onPurchaseListener != null)
                                        {
                                            //forward event
                                            onPurchaseListener.onSuccess(bundleBought, transaction);
                                        }

                                        //inform user
                                        DialogHelper.showInfoMessage(getActivity(), null, getString(R.string.bundles_purchase_dialog_purchase_with_galdano_successful, bundleBought.getTitle()));

                                        // Re-enables fields, hides the loader and makes the dialog
                                        // dismissable again.
                                        showLoader(false, true);
                                        lockScreenOrientation(false);

                                        //purchase is finished
                                        isPaymentOnProgress = false;

                                        //track with analytics
                                        AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Purchase Dialog", "AxCash purchase", bundleBought.getTitle(), 0L);

                                        //close dialog
                                        dismiss();
                                    }

                                    // Unlike the Google Play error path, the failure reason from
                                    // the server is shown to the user here, and the dialog stays
                                    // open.
                                    @Override
                                    public void onError(String message)
                                    {
                                        //inform user
                                        DialogHelper.showErrorMessage(getActivity(), null, getString(R.string.bundles_purchase_dialog_purchase_with_galdano_failed, message));

                                        if(onPurchaseListener != null)
                                        {
                                            //forward event
                                            onPurchaseListener.onError(message);
                                        }

                                        // Unlocks the UI so the user can retry or switch to
                                        // another option.
                                        showLoader(false, true);
                                        lockScreenOrientation(false);

                                        //purchase is finished
                                        isPaymentOnProgress = false;
                                    }

                                    @Override
                                    public void onCancel() {}
                                });
                            }

                            // The user declined the confirmation; clearing the flag lets a later
                            // tap start again.
                            @Override
                            public void cancel()
                            {
                                //purchase is finished
                                isPaymentOnProgress = false;
                            }
                        });
                    }
                    else
                    {
                        //purchase is finished
                        isPaymentOnProgress = false;

                        // The same branch covers both cases, because guests always have balance 0;
                        // for example, with getAxPrice() 50 and balance 0, a valid session gets
                        // the not-enough message and a guest gets the guest message.
                        if(SessionManager.getInstance().isSessionValid())
                        {
                            //not enough balance
                            DialogHelper.showErrorMessage(getActivity(), null, getString(R.string.bundles_purchase_dialog_buy_with_galdano_not_enough_balance));
                        }
                        else
                        {
                            //guests cannot use galdano balance
                            DialogHelper.showErrorMessage(getActivity(), null, getString(R.string.bundles_purchase_dialog_buy_with_galdano_no_for_guests));
                        }
                    }
                }
            }
        };

        //show bundle price in galdano
        this.bundlePriceInAxcash = view.findViewById(R.id.bundlePriceInAxcash);
        // The balance price is shown as the raw getAxPrice() value, with no rounding, unlike the
        // money price.
        this.bundlePriceInAxcash.setText(Html.fromHtml(getString(R.string.bundles_purchase_dialog_buy_with_galdano_price, bundle.getAxPrice())));
        this.bundlePriceInAxcash.setOnClickListener(buyWithAxCashListener);

        //buy with Galdano button
        this.buyWithAxcash = view.findViewById(R.id.buyWithAxcash);
        // Same listener as the balance price text.
        this.buyWithAxcash.setOnClickListener(buyWithAxCashListener);

        //dismiss if user pressed Back 'HARD' button
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            // Replaces the dialog's default key handling for every key, not only Back.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Back closes the dialog only when no loader is showing.
                if(keyCode == KeyEvent.KEYCODE_BACK && isCancelable)
                {
                    dismissAllowingStateLoss();
                }

                // Returning true for every key consumes all key events, so Back while loading does
                // nothing and no other key reaches the dialog.
                return true;
            }
        });

        return view;
    }

    /**
     * Runs on every resume, including after returning from the billing screen, so the balance
     * fetch and the pending check are guarded by flags.
     */
    @Override
    public void onResume()
    {
        //propagate event
        super.onResume();

        //resize the dialog width and height dynamically
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Wraps the content in landscape and fills the screen width in portrait; the height always
        // wraps.
        params.width = Helpers.isLandscape(getActivity().getApplicationContext()) ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The changed attributes take effect only when they are set back on the window.
        getDialog().getWindow().setAttributes(params);

        //look for updated user balance
        if(!isBalanceUpdated && GaldanoManager.isAxCashEnabled(getActivity()) && SessionManager.getInstance().isSessionValid()) requestUserBalance();

        //check if pending transaction to be finalized should be finalized first
        if(!isPendingTransactionChecked) checkPendingTransactions();
    }

    /**
     * Reports the close and then releases requests, flags and listeners, so no callback reaches
     * this view after it is gone.
     */
    @Override
    public void onDestroyView()
    {
        //propagate event
        super.onDestroyView();

        //notify listener
        if(onDialogClosedListener != null) onDialogClosedListener.onClosed();

        //stop any running request
        unregisterAndCancelRequests();

        //track with analytics
        AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Purchase Dialog", "Close", null, 0L);
    }

    /**
     * Methods
     * ********************************************************************************************
     */

    private void showLoader(boolean show, boolean clearFields)
    {
        // With clearFields, showing the loader disables the buttons and hiding it enables them
        // again; the one-argument form below leaves the buttons as they are.
        if(clearFields) enableFields(!show);
        // Always updates the loader and isCancelable, whatever clearFields is.
        showLoader(show);
    }

    /**
     * Ties dismissability to the loader: while it is visible the dismiss button and the Back key
     * are ignored.
     */
    private void showLoader(boolean show)
    {
        //block dismissal while loading
        isCancelable = !show;

        //show or hide loader
        this.loader.setVisibility(!show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Toggles every interactive control at once, including redeem even when it is hidden.
     */
    private void enableFields(boolean enable)
    {
        // Disabled together with the price texts, because they are clickable too.
        this.redeem.setEnabled(enable);
        this.bundlePriceInMoney.setEnabled(enable);
        this.buyWithGoogle.setEnabled(enable);
        this.bundlePriceInAxcash.setEnabled(enable);
        this.buyWithAxcash.setEnabled(enable);
    }

    /**
     * The reply is handled in onEventMainThread(RedeemUrlResponse).
     */
    public void requestRedeemUrl()
    {
        //ask for redeem url
        RequestManager.getInstance(getActivity().getApplicationContext()).getRedeemUrl(RequestManager.ENDPOINT_GET_REDEEM_URL, this);
    }

    /**
     * Shows the loader without disabling the buttons; onEventMainThread(UserBalanceResponse) hides
     * it again on success and on failure.
     */
    public void requestUserBalance()
    {
        //lock buttons
        showLoader(true);

        //fetch user balance
        RequestManager.getInstance(getActivity().getApplicationContext()).getUserBalance(RequestManager.ENDPOINT_USER_BALANCE, this);
    }

    /**
     * Cleanup called from onDestroyView: stops events and requests, resets shared flags and drops
     * both listeners, so late purchase callbacks forward nothing.
     */
    public void unregisterAndCancelRequests()
    {
        //unregister event bus
        EventBus.getDefault().unregister(this);

        //cancel pending requests
        RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_GET_REDEEM_URL);
        // Each endpoint this dialog can trigger is cancelled by its own key.
        RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_USER_BALANCE);
        RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_PURCHASE_BUNDLE_WITH_AXC);
        RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_PURCHASE_BUNDLE_WITH_GOOGLE_PLAY);

        //reset members
        isBalanceUpdated = false;
        // Resets the shared guard so a purchase still running when the view was destroyed does not
        // block the next dialog.
        isPaymentOnProgress = false;

        //nullify listeners
        onPurchaseListener = null;
        // Cleared after onDestroyView has already used it to report the close.
        onDialogClosedListener = null;
    }

    /**
     * With lock true, pins the activity to its current landscape or portrait orientation; with
     * false, always switches to full-sensor rotation instead of restoring an earlier request.
     */
    private void lockScreenOrientation(boolean lock)
    {
        if(lock)
        {
            //lock the current orientation
            int currentOrientation = getActivity().getResources().getConfiguration().orientation;
            // Only landscape and portrait are handled; any other configuration value leaves the
            // requested orientation unchanged.
            if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else if(currentOrientation == Configuration.ORIENTATION_PORTRAIT)
            {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else
        {
            //and release again
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Looks for a saved purchase that was paid but not finished on the server, and offers to
     * resend it; it runs once per dialog because it sets the flag first.
     */
    private void checkPendingTransactions()
    {
        //mark as checked
        isPendingTransactionChecked = true;

        //grab pending transaction (if any)
        final PurchaseBackup pendingPurchase = PurchaseBackup.getPurchaseBackup(getActivity().getApplicationContext());

        // With no backup stored, nothing is shown and the dialog is used as normal.
        if(pendingPurchase != null)
        {
            /**
             * ask for confirmation
             */
            DialogHelper.showConfirmationDialog(getActivity(), getString(R.string.bundles_purchase_dialog_error_pending_transaction_found, pendingPurchase.getGaldanoBundle().getTitle(), pendingPurchase.getGaldanoBundle().getPrice(), pendingPurchase.getGaldanoBundle().getCurrency()), false, DialogHelper.BUTTONS_YES_NO, new ProceedDialogListener()
            {
                // Only a confirming answer is handled; declining leaves the backup stored, and it
                // is offered again only in a later dialog.
                @Override
                public void proceed()
                {
                    //show loader
                    showLoader(true, true);
                    lockScreenOrientation(true);

                    //try to recover pending transaction
                    IabManager.getInstance().sendPendingTransaction(pendingPurchase, new OnPurchaseListener()
                    {
                        // The recovered purchase is reported only to the user: it is not forwarded
                        // to onPurchaseListener, and the dialog stays open.
                        @Override
                        public void onSuccess(GaldanoBundle galdanoBundle, Transaction transaction)
                        {
                            //inform user
                            DialogHelper.showInfoMessage(getActivity(), null, getString(R.string.bundles_purchase_dialog_error_pending_transaction_successful, galdanoBundle.getTitle(), galdanoBundle.getPrice(), galdanoBundle.getCurrency()));

                            showLoader(false, true);
                            lockScreenOrientation(false);
                        }

                        // The message from the recovery attempt is shown as is, and the UI is
                        // unlocked so the user can continue.
                        @Override
                        public void onError(String message)
                        {
                            //inform user
                            DialogHelper.showErrorMessage(getActivity(), null, message);

                            showLoader(false, true);
                            lockScreenOrientation(false);
                        }

                        // No cleanup happens here; only success and error release the loader and
                        // orientation lock.
                        @Override
                        public void onCancel() {}
                    });
                }
            });
        }
    }

    /**
     * Public Methods
     * ********************************************************************************************
     */

    /**
     * PURCHASE FLOW --------------------------------------------------------------------
     */

    public void addPurchaseListener(OnPurchaseListener purchaseListener)
    {
        //set purchase listener
        this.onPurchaseListener = purchaseListener;
    }

    /**
     * The listener is called from onDestroyView and then cleared.
     */
    public void addOnClosedListener(OnDialogClosedListener dialogClosedListener)
    {
        //set closed listener
        this.onDialogClosedListener = dialogClosedListener;
    }

    /**
     * EventBus listens these events on MainThread
     * ********************************************************************************************
     * ********************************************************************************************
     */
    public void onEventMainThread(UserBalanceResponse userBalanceResponse)
    {
        // Handles the reply to requestUserBalance on the main thread, so it may update views
        // directly.
        CLog.i("Axeso5", "onEvent callback received: UserBalanceResponse");

        //check response
        if(BaseResponse.isOkAndWellFormed(userBalanceResponse))
        {
            //update user info
            CLog.i("Axeso5", "The new user balance is: " + userBalanceResponse.getMessage());

            // The response message carries the balance as decimal text; for example, "1500"
            // becomes 1500.
            this.balance = Long.valueOf(userBalanceResponse.getMessage());

            //update balance in session
            SessionManager.setUserBalance(this.balance);

            //update UI
            this.currentBalance.setText(Html.fromHtml(getString(R.string.bundles_purchase_dialog_current_balance, balance)));
            // Marks the balance as fresh so later onResume calls skip the request until the view
            // is torn down.
            isBalanceUpdated = true;
        }
        else
        {
            //inform user
            DialogHelper.showErrorMessage(getActivity(), null, getString(R.string.bundles_purchase_dialog_error_fetching_user_balance, userBalanceResponse != null ? userBalanceResponse.getMessage() : ""));
        }

        //unlock
        showLoader(false);
    }

    /**
     * Stores the redeem URL in the static cache on success and clears it on any other response.
     */
    public void onEventMainThread(RedeemUrlResponse redeemUrlResponse)
    {
        // Logs each callback received.
        CLog.i("Axeso5", "onEvent callback received: RedeemUrlResponse");

        //check response
        if(BaseResponse.isOkAndWellFormed(redeemUrlResponse))
        {
            //complete Url with player information
            CLog.i("Axeso5", "Redeem URL: " + redeemUrlResponse.getMessage());

            // Only a logged-in user's nickname is appended; guests get the URL exactly as the
            // server sent it.
            if(SessionManager.getInstance().isSessionValid())
            {
                // Joins with '&', so the nickname forms a separate query parameter only if the
                // server URL already has a query string.
                redeemUrl = redeemUrlResponse.getMessage() + "&loginId=" + SessionManager.getInstance().getSession().getUser().getGaldanoNickname();
            }
            else
            {
                //user is anonymous by default
                redeemUrl = redeemUrlResponse.getMessage();
            }
        }
        else
        {
            // Clearing the cache makes the redeem button show its URL-not-found error and makes
            // the next onCreate request the URL again.
            redeemUrl = null;
        }
    }

}
