/*
 * Runs in-app purchases and bundle loading by combining a backend reached through RequestManager
 * with the Google Play in-app billing service. Bundle loading fetches the backend's bundle list,
 * then fills in titles, descriptions and prices from Play SKU details using one or two background
 * tasks. A Play purchase first checks owned items, buys if needed, consumes the purchase, saves a
 * PurchaseBackup and reports the order to the backend; a balance purchase goes straight to the
 * backend. Results come back through onEventMainThread handlers that read the bundle and listener
 * fields set by the call that started the flow, and each new call overwrites those fields.
 */
package com.galdano.sdk.managers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdano.sdk.R;
import com.galdano.sdk.helpers.EncryptionHelper;
import com.galdano.sdk.interfaces.BundleLoaderListener;
import com.galdano.sdk.interfaces.IabConsumeItemListener;
import com.galdano.sdk.interfaces.IabPurchaseItemListener;
import com.galdano.sdk.interfaces.IabPurchasedItemsListener;
import com.galdano.sdk.interfaces.OnPurchaseListener;
import com.galdano.sdk.interfaces.GaldanoBundleListener;
import com.galdano.sdk.models.IabBundle;
import com.galdano.sdk.models.PurchaseBackup;
import com.galdano.sdk.models.SkuBundle;
import com.galdano.sdk.models.Transaction;
import com.galdano.sdk.models.GaldanoBundle;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.PendingGooglePlayTransactionResponse;
import com.galdano.sdk.models.responses.PurchasedBundleWithAxcResponse;
import com.galdano.sdk.models.responses.PurchasedBundleWithGooglePlayResponse;
import com.galdano.sdk.models.responses.GaldanoBundlesResponse;
import com.galdano.sdk.utils.CLog;
import com.galdano.sdk.utils.PrefsUtil;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the state of the flows in progress: the calls that start a flow store its
 * bundle and listener in fields, and the later callbacks read them.
 */
public class IabManager {

    /**
     * Set once by createInstance and never replaced, so getInstance returns null until
     * createInstance has run.
     */
    public static IabManager instance;

    /**
     * Product type strings passed to the billing service; the item type is used for buy intents
     * and both types are used for SKU detail lookups.
     */
    public final String GOOGLE_PRODUCT_TYPE_ITEM = "inapp";
    public final String GOOGLE_PRODUCT_TYPE_SUBSCRIPTION = "subs";

    private Context mContext;
    /**
     * Not assigned anywhere in this class, yet every billing call goes through it, so it must be
     * bound before purchases or bundle loading begin; a null value ends in the error paths of the
     * tasks below.
     */
    public IInAppBillingService mService;
    public ServiceConnection mServiceConn;

    /**
     * Receives the result of the latest getGaldanoBundles call; unregisterAndCancelRequests clears
     * it so that later results reach no one.
     */
    private GaldanoBundleListener galdanoBundleListener;

    /**
     * Listener for sendPendingTransaction results; each call replaces it.
     */
    public OnPurchaseListener pendingTransactionListener;
    /**
     * Caller's listener for the Play purchase flow, read by every step from the owned-items check
     * to the backend response.
     */
    public OnPurchaseListener googlePurchaseItemListener;
    /**
     * Built by performPurchaseUsingIab to turn the buy-flow outcome into a consume or a callback
     * on googlePurchaseItemListener; nothing in this class invokes it, so the buy result must be
     * delivered to it from outside.
     */
    public IabPurchaseItemListener iabPurchaseItemListener;
    /**
     * Listener for the balance purchase; the response handler clears it after each response.
     */
    public OnPurchaseListener axBalancePurchaseItemListener;

    /**
     * Bundle of the purchase in progress, read by the response handlers for its credits and for
     * the success callback.
     */
    public GaldanoBundle galdanoBundle;
    /**
     * Owned purchase whose token performConsume consumes; set from the owned-items check.
     */
    public IabBundle iabBundle;

    /**
     * Keeps the given context for the manager's whole lifetime, because the singleton is never
     * released.
     */
    private IabManager(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Only the first call creates the instance; later calls ignore their context.
     */
    public static void createInstance(Context context) {
        if (instance == null) {
            instance = new IabManager(context);
        }
    }

    public static IabManager getInstance() {
        return instance;
    }

    /**
     * When offline, it reports the no-signal error at once and leaves the stored listener
     * unchanged. Otherwise it stores the listener and asks RequestManager for the bundle list,
     * passing this manager along.
     */
    public void getGaldanoBundles(@NonNull GaldanoBundleListener galdanoBundleListener) {
        if (ConnectionManager.isOnline) {
            this.galdanoBundleListener = galdanoBundleListener;

            RequestManager.getInstance(mContext).getGaldanoBundles(RequestManager.ENDPOINT_GET_BUNDLES,
                    this);
        } else {
            galdanoBundleListener.onError(mContext.getString(R.string.error_no_internet_signal));
        }
    }

    /**
     * Linear scan that returns the first owned item whose product id equals productId, or null
     * when nothing matches or the list is empty; for example, id "x" in a list holding "y" then
     * "x" returns the second item.
     */
    public static IabBundle isProductInList(@NonNull String productId,
            @NonNull List<IabBundle> ownedItems) {
        IabBundle iabBundle = null;

        for (IabBundle item : ownedItems) {
            if (item.getProductId().equals(productId)) {
                iabBundle = item;
                break;
            }
        }

        return iabBundle;
    }

    /**
     * Starts a Play purchase by first listing owned in-app items on a background task. An item
     * that is still owned cannot be bought again until it is consumed, so a match is consumed and
     * reported instead of being bought.
     */
    public void purchaseItemUsingIab(@NonNull final Activity activity,
            @NonNull final GaldanoBundle galdanoBundle, @NonNull OnPurchaseListener listener) {
        this.galdanoBundle = galdanoBundle;
        googlePurchaseItemListener = listener;

        GetPurchasedItems getPurchasedItems = new GetPurchasedItems(mContext, mService,
                new IabPurchasedItemsListener() {
                    @Override
                    public void onSuccess(List<IabBundle> ownedItems) {
                        // Stores the match, or null, in iabBundle, which performConsume later
                        // reads for the purchase token.
                        iabBundle = isProductInList(galdanoBundle.getProductId(), ownedItems);
                        if (iabBundle == null) {
                            performPurchaseUsingIab(activity);
                        } else {
                            performConsume();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (googlePurchaseItemListener != null) {
                            googlePurchaseItemListener.onError(errorMessage);
                        }
                    }
                });
        getPurchasedItems.execute();
    }

    /**
     * Prepares the bridge listener, then requests and launches the Play buy intent for the stored
     * bundle.
     */
    private void performPurchaseUsingIab(@NonNull Activity activity) {
        try {
            iabPurchaseItemListener = new IabPurchaseItemListener() {
                @Override
                public void onSuccess() {
                    performConsume();
                }

                @Override
                public void onError(String errorMessage) {
                    if (googlePurchaseItemListener != null) {
                        googlePurchaseItemListener.onError(errorMessage);
                    }
                }

                @Override
                public void onCancel() {
                    if (googlePurchaseItemListener != null) {
                        googlePurchaseItemListener.onCancel();
                    }
                }
            };

            // The payload joins the nickname, product id and secret, and is then encrypted before
            // it is sent with the buy request.
            String userNickname = SessionManager.getInstance().getSessionUserNickname();
            String developerPayload =
                    userNickname + galdanoBundle.getProductId() + EncryptionHelper.getSecret();
            developerPayload = EncryptionHelper.encrypt(developerPayload);

            // Asks billing for a buy intent for a one-time item. A response code of zero is the
            // billing OK code; on any other code the method returns without notifying a listener.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(),
                    galdanoBundle.getProductId(), GOOGLE_PRODUCT_TYPE_ITEM, developerPayload);
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                PendingIntent pendingIntent =
                        buyIntentBundle.getParcelable("BUY_INTENT");

                // Opens the Play purchase screen; the activity receives its outcome under request
                // code 1001.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
                        new Intent(), 0, 0, 0);
            }
        } catch (Exception e) {
            // Any failure here, including a null service or a missing buy intent, is logged and
            // reported as a purchase error.
            CLog.e("GaldanoSdk", e.getMessage());
            if (googlePurchaseItemListener != null) {
                googlePurchaseItemListener.onError(
                        mContext.getString(R.string.error_iab_purchasing_item));
            }
        }
    }

    /**
     * Consumes the purchase held in iabBundle so that it can be bought again, then saves a backup
     * and reports the purchase. A null iabBundle or service throws inside the try and ends in the
     * catch with the consume error.
     */
    private void performConsume() {
        try {
            ConsumeItemTask consumeItemTask = new ConsumeItemTask(mContext, mService,
                    iabBundle.getPurchaseToken(), new IabConsumeItemListener() {
                @Override
                public void onSuccess() {
                    if (googlePurchaseItemListener != null) {
                        // The backup is saved before the backend call so that, if that request
                        // fails, the purchase can later be resent with sendPendingTransaction. It
                        // is removed only when the backend accepts the purchase or rejects it with
                        // a no-retry status.
                        PurchaseBackup purchaseBackup = new PurchaseBackup(iabBundle, galdanoBundle);
                        PurchaseBackup.savePurchaseBackup(mContext, purchaseBackup);

                        sendTransaction(purchaseBackup);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    if (googlePurchaseItemListener != null) {
                        googlePurchaseItemListener.onError(
                                mContext.getString(R.string.error_iab_consuming_item));
                    }
                }
            });
            consumeItemTask.execute();
        } catch (Exception e) {
            CLog.e("GaldanoSdk", e.getMessage());
            if (googlePurchaseItemListener != null) {
                googlePurchaseItemListener.onError(
                        mContext.getString(R.string.error_iab_consuming_item));
            }
        }
    }

    /**
     * If Axc payment is enabled, it stores the bundle and listener and asks the backend to charge
     * the user's balance. Otherwise it reports the not-available error at once and leaves the
     * fields untouched.
     */
    public void purchaseItemUsingGaldanoBalance(GaldanoBundle galdanoBundle, OnPurchaseListener listener) {
        if (GaldanoManager.isAxCashEnabled(mContext)) {
            this.galdanoBundle = galdanoBundle;
            axBalancePurchaseItemListener = listener;

            RequestManager.getInstance(mContext).purchaseBundleWithAxc(galdanoBundle.getProductId(),
                    RequestManager.ENDPOINT_PURCHASE_BUNDLE_WITH_AXC, this);
        } else {
            listener.onError(mContext.getString(R.string.error_axcash_payment_not_available));
        }
    }

    /**
     * Reports a consumed Play purchase to the backend with its product id, token and order id
     * under the normal purchase tag. Only the backup's IabBundle is used here; the success handler
     * reads credits from the galdanoBundle field.
     */
    public void sendTransaction(PurchaseBackup purchasedItem) {
        RequestManager.getInstance(mContext).purchaseBundleWithGooglePlay(
                purchasedItem.getIabBundle().getProductId(), purchasedItem.getIabBundle().getPurchaseToken(),
                purchasedItem.getIabBundle().getOrderId(),
                RequestManager.TAG_PURCHASE_WITH_GOOGLE_PLAY, this);
    }

    /**
     * Resends a stored backup under the pending tag and replaces the pending listener with the one
     * given.
     */
    public void sendPendingTransaction(PurchaseBackup pendingPurchase,
            OnPurchaseListener pendingTransactionListener) {
        this.pendingTransactionListener = pendingTransactionListener;

        RequestManager.getInstance(mContext).purchaseBundleWithGooglePlay(
                pendingPurchase.getIabBundle().getProductId(), pendingPurchase.getIabBundle().getPurchaseToken(),
                pendingPurchase.getIabBundle().getOrderId(),
                RequestManager.TAG_PENDING_PURCHASE_WITH_GOOGLE_PLAY, this);
    }

    /**
     * Stops event delivery to this instance, cancels only the bundle list request and drops the
     * bundle listener; the purchase listeners are kept.
     */
    public void unregisterAndCancelRequests() {
        EventBus.getDefault().unregister(this);
        RequestManager.getInstance(mContext).cancelRequest(RequestManager.ENDPOINT_GET_BUNDLES);
        galdanoBundleListener = null;
    }

    /**
     * Returns true as soon as one bundle has product type 2; an empty list gives false.
     */
    private boolean hasSubscriptionBundles(ArrayList<GaldanoBundle> bundles) {
        boolean isSubscription = false;
        for (GaldanoBundle bundle : bundles) {
            // Product type 2 marks a subscription
            if (bundle.getProductType() == 2) {
                isSubscription = true;
                break;
            }
        }

        return isSubscription;
    }

    /**
     * Parses the backend's JSON bundle list, then queries Play SKU details for all of its ids once
     * as in-app items and, when any bundle is a subscription, a second time as subscriptions.
     */
    public void onEventMainThread(GaldanoBundlesResponse response) {
        CLog.i("GaldanoSdk", "onEvent callback received: GaldanoBundlesResponse");

        if (BaseResponse.isOkAndWellFormed(response)) {
            CLog.i("GaldanoSdk", "Galdano bundles: " + response.getMessage());
            try {
                Type listType = new TypeToken<List<GaldanoBundle>>() {
                }.getType();
                // Both tasks receive this same list and fill matching entries in place, so the
                // listener receives bundles completed by both queries.
                final ArrayList<GaldanoBundle> bundles = new Gson().fromJson(response.getMessage(), listType);

                boolean hasSubscriptions = hasSubscriptionBundles(bundles);
                // Number of task results to wait for before reporting.
                final int TOTAL = hasSubscriptions ? 2 : 1;
                // Counts finished tasks and reports once, when success plus error reaches TOTAL:
                // the bundles if every task succeeded, otherwise the bundle error. With TOTAL 2,
                // an item success followed by a subscription error gives 1 + 1 = 2 and an error,
                // while two successes give the list.
                BundleLoaderListener bundleLoaderListener = new BundleLoaderListener() {
                    int success = 0, error = 0;

                    @Override
                    public void onSuccess() {
                        success++;
                        if (success == TOTAL && galdanoBundleListener != null) {
                            // ALL BUNDLES RECEIVED
                            galdanoBundleListener.onSuccess(bundles);
                        } else if ((success + error) == TOTAL && galdanoBundleListener != null) {
                            // ONLY SOME (NONE) RECEIVED
                            galdanoBundleListener.onError(
                                    mContext.getString(R.string.error_iab_get_bundles));
                        }
                    }

                    @Override
                    public void onError() {
                        error++;
                        if ((success + error) == TOTAL && galdanoBundleListener != null) {
                            // ONLY SOME (NONE) RECEIVED
                            galdanoBundleListener.onError(
                                    mContext.getString(R.string.error_iab_get_bundles));
                        }
                    }
                };

                GetGooglePlayBundles googlePlayItems =
                        new GetGooglePlayBundles(mContext, getInstance().mService, GOOGLE_PRODUCT_TYPE_ITEM,
                                bundles, bundleLoaderListener);
                googlePlayItems.execute();

                if (hasSubscriptions) {
                    GetGooglePlayBundles googlePlaySubscriptions =
                            new GetGooglePlayBundles(mContext, getInstance().mService,
                                    GOOGLE_PRODUCT_TYPE_SUBSCRIPTION, bundles, bundleLoaderListener);
                    googlePlaySubscriptions.execute();
                }
            } catch (Exception e) {
                // A parse or task setup failure reports the response message when it is non-empty,
                // and the generic bundle error otherwise.
                String errorMessage;
                if (!response.getMessage().isEmpty()) {
                    errorMessage = response.getMessage();
                } else {
                    errorMessage = mContext.getString(R.string.error_iab_get_bundles);
                }
                CLog.e("GaldanoSdk", errorMessage);
                if (galdanoBundleListener != null) {
                    galdanoBundleListener.onError(errorMessage);
                }
            }
        } else {
            // A failed or malformed response reports its own message, or the generic error when
            // the response is null.
            String errorMessage;
            if (response != null) {
                errorMessage = response.getMessage();
            } else {
                errorMessage = mContext.getString(R.string.error_iab_get_bundles);
            }
            CLog.e("GaldanoSdk", errorMessage);
            if (galdanoBundleListener != null) {
                galdanoBundleListener.onError(errorMessage);
            }
        }
    }

    /**
     * Handles the backend's reply to a reported Play purchase in three ways: accepted, rejected
     * with one of nine no-retry statuses, or any other failure.
     */
    public void onEventMainThread(PurchasedBundleWithGooglePlayResponse response) {
        CLog.i("GaldanoSdk", "onEvent callback received: PurchasedBundleWithGooglePlayResponse");

        if (BaseResponse.isOkAndWellFormed(response)) {
            CLog.i("GaldanoSdk", "Purchased bundle using Google Play response: " + response.getMessage());

            // Update user balance
            SessionManager.updateUserBalance(galdanoBundle.getCredits());

            // Now we can get the Transaction object
            Transaction transaction =
                    new Gson().fromJson(response.getMessage(), Transaction.class);

            // Removing the backup and setting the premium flag happen only when a purchase
            // listener is present.
            if (googlePurchaseItemListener != null) {
                googlePurchaseItemListener.onSuccess(galdanoBundle, transaction);

                // Delete purchase backup
                PurchaseBackup.removePurchaseBackup(mContext);

                // User performed a purchase, so it's premium
                PrefsUtil.saveBool(mContext, "PREFS_GALDANO", "com.galdano.sdk.PREFS_IS_PREMIUM_USER",
                        true);
            }
        } else if (response != null && (
                response.getStatus() == RequestManager.RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_1
                        || response.getStatus()
                        == RequestManager.RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_2
                        || response.getStatus()
                        == RequestManager.RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_3
                        || response.getStatus()
                        == RequestManager.RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_4
                        || response.getStatus()
                        == RequestManager.RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_5
                        || response.getStatus()
                        == RequestManager.RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_6
                        || response.getStatus()
                        == RequestManager.RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_7
                        || response.getStatus()
                        == RequestManager.RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_8
                        || response.getStatus()
                        == RequestManager.RESPONSE_PAYMENT_FAILED_NO_NEED_TO_RETRY_9)) {

            // For no-retry statuses the backup is removed so that it is not resent, and the
            // listener gets the message or an empty string.
            PurchaseBackup.removePurchaseBackup(mContext);
            CLog.e("GaldanoSdk", "Payment failed for a known reason (" + response.getStatus()
                    + ") and it will not be retried");
            if (googlePurchaseItemListener != null) {
                String error = response.getMessage() != null ? response.getMessage() : "";
                googlePurchaseItemListener.onError(error);
            }
        } else {
            // Any other failure keeps the backup, so that the purchase can be resent later through
            // sendPendingTransaction.
            String errorMessage = response != null ? response.getMessage() : "";
            CLog.e("GaldanoSdk", errorMessage);
            if (googlePurchaseItemListener != null) {
                googlePurchaseItemListener.onError(errorMessage);
            }
        }
    }

    /**
     * Handles the reply to sendPendingTransaction. On success the bundle comes from the stored
     * backup, read before the backup is removed, and it is null when no backup exists.
     */
    public void onEventMainThread(PendingGooglePlayTransactionResponse response) {
        CLog.i("GaldanoSdk", "onEvent callback received: PendingGooglePlayTransactionResponse");

        if (BaseResponse.isOkAndWellFormed(response)) {
            CLog.i("GaldanoSdk", "Pending Google Play transaction response: " + response.getMessage());

            // Now we can get the Transaction object
            Transaction transaction =
                    new Gson().fromJson(response.getMessage(), Transaction.class);

            if (pendingTransactionListener != null) {
                PurchaseBackup purchaseBackup = PurchaseBackup.getPurchaseBackup(mContext);
                GaldanoBundle galdanoBundle = purchaseBackup != null ? purchaseBackup.getGaldanoBundle() : null;

                pendingTransactionListener.onSuccess(galdanoBundle, transaction);

                // Delete purchase backup
                PurchaseBackup.removePurchaseBackup(mContext);

                // User performed a purchase, so it's premium
                PrefsUtil.saveBool(mContext, "PREFS_GALDANO", "com.galdano.sdk.PREFS_IS_PREMIUM_USER",
                        true);
            }
        } else {
            // The error text is the pending-failure string, with the response message formatted
            // into it when there is one.
            String errorMessage;
            if (response != null && !response.getMessage().isEmpty()) {
                errorMessage = mContext.getString(
                        R.string.bundles_purchase_dialog_error_pending_transaction_failed,
                        response.getMessage());
            } else {
                errorMessage = mContext.getString(
                        R.string.bundles_purchase_dialog_error_pending_transaction_failed);
            }
            pendingTransactionListener.onError(errorMessage);
        }
    }

    /**
     * Handles the reply to a balance purchase. On success it adds the bundle's credits to the
     * session balance and notifies the listener.
     */
    public void onEventMainThread(PurchasedBundleWithAxcResponse response) {
        CLog.i("GaldanoSdk", "onEvent callback received: PurchasedBundleWithAxcResponse");

        if (BaseResponse.isOkAndWellFormed(response)) {
            CLog.i("GaldanoSdk", "Purchased bundle using aXcash response: " + response.getMessage());

            // Update user balance
            SessionManager.updateUserBalance(galdanoBundle.getCredits());

            // Now we can get the Transaction object
            Transaction transaction =
                    new Gson().fromJson(response.getMessage(), Transaction.class);

            if (axBalancePurchaseItemListener != null) {
                axBalancePurchaseItemListener.onSuccess(galdanoBundle, transaction);

                // User performed a purchase, so it's premium
                PrefsUtil.saveBool(mContext, "PREFS_GALDANO", "com.galdano.sdk.PREFS_IS_PREMIUM_USER",
                        true);
            }
        } else {
            String errorMessage = response != null ? response.getMessage() : "";
            CLog.e("GaldanoSdk", errorMessage);
            if (axBalancePurchaseItemListener != null) {
                axBalancePurchaseItemListener.onError(errorMessage);
            }
        }
        // Cleared on both paths, so each started purchase is notified at most once.
        axBalancePurchaseItemListener = null;
    }

    /**
     * AsyncTask that gets information for the specified list of items provided by the Galdano Backend
     */
    public static class GetGooglePlayBundles extends AsyncTask<Void, Void, Bundle> {
        private Context mContext;
        private IInAppBillingService mService;
        private String mProductType;
        private ArrayList<GaldanoBundle> mGaldanoBundles;
        private BundleLoaderListener mBundleLoaderListener;

        public GetGooglePlayBundles(Context context, IInAppBillingService service, String productType,
                ArrayList<GaldanoBundle> galdanoBundles, BundleLoaderListener bundleLoaderListener) {
            mContext = context;
            mService = service;
            mProductType = productType;
            mGaldanoBundles = galdanoBundles;
            mBundleLoaderListener = bundleLoaderListener;
        }

        /**
         * Runs off the main thread. It collects every bundle's product id, whatever the bundle's
         * type, and queries details for mProductType; any exception, including a null service,
         * returns null.
         */
        @Override
        protected Bundle doInBackground(Void... voids) {
            Bundle skuDetails = null;
            try {
                ArrayList<String> skuList = new ArrayList<>();
                for (GaldanoBundle galdanoBundle : mGaldanoBundles) {
                    skuList.add(galdanoBundle.getProductId());
                }
                Bundle querySKUs = new Bundle();
                querySKUs.putStringArrayList("ITEM_ID_LIST", skuList);

                skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), mProductType, querySKUs);
            } catch (Exception e) {
                CLog.e("GaldanoSdk", e.getMessage());
            }

            return skuDetails;
        }

        /**
         * Runs on the main thread, so it can update the shared bundle list and call the listener
         * directly.
         */
        @Override
        protected void onPostExecute(Bundle result) {
            if (result != null && result.getInt("RESPONSE_CODE") == 0) {
                Type listType = new TypeToken<List<SkuBundle>>() {
                }.getType();
                // ArrayList.toString wraps the JSON detail strings in brackets and separates them
                // with commas, producing a JSON array that Gson parses into SkuBundle objects.
                ArrayList<SkuBundle> skuBundles =
                        new Gson().fromJson(result.get("DETAILS_LIST").toString(), listType);

                CLog.i("GaldanoSdk", "Found items: " + skuBundles.size());
                // Each bundle copies fields from the first SKU with the same id; bundles without a
                // match, such as ids of the other product type, keep their current values.
                for (GaldanoBundle galdanoBundle : mGaldanoBundles) {
                    for (SkuBundle skuBundle : skuBundles) {
                        if (galdanoBundle.getProductId().equals(skuBundle.getProductId())) {
                            galdanoBundle.setTitle(skuBundle.getTitle());
                            galdanoBundle.setDescription(skuBundle.getDescription());
                            // Converts micro-units to currency units, so 1990000 becomes 1.99.
                            galdanoBundle.setPrice(skuBundle.getPriceAmountMicros() / 1000000f);
                            galdanoBundle.setCurrency(skuBundle.getPriceCurrencyCode());
                            break;
                        }
                    }
                }

                if (mBundleLoaderListener != null) {
                    mBundleLoaderListener.onSuccess();
                }
            } else if (mBundleLoaderListener != null) {
                mBundleLoaderListener.onError();
            }
        }
    }

    /**
     * AsyncTask that gets every purchased item for Google Play IAB
     */
    public static class GetPurchasedItems extends AsyncTask<Void, Void, Bundle> {
        private Context mContext;
        private IInAppBillingService mService;
        private IabPurchasedItemsListener mListener;

        public GetPurchasedItems(Context context, IInAppBillingService service,
                IabPurchasedItemsListener listener) {
            mContext = context;
            mService = service;
            mListener = listener;
        }

        /**
         * Lists owned in-app purchases with a null continuation token; any exception, including a
         * null service, returns null.
         */
        @Override
        protected Bundle doInBackground(Void... voids) {
            Bundle ownedItems = null;
            try {
                ownedItems =
                        mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
            } catch (Exception e) {
                CLog.e("GaldanoSdk", e.getMessage());
            }

            return ownedItems;
        }

        @Override
        protected void onPostExecute(Bundle ownedItems) {
            if (ownedItems != null &&
                    ownedItems.getInt("RESPONSE_CODE") == 0) {
                // A missing data list leaves the result empty, and onSuccess then receives no
                // items, so the purchase flow goes on to buy.
                ArrayList<String> purchasedItemsList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<IabBundle> purchasedItems = new ArrayList<>();
                if (purchasedItemsList != null) {
                    for (int i = 0; i < purchasedItemsList.size(); i++) {
                        // Each purchase data string is parsed with IabBundle's own Gson instance.
                        purchasedItems.add(
                                IabBundle.gson.fromJson(purchasedItemsList.get(i), IabBundle.class));
                    }
                }
                if (mListener != null) {
                    mListener.onSuccess(purchasedItems);
                }
            } else if (mListener != null) {
                mListener.onError(
                        mContext.getString(R.string.error_iab_get_purchased_items));
            }
        }
    }

    /**
     * AsyncTask that consumes an item using Google Play IAB
     */
    public static class ConsumeItemTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private IInAppBillingService mService;
        private String mPurchaseToken;
        private IabConsumeItemListener mListener;

        public ConsumeItemTask(Context context, IInAppBillingService service, String purchaseToken,
                IabConsumeItemListener listener) {
            mContext = context;
            mService = service;
            mPurchaseToken = purchaseToken;
            mListener = listener;
        }

        /**
         * Returns an Integer so that null can stand for a thrown exception, which is distinct from
         * any billing response code.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            Integer responseCode = null;
            try {
                responseCode =
                        mService.consumePurchase(3, mContext.getPackageName(), mPurchaseToken);
            } catch (Exception e) {
                CLog.e("GaldanoSdk", e.getMessage());
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Only zero counts as consumed; null or any other code reports the consume error.
            if (responseCode != null && responseCode == 0) {
                if (mListener != null) {
                    mListener.onSuccess();
                }
            } else if (mListener != null) {
                mListener.onError(mContext.getString(R.string.error_iab_consuming_item));
            }
        }
    }
}
