/*
 * Hosts the Unity game view and the SDK's login, menu, store and ad screens in one activity. It
 * swaps visibility between the game container and the SDK container as login state changes.
 * Lifecycle, focus, configuration and input events are forwarded to the Unity player and to the
 * client. Static methods give the Unity side its entry points, and results go back through
 * UnitySendMessage to the "Manager4Game" object. Those methods rely on static fields that onCreate
 * sets, so onCreate must have run first. BuyProduct only finds products that GetBundles has
 * already cached.
 */
package com.galdano.rawhand.earthkeeper;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.unity3d.player.UnityPlayer;
import com.galdano.sdk.interfaces.OnDialogClosedListener;
import com.galdano.sdk.interfaces.OnFreeCreditsAvailableListener;
import com.galdano.sdk.interfaces.OnGameStatusChangeListener;
import com.galdano.sdk.interfaces.OnPurchaseListener;
import com.galdano.sdk.interfaces.OnUserStatusChangeListener;
import com.galdano.sdk.interfaces.GaldanoBundleListener;
import com.galdano.sdk.interfaces.GaldanoUserListener;
import com.galdano.sdk.managers.GaldanoApiClient;
import com.galdano.sdk.models.Transaction;
import com.galdano.sdk.models.GaldanoBundle;
import com.galdano.sdk.models.GaldanoUser;
import com.galdano.sdk.ui.GaldanoBanner;
import com.galdano.sdk.ui.GaldanoInterstitial;

import java.util.HashMap;
import java.util.List;

public class UnityPlayerNativeActivity extends AppCompatActivity {
	/**
	 * Created in onCreate; input, focus, configuration and lifecycle calls are all forwarded to
	 * it.
	 */
	protected UnityPlayer mUnityPlayer; 
	/**
	 * Set at the end of onCreate; the static entry points use it for runOnUiThread and for a
	 * context.
	 */
	protected static UnityPlayerNativeActivity mCurrent;
	protected static FrameLayout unityPlayerContainer;
	protected static FrameLayout galdanoContainer;
	protected static FrameLayout sideMenuContainer;
	protected static GaldanoApiClient galdanoClient;
	/**
	 * Set true by either loggedIn branch and false by loggedOut; unauthorized reads it to choose
	 * between logging out and showing the SDK container.
	 */
	private boolean isLogin = false;

	private static GaldanoInterstitial interstitial;
	/**
	 * Keyed by product ID and filled by GetBundles; the first bundle seen for an ID is kept and
	 * later duplicates never replace it.
	 */
	private static HashMap<String, GaldanoBundle> productList = new HashMap<>();
	/**
	 * Built in onCreate and destroyed and nulled in onDestroy; ShowBanner builds a new one when it
	 * finds null.
	 */
	private static GaldanoBanner axesoAd;
	/**
	 * Holds the banner and is on screen only while it has a parent: ShowBanner attaches it and
	 * HideBanner detaches it.
	 */
	private static LinearLayout bannerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before any content is set, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Passing null clears any surface callback, so the view hierarchy keeps drawing into the
		// window surface.
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		// The setting defaults to true, so the window is fullscreen unless Unity's settings set it
		// to false.
		if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
			getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
			   					  WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout must be inflated before the findViewById lookups below, or they would return
		// null.
		setContentView(R.layout.activity_main);
		mUnityPlayer.requestFocus();

		unityPlayerContainer = findViewById(R.id.gameContainer);
		galdanoContainer = findViewById(R.id.galdanoContainer);
		sideMenuContainer = findViewById(R.id.sideMenu);
		// The banner is only wrapped here; nothing puts bannerLayout on screen until ShowBanner
		// runs.
		axesoAd = new GaldanoBanner(getApplicationContext(), "default_banner");
		bannerLayout = new LinearLayout(this);
		bannerLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		bannerLayout.addView(axesoAd) ;

		// The game shows first; the SDK container appears only after an unauthorized callback or a
		// failed or empty SignIn.
		galdanoContainer.setVisibility(View.GONE);
		unityPlayerContainer.addView(mUnityPlayer.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		galdanoClient = GaldanoApiClient.with(getApplicationContext());
		// Layout IDs let the client attach its toolbar, drawer, side menu and container to this
		// activity's views.
		galdanoClient.onCreate(this,savedInstanceState, R.id.toolbar, R.id.drawerLayout, R.id.sideMenu, R.id.galdanoContainer );

		// Unity receives "true" for visibleGaldaNo when the game is paused and "false" when it is
		// resumed or stopped.
		galdanoClient.registerGameStatusChangeListener(new OnGameStatusChangeListener() {
			@Override
			public void gameResumed() {
				UnityPlayer.UnitySendMessage("Manager4Game","visibleGaldaNo","false");
			}

			@Override
			public void gamePaused() {
				UnityPlayer.UnitySendMessage("Manager4Game","visibleGaldaNo","true");
			}

			@Override
			public void gameStopped() {
				UnityPlayer.UnitySendMessage("Manager4Game","visibleGaldaNo","false");
			}
		});

		galdanoClient.registerFreeCreditsListener( new OnFreeCreditsAvailableListener() {
			@Override
			public void creditsAvailable(String amount) {
				Log.d("UNITY","registerFreeCreditsListener : "+amount);
				UnityPlayer.UnitySendMessage("Manager4Game", "BuyFail", amount);
				UnityPlayer.UnitySendMessage("Manager4Game", "RefreshWealth", amount);
			}
		});

		galdanoClient.registerUserLogListener(new OnUserStatusChangeListener() {
			@Override
			public void loggedIn(GaldanoUser user) {
				// A user or a guest: either way the game is shown.
				galdanoContainer.setVisibility(View.GONE);
				unityPlayerContainer.setVisibility(View.VISIBLE);
				unityPlayerContainer.invalidate();
				galdanoContainer.invalidate();

				if (user != null) {
					StringBuilder loginInfo = new StringBuilder();
					// The format is id|nickname|avatarUrl; an ID of 7, nickname "nick" and avatar
					// "u" give "7|nick|u".
					loginInfo.append(user.getGaldanoId()).append("|").append(user.getGaldanoNickname()).append("|").append(user.getAvatarUrl());
					Log.d("UNITY","registerUserLogListener : "+loginInfo.toString());

					isLogin = true;
					UnityPlayer.UnitySendMessage("Manager4Game", "onLoginSuccess", loginInfo.toString());

				}
				else {
					// A null user counts as a guest, so Unity receives the literal "Guest" instead
					// of the pipe-separated string.
					isLogin = true;
					UnityPlayer.UnitySendMessage("Manager4Game", "onLoginSuccess", "Guest");
					Log.d("UNITY","registerUserLogListener : Guest");
				}

			}

			@Override
			public void loggedOut() {
				galdanoContainer.setVisibility(View.GONE);
				galdanoContainer.invalidate();
				Log.d("UNITY","loggedOut");
				isLogin = false;
				UnityPlayer.UnitySendMessage("Manager4Game", "onLogout", "");
			}

			@Override
			public void unauthorized(String errorMessage) {
				Log.d("UNITY","unauthorized : "+errorMessage);
				// A user who was logged in is logged out; otherwise the SDK container replaces the
				// game view so the user can sign in.
				if(isLogin) {
					Logout();
				} else {
					galdanoContainer.setVisibility(View.VISIBLE);
					unityPlayerContainer.setVisibility(View.GONE);
					unityPlayerContainer.invalidate();
					galdanoContainer.invalidate();
				}
			}
		} );

		mCurrent = this;
	}
		

	@Override
	protected void onDestroy ()
	{
		// Unity quits before the activity's own teardown, and the client is torn down after it.
		mUnityPlayer.quit();
		super.onDestroy();
		galdanoClient.onDestroy();
		if (axesoAd != null) {
			axesoAd.destroy();
			// Nulling the static banner makes a later ShowBanner build a fresh one.
			axesoAd = null;
		}
	}
	

	@Override
	protected void onPause()
	{
		// Each resume and pause step runs super first, then Unity, then the client, then the
		// banner when one exists.
		super.onPause();
		mUnityPlayer.pause();
		galdanoClient.onPause();
		if (axesoAd != null) {
			axesoAd.pause();
		}
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
		galdanoClient.onResume();
		if (axesoAd != null) {
			axesoAd.resume();
		}
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events go straight to Unity here; the rest take normal dispatch and
		// reach onKeyDown and onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		galdanoClient.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		galdanoClient.onSaveInstanceState(outState);
	}
	

	@Override
	public void onBackPressed()
	{
		// The client gets the first chance at the back press, and the default back behaviour runs
		// only if it declines.
		boolean backActionHandled = galdanoClient.onBackPressed();
		if (!backActionHandled) {
			super.onBackPressed();
		}
	}
	

	/**
	 * Unity's return value decides whether the event counts as consumed. The back key takes the
	 * default handling instead, which calls onBackPressed and so the client's back handling.
	 */
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyUp(keyCode, event);
		return mUnityPlayer.injectEvent(event);
	}
	

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		return mUnityPlayer.injectEvent(event);
	}
	

	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{
		// All touches go to Unity, and Unity's return value decides whether the event counts as
		// handled.
		return mUnityPlayer.injectEvent(event);
	}
	

	@Override 
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Function for the Unity Side.
	/////////////////////////////////////////////////////////////////////////
	public static void GetServerURL()
	{
        // Boolean.parseBoolean returns true only for "true", ignoring case, so any other value,
        // empty included, picks the second URL.
        String developMode = mCurrent.getString(R.string.developMode);
        if(Boolean.parseBoolean(developMode)) {
            UnityPlayer.UnitySendMessage("Manager4Game", "SetServerURL", "http://203.0.113.10/EarthKeeper");
        }
        else {
            UnityPlayer.UnitySendMessage("Manager4Game", "SetServerURL", "http://203.0.113.20/EarthKeeper");
        }
	}

	/**
	 * Asks the client for the current user. With a user, the game is shown and Unity gets
	 * onLoginSuccess in the same id|nickname|avatarUrl format as loggedIn. A null user or an error
	 * shows the SDK container on the UI thread. Unlike loggedIn, this path leaves isLogin
	 * unchanged.
	 */
	public static void SignIn() {
		Log.d("UNITY","SignIn");
		galdanoClient.getGaldanoUser(new GaldanoUserListener() {
			@Override
			public void onSuccess(GaldanoUser user) {
				if(user != null){

					StringBuilder loginInfo = new StringBuilder();
					loginInfo.append(user.getGaldanoId()).append("|").append(user.getGaldanoNickname()).append("|").append(user.getAvatarUrl());
					Log.d("UNITY","registerUserLogListener : "+loginInfo.toString());

					galdanoContainer.setVisibility(View.GONE);
					unityPlayerContainer.setVisibility(View.VISIBLE);
					unityPlayerContainer.invalidate();
					galdanoContainer.invalidate();

					UnityPlayer.UnitySendMessage("Manager4Game", "onLoginSuccess", loginInfo.toString());
				}
				else{
                    mCurrent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            galdanoContainer.setVisibility(View.VISIBLE);
                            unityPlayerContainer.setVisibility(View.GONE);
                            unityPlayerContainer.invalidate();
                            galdanoContainer.invalidate();
                            Log.d("UNITY","SignIn : "+galdanoContainer.getVisibility());
                        }
                    });
				}
			}

			@Override
			public void onError(String errorMessage) {
				Log.d("UNITY","onError : "+errorMessage);
                mCurrent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        galdanoContainer.setVisibility(View.VISIBLE);
                        unityPlayerContainer.setVisibility(View.GONE);
                        unityPlayerContainer.invalidate();
                        galdanoContainer.invalidate();
                        Log.d("UNITY","SignIn : "+galdanoContainer.getVisibility());
                    }
                });
			}
		});
	}

	/**
	 * The client logout runs on the UI thread, and this method sends nothing to Unity itself.
	 */
	public static void Logout() {
		Log.d("UNITY","Logout");
		mCurrent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				galdanoClient.logout(mCurrent);
			}
		});
	}

	public static void OpenGaldanoMenu() {
		mCurrent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				galdanoClient.openGaldanoMenu();
				// The side menu is invalidated so it redraws after the client opens it.
				sideMenuContainer.invalidate();
			}
		});
	}

	public static void CloseGaldanoMenu() {
		mCurrent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				galdanoClient.closeGaldanoMenu();
			}
		});
	}

	public static void GetGaldanoUser() {
		galdanoClient.getGaldanoUser(new GaldanoUserListener() {
			@Override
			public void onSuccess(GaldanoUser user) {
			}

			@Override
			public void onError(String message) {
			}
		});
	}

	public static void GetBundles () {
		Log.d("UNITY","GetBundles");
		mCurrent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				galdanoClient.getGaldanoBundles(new GaldanoBundleListener() {
					@Override
					public void onSuccess(List<GaldanoBundle> bundles) {
						// Records are joined by "/" and fields by "|":
						// productId|title|description|credits|axPrice|price|currency, as in
						// "a|…|USD/b|…|USD". An empty list sends an empty string.
						StringBuilder bundleInfo = new StringBuilder();

						for (int i=0; i<bundles.size(); i++) {
							GaldanoBundle galdanoBundle = bundles.get(i);
							// An ID already cached keeps its first bundle, so a later refresh with
							// changed details does not update what BuyProduct uses.
							if (productList.get(galdanoBundle.getProductId()) == null) {
								productList.put(galdanoBundle.getProductId(), galdanoBundle);
							}

							if (i != 0) bundleInfo.append("/");

							bundleInfo.append(galdanoBundle.getProductId()).append("|");
							bundleInfo.append(galdanoBundle.getTitle()).append("|");
							bundleInfo.append(galdanoBundle.getDescription()).append("|");
							bundleInfo.append(galdanoBundle.getCredits()).append("|");
							bundleInfo.append(galdanoBundle.getAxPrice()).append("|");
							bundleInfo.append(galdanoBundle.getPrice()).append("|");
							bundleInfo.append(galdanoBundle.getCurrency());
						}

						UnityPlayer.UnitySendMessage("Manager4Game", "GetBundleSuccess", bundleInfo.toString() );
					}
					@Override
					public void onError(String message) {
						Log.d("UNITY","getGaldanoBundles onError Fail : "+message);
						UnityPlayer.UnitySendMessage("Manager4Game", "GetBundleFail", message );
					}
				});
			}
		});
	}


	public static void BuyProduct(final String productId) {
		mCurrent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An unknown ID, for example before GetBundles has succeeded, does nothing and
				// Unity gets no callback.
				if (productList.get(productId) != null) {
					galdanoClient.showBundlePaymentDialog(mCurrent, productList.get(productId),
							new OnPurchaseListener() {
								@Override
								public void onSuccess(GaldanoBundle bundle, Transaction transaction) {
									StringBuilder transactionInfo = new StringBuilder();
									// Unity receives transactionId|credits.
									transactionInfo.append(transaction.getxPlayTransactionId()).append("|");
									transactionInfo.append(transaction.getCredits());

									Log.d("UNITY","BuySuccess : "+transactionInfo.toString());
									UnityPlayer.UnitySendMessage("Manager4Game", "BuySuccess", transactionInfo.toString());
								}

								@Override
								public void onError(String message) {
									Log.d("UNITY","BuyFail : "+message );
									UnityPlayer.UnitySendMessage("Manager4Game", "BuyFail", message);
								}

								@Override
								public void onCancel() {
									Log.d("UNITY","BuyCancel");
									// A cancel reports BuyFail with an empty message, while
									// closing the dialog sends BuyCancel separately.
									UnityPlayer.UnitySendMessage("Manager4Game", "BuyFail", "");
								}
							},
							new OnDialogClosedListener() {
								@Override
								public void onClosed() {
									UnityPlayer.UnitySendMessage("Manager4Game", "BuyCancel", "");
								}
							}
					);
				}
			}
		});
	}

	public static void LoadInterstitial() {
		mCurrent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first call only creates the interstitial and its listener and does not call
				// requestNewInterstitial; later calls request an ad only when none is ready.
				if (interstitial == null) {
					interstitial = new GaldanoInterstitial (mCurrent.getApplicationContext(), "default_interstitial");
					interstitial.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							UnityPlayer.UnitySendMessage("Manager4Game", "OnLoadInterstitial", "");
						}

						@Override
						public void onAdOpened() {
							super.onAdOpened();
							UnityPlayer.UnitySendMessage("Manager4Game", "OnOpenInterstitial", "");
						}

						@Override
						public void onAdClosed() {
							super.onAdClosed();
							UnityPlayer.UnitySendMessage("Manager4Game", "OnCloseInterstitial", "");
						}
					});
				}
				else{
					// An ad that is already ready is kept rather than replaced.
					if (!interstitial.isReady()) {
						interstitial.requestNewInterstitial ();
					}
				}
			}
		});
	}

	public static void ShowInterstitial() {
		mCurrent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Nothing happens, and Unity gets no message, if LoadInterstitial never ran or the
				// ad is not ready.
				if (interstitial != null) {
					if (interstitial.isReady()) {
						interstitial.show();
					}
				}
			}
		});
	}

	public static void SendLog(String name,String key,String value){

		// value must parse as an int. An empty or non-numeric value throws NumberFormatException.
		int intValue = Integer.parseInt(value);
		// An empty key means no key and -999 means no number, which selects one of four overloads.
		// With name "n", key "" and value "5", the call is trackCustomEvent("n", 5). Key "" with
		// value "-999" gives trackCustomEvent("n").
		if(!"".equals(key) && intValue != -999){
			galdanoClient.trackCustomEvent(name,key,intValue);
		}
		else if(!"".equals(key)){
			galdanoClient.trackCustomEvent(name,key);
		}
		else if(intValue != -999){
			galdanoClient.trackCustomEvent(name,intValue);
		}
		else{
			galdanoClient.trackCustomEvent(name);
		}
	}

	public static void ShowBanner(final int gravityVal, int tagNum) {
		// tagNum has no cases, so every value takes the default branch.
		switch(tagNum) {
			default:
				mCurrent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (axesoAd == null) {
							axesoAd = new GaldanoBanner(mCurrent.getApplicationContext(), "default_banner");
							bannerLayout.addView(axesoAd);
						}

						// Gravity is applied only when the layout is first attached; while the
						// banner is already showing, a new gravityVal has no effect.
						if (bannerLayout.getParent() == null) {
							bannerLayout.setGravity(gravityVal);
							// The full-size layout is laid over the existing content, and its
							// gravity places the banner within it.
							mCurrent.addContentView(bannerLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						}
					}
				});
				break;
		}
	}

	public static void HideBanner() {
		mCurrent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			// Detaching the layout clears its parent, which lets a later ShowBanner attach it
			// again.
			if (axesoAd != null) {
				if (bannerLayout.getParent() != null) {
					((ViewGroup) bannerLayout.getParent()).removeView(bannerLayout);
				}
			}
			}
		});
	}
}
