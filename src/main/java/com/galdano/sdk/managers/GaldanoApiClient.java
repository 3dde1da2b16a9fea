/*
 * Acts as the one entry point a host game drives from its activity. with() reads the manifest
 * metadata into shared preferences, checks the required values, measures the screen and builds the
 * single instance; the constructor creates the manager singletons, starts a one-shot location
 * lookup and prepares the billing service connection. The host then forwards its activity
 * callbacks here: onCreate picks the landing or game screen, or restores play state after
 * recreation, and binds billing; onResume and onPause register and undo receivers and observers;
 * onActivityResult sends each result to billing or social login. The remaining public methods
 * forward purchase, community, analytics and menu calls to the managers, and the registered
 * listeners are read back through the getters. The static fields countryCode, width, height and
 * savedRequestedOrientation are shared state, and getInstance() returns null until with() has
 * succeeded once.
 */
package com.galdano.sdk.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.galdano.sdk.R;
import com.galdano.sdk.dialogs.BuyBundleDialog;
import com.galdano.sdk.fragments.DrawerMenuFragment;
import com.galdano.sdk.fragments.LandingFragment;
import com.galdano.sdk.fragments.SocialLoginFragment;
import com.galdano.sdk.helpers.DialogHelper;
import com.galdano.sdk.helpers.EncryptionHelper;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.helpers.ScreenHelpers;
import com.galdano.sdk.interfaces.FriendsListListener;
import com.galdano.sdk.interfaces.InviteXplayerListener;
import com.galdano.sdk.interfaces.OnDialogClosedListener;
import com.galdano.sdk.interfaces.OnFreeCreditsAvailableListener;
import com.galdano.sdk.interfaces.OnGameStatusChangeListener;
import com.galdano.sdk.interfaces.OnPurchaseListener;
import com.galdano.sdk.interfaces.OnUserLogStatusChangeListener;
import com.galdano.sdk.interfaces.OnUserStatusChangeListener;
import com.galdano.sdk.interfaces.SendMessageListener;
import com.galdano.sdk.interfaces.GaldanoBundleListener;
import com.galdano.sdk.interfaces.GaldanoUserListener;
import com.galdano.sdk.interfaces.XplayersToInviteListener;
import com.galdano.sdk.interfaces.observers.Observer;
import com.galdano.sdk.interfaces.observers.ObserverBackButton;
import com.galdano.sdk.interfaces.observers.ObserverInternetStatus;
import com.galdano.sdk.maps.LocationUtils;
import com.galdano.sdk.models.IabBundle;
import com.galdano.sdk.models.Message;
import com.galdano.sdk.models.GaldanoBundle;
import com.galdano.sdk.receivers.ConnectionReceiver;
import com.galdano.sdk.utils.CLog;
import com.galdano.sdk.utils.Constants;
import com.galdano.sdk.utils.PrefsUtil;

import java.util.List;

/**
 * Implements the location connection callbacks so onConnected can read the last known location,
 * and implements the internet status observer so connectivity changes rerun periodicRequests()
 * while the client is registered between onResume and onPause.
 */
public class GaldanoApiClient implements
        GoogleApiClient.ConnectionCallbacks,
        ObserverInternetStatus {
    /**
     * Assigned only at the end of a successful with() call and never reset here, so the first
     * successful call fixes the context and the managers for the rest of the process.
     */
    private static GaldanoApiClient instance = null;
    /**
     * Holds the context passed to the first successful with() call; contexts passed to later
     * with() calls are ignored because the instance already exists.
     */
    private Context context = null;
    /**
     * Keeps the default "US" until the asynchronous lookup started in onResume reports a code, and
     * keeps the last reported code after that.
     */
    public static String countryCode = "US";
    /**
     * Captured in onCreate only on a fresh start, so recreating the activity after a rotation does
     * not overwrite the orientation the host first requested.
     */
    public static int savedRequestedOrientation = 0;
    /**
     * Width and height are in pixels of the default display and are measured once, on the first
     * successful with() call; later rotations do not update them.
     */
    public static int width = 0;
    public static int height = 0;
    /**
     * Lives only inside one onCreate call: it becomes true when a saved state bundle is present
     * and is reset before onCreate returns, so the next onCreate judges again from its own bundle.
     */
    private boolean configurationChanged = false;
    private OnGameStatusChangeListener onGameStatusChangeListener = null;
    @Deprecated
    private OnUserLogStatusChangeListener onUserLogStatusChangeListener = null;
    private OnUserStatusChangeListener onUserStatusChangeListener = null;
    private OnFreeCreditsAvailableListener onFreeCreditsAvailableListener = null;
    /**
     * Used only for the single last-location read: it connects once from the constructor and
     * disconnects in onConnected.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Remains null until onConnected runs, so the first onResume may pass null to the country code
     * lookup if Play services has not yet connected.
     */
    private Location mLastLocation;

    /**
     * Runs once, from with(); it resets the shared game status to STOPPED and creates the manager
     * singletons that the lifecycle methods later fetch through getInstance(), so those calls need
     * this to have run first.
     */
    private GaldanoApiClient(@NonNull Context context) {
        this.context = context;
        GameManager.gameStatus = GameManager.GameStatus.STOPPED;
        ConnectionManager.connectionReceiver = new ConnectionReceiver(context);
        SessionManager.createInstance(context);
        NotificationManager.createInstance(context);
        IabManager.createInstance(context);
        ScreenHelpers.initImageLoader(context);
        CommunityManager.createInstance(context);
        GaldanoManager.createInstance(context);
        // Registers this object as the connection callbacks target, which is why onConnected below
        // receives the result of the connect started on the next line.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        // Starts the only connection attempt in this class; once onConnected has disconnected,
        // nothing here connects again, so the location is read once per process.
        connectLocationClient();
        // Init IAB service connection
        IabManager.getInstance().mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                IabManager.getInstance().mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the raw binder in the generated AIDL proxy so IabManager can call the
                // billing service methods directly.
                IabManager.getInstance().mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
    }

    /**
     * Only the first successful call reads metadata and builds the instance; any later call just
     * returns it. Each setting is written to preferences before the required-value checks below
     * run.
     */
    public static GaldanoApiClient with(@NonNull Context context) {
        if (instance == null) {
            // Read metadata from Manifest
            String gameId = ClientSettings.getStringMetadata(context, "com.galdano.sdk.gameId");
            // Falls back to integer metadata when the string form is absent, because a purely
            // numeric manifest value may be stored as an int; for example, 1234 is read as an int
            // and saved as the string "1234".
            if (gameId == null) {
                Integer gameIdInt = ClientSettings.getIntMetadata(context, "com.galdano.sdk.gameId");
                if (gameIdInt != null)
                    gameId = String.valueOf(gameIdInt);
            }
            // A null gameId is still written here; the required-value check further down then
            // throws.
            PrefsUtil.saveString(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SETTINGS_GAME_ID", gameId);

            String gameName = ClientSettings.getStringMetadata(context, "com.galdano.sdk.gameName");
            PrefsUtil.saveString(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SETTINGS_GAME_NAME", gameName);

            boolean allowGuestUsers = ClientSettings.getBooleanMetadata(context, "com.galdano.sdk.allowGuestUsers");
            PrefsUtil.saveBool(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SETTINGS_ALLOW_GUEST_USERS", allowGuestUsers);

            // When no screen mode metadata is present, the FULL_SCREEN value is saved instead.
            Integer screenMode = ClientSettings.getIntMetadata(context, "com.galdano.sdk.screenMode");
            PrefsUtil.saveInt(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SETTINGS_SCREEN_MODE",
                    screenMode != null ? screenMode : FrameManager.ScreenMode.FULL_SCREEN.getValue());

            boolean developmentMode = ClientSettings.getBooleanMetadata(context, "com.galdano.sdk.developmentMode");
            PrefsUtil.saveBool(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SETTINGS_DEVELOPMENT_MODE", developmentMode);
            // Turns the CLog output used throughout this class on or off to match the development
            // mode flag.
            Constants.LOG = developmentMode; // Used for enabling/disabling CLog usage

            // Phone and tablet orientations each fall back to FULL_SENSOR on their own, so setting
            // only one of them leaves the other at the default.
            String orientationPhone = ClientSettings.getStringMetadata(context, "com.galdano.sdk.phoneOrientation");
            if (orientationPhone == null)
                orientationPhone = FrameManager.ScreenOrientation.FULL_SENSOR.getValue();
            PrefsUtil.saveString(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SETTINGS_PHONE_SCREEN_ORIENTATION", orientationPhone);

            String orientationTablet = ClientSettings.getStringMetadata(context, "com.galdano.sdk.tabletOrientation");
            if (orientationTablet == null)
                orientationTablet = FrameManager.ScreenOrientation.FULL_SENSOR.getValue();
            PrefsUtil.saveString(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_SETTINGS_TABLET_SCREEN_ORIENTATION", orientationTablet);

            // Throws before the instance is assigned, so the failed call leaves instance null and
            // the next with() repeats the whole metadata read.
            if (gameId == null)
                throw new RuntimeException(context.getString(R.string.exception_missing_metadata, "gameId"));

            if (gameName == null)
                throw new RuntimeException(context.getString(R.string.exception_missing_metadata, "gameName"));

            // Device screen measures
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Fills outMetrics from the default display in its current orientation, so width and
            // height reflect the screen as held at first launch.
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            height = outMetrics.heightPixels;
            width = outMetrics.widthPixels;

            // Create instance
            instance = new GaldanoApiClient(context);
        }
        return instance;
    }

    /**
     * Returns null until with() has succeeded; the unauthorized-user receiver below reaches this
     * object through this method.
     */
    public static GaldanoApiClient getInstance() {
        return instance;
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // ACTIVITY LIFECYCLE
    // -----------------------------------------------------------------------------------------------------------------------

    public void onCreate(@NonNull AppCompatActivity activity,
                         @Nullable Bundle savedInstanceState,
                         int toolbarId,
                         int drawerLayoutId,
                         int sideMenuId,
                         int contentFrameId) {
        // Check if registration is required
        if (!RegistrationManager.isDeviceFullyRegistered(context))
            RegistrationManager.getInstance(context).registerDevice(activity);

        // Frame init
        FrameManager.createInstance(activity);

        // Check for landscape/portrait when rotating devices
        if (savedInstanceState != null) {
            // A non-null saved state means Android is recreating the activity, for example after a
            // rotation, rather than starting it fresh.
            configurationChanged = true;
        }

        // On a fresh start, records the requested orientation and creates and caches the screen
        // manager and side menu. This is skipped on recreation so the existing screen state is
        // kept, while initMainViews below still runs in both cases to bind the new activity's
        // views.
        if (!configurationChanged) {
            savedRequestedOrientation = activity.getRequestedOrientation();
            CLog.i("Axeso5", "Saved screen orientation: " + savedRequestedOrientation + " landscape=0/portrait=1");
            // Init the Screens management
            ScreenManager.createInstance(contentFrameId);
            // Cache drawer side menu & set it to cache in ScreenManager
            ScreenManager.loadSideMenu(activity, sideMenuId);
        }

        // User/frame initializing/restoring
        FrameManager.getInstance()
                .initMainViews(toolbarId,
                        drawerLayoutId,
                        sideMenuId,
                        contentFrameId);
        // Loading flow
        if (!configurationChanged) {
            // On a fresh start, a valid session goes straight into the game and any other state
            // shows the landing fragment.
            if (SessionManager.getInstance().isSessionValid()) {
                FrameManager.getInstance().loadGame(true);
            } else { // Display landing
                ScreenManager.loadFragment(activity, ScreenManager.ScreenItem.SCREEN_LANDING, null, false);
            }
        } else { // After screen rotation
            // After recreation, the earlier game status is applied again. PLAYING switches to the
            // game frame and restarts play, PAUSED switches to the game frame and pauses with the
            // saved drawer status, and STOPPED stops play with the SDK frame active.
            if (GameManager.gameStatus == GameManager.GameStatus.PLAYING) {
                FrameManager.getInstance().switchActiveFrame(FrameManager.ActiveFrame.GAME);
                GameManager.startGamePlay();
            } else if (GameManager.gameStatus == GameManager.GameStatus.PAUSED) {
                FrameManager.getInstance().switchActiveFrame(FrameManager.ActiveFrame.GAME);
                GameManager.pauseGamePlay(DrawerMenuFragment.drawerStatus);
            } else if (GameManager.gameStatus == GameManager.GameStatus.STOPPED) {
                GameManager.stopGamePlay(FrameManager.ActiveFrame.GALDANO, DrawerMenuFragment.drawerStatus); // Give same drawer mode as before lifecycle restart
            }
        }
        // Resets the flag so it does not carry over into the next onCreate, which must judge
        // recreation from its own bundle.
        if (configurationChanged)
            configurationChanged = false;

        // IAB init
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the bind intent to that one package, since Android rejects implicit intents
        // for bindService from Android 5.0 on.
        serviceIntent.setPackage("com.android.vending");
        // Binds through the application context, so the binding is not tied to this activity
        // instance; BIND_AUTO_CREATE starts the billing service if it is not already running.
        activity.getApplicationContext().bindService(serviceIntent, IabManager.getInstance().mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Paired with onPause: registers the connectivity receiver, the unauthorized-user local
     * broadcast receiver and this internet status observer, then requests settings when online and
     * refreshes countryCode.
     */
    public void onResume() {
        ConnectionManager.registerConnectivityBroadcastReceiver(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(mHandleUnauthorizedUserReceiver, new IntentFilter("com.galdano.sdk.BROADCAST_UNAUTHORIZED"));
        GaldanoManager.internetStatusSubject.register(this);
        periodicRequests();
        // The result arrives through the callback, so countryCode may still hold its earlier value
        // for some time after onResume returns.
        Helpers.getLocationCountryCode(context, mLastLocation, new LocationUtils.LocationListener() {
            @Override
            public void locationIsReady(String code) {
                countryCode = code;
            }
        });

        // Events logging (on every Activity resume). Should be called in the onResume of every Activity
        AppEventsLogger.activateApp(context);

        // Game access is logged both for a valid session and for a guest; any other user state
        // skips the log.
        if (SessionManager.getInstance(context).isSessionValid() || SessionManager.getInstance(context).isGuest()) {
            GaldanoManager.getInstance().logGameAccess();
        }
    }

    /**
     * Undoes each registration made in onResume and calls unregisterAndCancelRequests on every
     * manager that onResume or the lifecycle may have left working.
     */
    public void onPause() {
        ConnectionManager.unregisterConnectivityBroadcastReceiver(context);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mHandleUnauthorizedUserReceiver);
        GaldanoManager.internetStatusSubject.unregister(this);
        NotificationManager.getInstance().unregisterAndCancelRequests();
        IabManager.getInstance().unregisterAndCancelRequests();
        RegistrationManager.getInstance(context).unregisterAndCancelRequests();
        CommunityManager.getInstance().unregisterAndCancelRequests();
        GaldanoManager.getInstance().unregisterAndCancelRequests();
        // Code used for releasing resources before the app is put on background
        AppEventsLogger.deactivateApp(context);
    }

    /**
     * Releases the frame and unbinds billing when a service connection object exists. Only the
     * game status listener and the deprecated user log listener are cleared; the user status and
     * free credits listeners keep their values.
     */
    public void onDestroy() {
        FrameManager.getInstance().release();
        if (IabManager.getInstance().mServiceConn != null)
            context.unbindService(IabManager.getInstance().mServiceConn);

        onUserLogStatusChangeListener = null;
        onGameStatusChangeListener = null;
    }

    /**
     * Routes each activity result by request code: the purchase flow code goes to the billing
     * handling, the two Google sign-in codes go to the social login fragment, and every other code
     * goes to the Facebook callback manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On RESULT_OK, the purchase JSON is parsed into iabBundle on IabManager and its
            // payload is checked against the session nickname and product id. The listener then
            // gets onSuccess, onError for a corrupted response, or onError for a null parse.
            // RESULT_CANCELED gives onCancel, any other result code gives no callback, and any
            // exception gives the generic onError.
            case 1001:
                // IAP
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // IAP response
                        IabManager.getInstance().iabBundle = IabBundle.gson.fromJson(data.getStringExtra("INAPP_PURCHASE_DATA"), IabBundle.class);

                        if (IabManager.getInstance().iabBundle != null) {
                            // Check user session and encrypted token
                            boolean isValid = EncryptionHelper.validateEncryptedToken(SessionManager.getInstance().getSessionUserNickname(),
                                    IabManager.getInstance().iabBundle.getProductId(),
                                    IabManager.getInstance().iabBundle.getDeveloperPayload());
                            if (isValid) {
                                if (IabManager.getInstance().iabPurchaseItemListener != null) {
                                    IabManager.getInstance().iabPurchaseItemListener.onSuccess();
                                }
                            } else {
                                if (IabManager.getInstance().iabPurchaseItemListener != null) {
                                    IabManager.getInstance().iabPurchaseItemListener.onError(context.getString(R.string.error_iab_purchasing_item_response_is_corrupted));
                                }
                            }
                        } else {
                            if (IabManager.getInstance().iabPurchaseItemListener != null) {
                                IabManager.getInstance().iabPurchaseItemListener.onError(context.getString(R.string.error_iab_purchasing_item));
                            }
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        if (IabManager.getInstance().iabPurchaseItemListener != null) {
                            IabManager.getInstance().iabPurchaseItemListener.onCancel();
                        }
                    }
                } catch (Exception e) {
                    // Any exception thrown while reading or validating the purchase is logged here
                    // and then reported to the listener, if one is set, as the generic purchase
                    // error.
                    CLog.e("Axeso5", e.getMessage());
                    // Error
                    if (IabManager.getInstance().iabPurchaseItemListener != null) {
                        IabManager.getInstance().iabPurchaseItemListener.onError(context.getString(R.string.error_iab_purchasing_item));
                    }
                }
                break;
            // Both Google codes share one handler. The fragment is looked up by the
            // LandingFragment class name tag and cast to SocialLoginFragment, and the result is
            // dropped when no such fragment is attached.
            case SocialLoginFragment.GOOGLE_SIGN_IN:
            case SocialLoginFragment.GOOGLE_GET_TOKEN:
                SocialLoginFragment frag = (SocialLoginFragment) FrameManager.getInstance().
                        getActivity().
                        getSupportFragmentManager().
                        findFragmentByTag(LandingFragment.class.getName());
                if (frag != null) {
                    // Decodes the sign-in outcome from the returned intent before handing it to
                    // the fragment that started the flow.
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    frag.handleGoogleSignInResult(result);
                }
                break;
            default: // FB
                // Results reach Facebook only when the social login manager has created its
                // callback manager; otherwise they are dropped.
                if (SocialLoginManager.getInstance(context).facebookCallbackManager != null)
                    SocialLoginManager.getInstance(context).facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Saves only the drawer open flag; if reading it throws, the exception is logged and the key
     * is simply left out of the bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
        // Save drawer status
        try {
            outState.putBoolean("com.galdano.sdk.ARG_IS_DRAWER_OPEN", FrameManager.getInstance().isDrawerOpen());
        } catch (Exception e) {
            CLog.e("Axeso5", e.getMessage());
        }
    }

    /**
     * Returns true when the SDK consumed the press. An open drawer is closed and the press
     * consumed. Otherwise each back-button observer is asked in list order, and the first one that
     * returns true consumes the press; if none does, false tells the host to run its own back
     * handling.
     */
    public boolean onBackPressed() {
        CLog.i("Axeso5", "Back button pressed - being handled by Galdano SDK");
        if (!FrameManager.getInstance().isDrawerOpen()) {
            List<Observer> observers = GaldanoManager.backButtonSubject.getObservers();
            for (Observer observer : observers) {
                if (((ObserverBackButton) observer).managedBackButton()) {
                    return true;
                }
            }
            return false;
        } else { // Close drawer
            // LOCK_MODE_LOCKED_CLOSED closes the drawer and keeps the user from swiping it open
            // again until the lock mode changes.
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, true);
            return true;
        }
    }


    // -----------------------------------------------------------------------------------------------------------------------
    // INTERNET STATUS OBSERVER INTERFACE
    // -----------------------------------------------------------------------------------------------------------------------

    // INTERNET STATUS CHANGE WILL HANDLE NOTIFY OBSERVERS IN HERE
    @Override
    public void internetStatusHasChanged() {
        // Reached through internetStatusSubject only while registered, between onResume and
        // onPause.
        CLog.i("Axeso5", "Internet status has change");
        periodicRequests();
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // PRIVATE METHODS
    // -----------------------------------------------------------------------------------------------------------------------

    // CENTRAL PERIODIC REQUESTS WILL BE PERFORMED IN HERE BASED UPON THE CONNECTION STATUS
    private void periodicRequests() {
        // Reads the shared online flag kept by ConnectionManager; while offline nothing is
        // requested, and the next status change or resume tries again.
        if (ConnectionManager.isOnline) {
            GaldanoManager.getInstance().getSettings(false);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // INAPP PURCHASE
    // -----------------------------------------------------------------------------------------------------------------------

    public void getGaldanoBundles(@NonNull GaldanoBundleListener galdanoBundleListener) {
        // Forwards straight to IabManager; results arrive only through the listener.
        IabManager.getInstance().getGaldanoBundles(galdanoBundleListener);
    }

    public void showBundlePaymentDialog(@NonNull AppCompatActivity activity,
                                        @NonNull GaldanoBundle galdanoBundle,
                                        @NonNull OnPurchaseListener purchaseListener) {
        // Forwards with a null close listener, so the dialog reports purchase results but no close
        // event.
        showBundlePaymentDialog(activity, galdanoBundle, purchaseListener, null);
    }

    public void showBundlePaymentDialog(@NonNull AppCompatActivity activity,
                                        @NonNull GaldanoBundle galdanoBundle,
                                        @NonNull OnPurchaseListener purchaseListener,
                                        @Nullable OnDialogClosedListener dialogClosedListener) {
        // The chosen bundle travels to the dialog as a parcelable argument, and both listeners are
        // attached before show() so no callback can be missed.
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.galdano.sdk.ARG_BUNDLE", galdanoBundle);
        BuyBundleDialog buyBundleDialog = BuyBundleDialog.newInstance(bundle);
        buyBundleDialog.addPurchaseListener(purchaseListener);
        buyBundleDialog.addOnClosedListener(dialogClosedListener);
        buyBundleDialog.show(activity.getSupportFragmentManager(), "buyBundleDialog");
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // GALDANO USER SPECIFICS
    // -----------------------------------------------------------------------------------------------------------------------

    public void getGaldanoUser(@NonNull GaldanoUserListener galdanoUserListener) {
        // Forwards to CommunityManager, which reports the signed-in user through the listener.
        CommunityManager.getInstance().getOwnUser(galdanoUserListener);
    }

    public void logout(FragmentActivity activity) {
        // Passes true on every logout from this entry point.
        SessionManager.getInstance().logout(activity, true);
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // ANALYTICS
    // -----------------------------------------------------------------------------------------------------------------------

    // Default tracker call
    public void trackPageView(@NonNull String screenName) {
        // Each tracking method only forwards to AnalyticsManager with the stored context.
        AnalyticsManager.trackPageView(context, screenName);
    }

    // Custom, with a fixed label/value
    public void trackEvent(@NonNull String category, @NonNull String action, String label, Long value) {
        AnalyticsManager.trackEvent(context, category, action, label, value);
    }

    // X5 custom presets
    public void trackCustomEvent(@NonNull String customTag) {
        // The shorter custom event overloads fill a missing label with null and a missing value
        // with 0, as in this one-argument form.
        AnalyticsManager.trackCustomEvent(context, customTag, null, 0l);
    }

    public void trackCustomEvent(@NonNull String customTag, String labelExtra) {
        AnalyticsManager.trackCustomEvent(context, customTag, labelExtra, 0l);
    }

    public void trackCustomEvent(@NonNull String customTag, long valueExtra) {
        AnalyticsManager.trackCustomEvent(context, customTag, null, valueExtra);
    }

    public void trackCustomEvent(@NonNull String customTag, String labelExtra, long valueExtra) {
        AnalyticsManager.trackCustomEvent(context, customTag, labelExtra, valueExtra);
    }

    // Default Galdano events
    public void trackGameStart() {
        // Every predefined event sends a fixed string of three parts joined by "|"; the label is
        // null and the value is 0 unless the method takes one as a parameter.
        AnalyticsManager.trackPredefinedEvent(context, "App Flow|Start|Accessing Game", null, 0l);
    }

    public void trackGameExit() {
        AnalyticsManager.trackPredefinedEvent(context, "App Flow|End|Exiting Game", null, 0l);
    }

    public void trackAvatarCreation() {
        AnalyticsManager.trackPredefinedEvent(context, "App Flow|Creation|Avatar creation", null, 0l);
    }

    public void trackShopAccess() {
        AnalyticsManager.trackPredefinedEvent(context, "Shop|Start|Entering Shop", null, 0l);
    }

    public void trackPurchaseInit() {
        AnalyticsManager.trackPredefinedEvent(context, "Shop|Purchase|Initiated Purchase", null, 0l);
    }

    public void trackPurchaseEnd() {
        AnalyticsManager.trackPredefinedEvent(context, "Shop|Purchase|Finished Purchase", null, 0l);
    }

    public void trackPurchasedItem(String itemId) {
        // The purchased item id goes in the label slot, with the value fixed at 0.
        AnalyticsManager.trackPredefinedEvent(context, "Shop|Collect|Item Get", itemId, 0l);
    }

    public void trackShopExit() {
        AnalyticsManager.trackPredefinedEvent(context, "Shop|End|Exiting Shop", null, 0l);
    }

    public void trackOfferwallAccess() {
        AnalyticsManager.trackPredefinedEvent(context, "Offerwall|Start|Entering Offerwall", null, 0l);
    }

    public void trackGetOfferwallCredits(long valueExtra) {
        // The collected credit amount goes in the value slot, with no label.
        AnalyticsManager.trackPredefinedEvent(context, "Offerwall|Collect|Collect Offerwall Credits", null, valueExtra);
    }

    public void trackGamePlayStarted() {
        AnalyticsManager.trackPredefinedEvent(context, "Gameplay|Start|Starting Gameplay", null, 0l);
    }

    public void trackGamePlayEnded() {
        AnalyticsManager.trackPredefinedEvent(context, "Gameplay|End|Ending Gameplay", null, 0l);
    }

    public void trackGamePlayLevelUp(long valueExtra) {
        AnalyticsManager.trackPredefinedEvent(context, "Gameplay|LevelUp|Passing to a new level", null, valueExtra);
    }

    public void trackGamePlayAchievement(String labelExtra) {
        AnalyticsManager.trackPredefinedEvent(context, "Gameplay|Achievement|Achieved", labelExtra, 0l);
    }

    public void trackTutorialStarted() {
        AnalyticsManager.trackPredefinedEvent(context, "Tutorial|Start|Tutorial Started", null, 0l);
    }

    public void trackTutorialEnd() {
        AnalyticsManager.trackPredefinedEvent(context, "Tutorial|End|Tutorial Finished", null, 0l);
    }

    public void trackSendFriendInvite(String labelExtra) {
        AnalyticsManager.trackPredefinedEvent(context, "Social|Invite|Invited a Friend", labelExtra, 0l);
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // COMMUNITY
    // -----------------------------------------------------------------------------------------------------------------------

    /**
     * Retrieves a collection of Xplayers that are in our friends list
     *
     * @param itemsPerPage        the number of list items to return
     * @param pageNumber          the page index
     * @param friendsListListener the listener that will return the requests result
     */
    public void getGaldanoFriends(String xplayerIdentifier,
                                int itemsPerPage,
                                int pageNumber,
                                FriendsListListener friendsListListener) {
        // Forwards the identifier and the paging values unchanged, so paging rules are
        // CommunityManager's.
        CommunityManager.getInstance().getFriendsPublic(xplayerIdentifier, itemsPerPage, pageNumber, friendsListListener);
    }

    /**
     * Retrieves a collection of Xplayers that can be invited (that are not currently in our friends list and who are playing the same game).
     *
     * @param xplayersToInviteListener the listener that will return the requests result
     */
    public void getXplayersToInvite(XplayersToInviteListener xplayersToInviteListener) {
        CommunityManager.getInstance().getXplayersToInvite(xplayersToInviteListener);
    }

    /**
     * Invites another Xplayer that is not currently in our friends list to add us as a friend and to play the same game.
     *
     * @param targetXplayerIdentifier the identifier of the Xplayer to invite
     * @param inviteXplayerListener   the listener that will return the requests result
     */
    public void inviteXplayer(@NonNull String targetXplayerIdentifier,
                              InviteXplayerListener inviteXplayerListener) {
        CommunityManager.getInstance().inviteXplayer(targetXplayerIdentifier, inviteXplayerListener);
    }

    @Deprecated
    public void sendMessage(@NonNull String targetXplayerIdentifier,
                            @NonNull String title,
                            @NonNull String text,
                            SendMessageListener sendMessageListener) {
        // Kept for older callers; it forwards to the five-argument form with message service 2.
        sendMessage(targetXplayerIdentifier, title, text, 2, sendMessageListener);
    }

    public void sendMessage(@NonNull String targetXplayerIdentifier,
                            @NonNull String title,
                            @NonNull String text,
                            int messageService,
                            SendMessageListener sendMessageListener) {
        // Packs the target, title, text and service into a Message before handing it to
        // CommunityManager.
        Message messageToSend = new Message(targetXplayerIdentifier, title, text, messageService);
        CommunityManager.getInstance().sendMessage(messageToSend, sendMessageListener);
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // LISTENERS
    // -----------------------------------------------------------------------------------------------------------------------

    public void registerGameStatusChangeListener(OnGameStatusChangeListener onGameStatusChangeListener) {
        // Holds one listener at a time: each call replaces the previous one, and passing null
        // clears it.
        this.onGameStatusChangeListener = onGameStatusChangeListener;
    }

    @Deprecated
    public void registerUserLogListener(OnUserLogStatusChangeListener onUserLogStatusChangeListener) {
        // Also replaces any earlier listener of this type.
        this.onUserLogStatusChangeListener = onUserLogStatusChangeListener;
        // Request already made
        if (SessionManager.getInstance().isSessionValid()) {
            // When a session is already valid, loggedIn fires at once with the public user, so a
            // listener registered after login still learns of it.
            this.onUserLogStatusChangeListener.loggedIn(SessionManager.getInstance().getSession().getPublicUser());
        }
    }

    public void registerUserLogListener(OnUserStatusChangeListener onUserStatusChangeListener) {
        // Works the same way as the deprecated overload, but stores the current listener type; the
        // unauthorized-user receiver below reads this one.
        this.onUserStatusChangeListener = onUserStatusChangeListener;
        // Request already made
        if (SessionManager.getInstance().isSessionValid()) {
            this.onUserStatusChangeListener.loggedIn(SessionManager.getInstance().getSession().getPublicUser());
        }
    }

    public void registerFreeCreditsListener(OnFreeCreditsAvailableListener onFreeCreditsAvailableListener) {
        // Stored for other code to read through its getter; this class never calls it.
        this.onFreeCreditsAvailableListener = onFreeCreditsAvailableListener;
    }

    public void openGaldanoMenu() {
        CLog.i("Axeso5", "Open Galdano menu");
        // Only acts while the drawer is closed: gameplay is paused with the OPEN drawer action,
        // then the frame manager restores the orientation lock.
        if (!FrameManager.getInstance().isDrawerOpen()) {
            GameManager.pauseGamePlay(DrawerMenuFragment.DrawerAction.OPEN);
            FrameManager.getInstance().restoreScreenOrientationLock(true);
        }
    }

    public void closeGaldanoMenu() {
        CLog.i("Axeso5", "Close Galdano menu");
        // Only acts while the drawer is open, so calling it with the drawer already closed does
        // nothing.
        if (FrameManager.getInstance().isDrawerOpen()) {
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, false);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // GETTERS & SETTERS
    // -----------------------------------------------------------------------------------------------------------------------

    public OnGameStatusChangeListener getOnGameStatusChangeListener() {
        // The getters return whatever was last registered, and null when nothing was registered or
        // onDestroy cleared it.
        return onGameStatusChangeListener;
    }

    @Deprecated
    public OnUserLogStatusChangeListener getOnUserLogStatusChangeListener() {
        return onUserLogStatusChangeListener;
    }

    public OnUserStatusChangeListener getOnUserStatusChangeListener() {
        return onUserStatusChangeListener;
    }

    public OnFreeCreditsAvailableListener getOnFreeCreditsAvailableListener() {
        return onFreeCreditsAvailableListener;
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // TEST
    // -----------------------------------------------------------------------------------------------------------------------
    @Deprecated
    public void testPushNotification() {
        // Sends fixed sample values to the test push endpoint.
        RequestManager.getInstance(context).testPush("message", "value1", "extra1", RequestManager.ENDPOINT_TEST_PUSH);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Reads the last known location once and disconnects at once, because nothing here needs
        // ongoing updates.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        disconnectLocationClient();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        CLog.w("Axeso5", "Location onConnectionSuspended()");
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // PRIVATE METHODS
    // -----------------------------------------------------------------------------------------------------------------------

    private void connectLocationClient() {
        // Guards against starting a second connection while one is pending or already open.
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    private void disconnectLocationClient() {
        // Called from onConnected, which ends the one-shot location read.
        mGoogleApiClient.disconnect();
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // BROADCAST RECEIVERS
    // -----------------------------------------------------------------------------------------------------------------------

    private final BroadcastReceiver mHandleUnauthorizedUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the unauthorized broadcast only while registered between onResume and
            // onPause. It returns early when there is no activity or it is finishing, so no dialog
            // is shown on a dead window. The optional message may stay null; the same value goes
            // to the error dialog and to the user status listener's unauthorized callback.
            CLog.e("Axeso5", "Broadcast for unauthorized user");
            if (FrameManager.getInstance().getActivity() == null ||
                    FrameManager.getInstance().getActivity().isFinishing()) return;
            String message = null;
            if (intent != null &&
                    intent.getExtras() != null) {
                message = intent.getExtras().getString("com.galdano.sdk.BROADCAST_MESSAGE");
            }
            // Show message dialog
            DialogHelper.showErrorMessage(FrameManager.getInstance().getActivity(), null, message);
            if (GaldanoApiClient.getInstance().getOnUserStatusChangeListener() != null) {
                GaldanoApiClient.getInstance().getOnUserStatusChangeListener().unauthorized(message);
            }
        }
    };
}
