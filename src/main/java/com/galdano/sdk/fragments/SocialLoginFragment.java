/*
 * Runs the social sign-in screen: a Facebook or Google login yields a provider token and user id,
 * which are sent to the backend through RequestManager. The answer comes back as a
 * FacebookSignInResponse or GoogleSignInResponse event handled by the onEventMainThread methods. A
 * good answer is parsed into a Session, saved, passed to the registered listeners and followed by
 * loading the game. An account-not-exists or already-exists answer instead opens a username
 * chooser, whose pick sends a combined sign-up and sign-in request. Provider ids and the Google
 * token are kept in static fields so those later requests can reuse them, and the static isLoading
 * flag carries the loader state across fragment instances.
 */
package com.galdano.sdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.galdano.sdk.R;
import com.galdano.sdk.dialogs.UsernameChooserDialog;
import com.galdano.sdk.helpers.DialogHelper;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.interfaces.UsernameChooserListener;
import com.galdano.sdk.managers.AnalyticsManager;
import com.galdano.sdk.managers.ConnectionManager;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.NotificationManager;
import com.galdano.sdk.managers.RequestManager;
import com.galdano.sdk.managers.SessionManager;
import com.galdano.sdk.managers.SocialLoginManager;
import com.galdano.sdk.managers.GaldanoApiClient;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.models.Session;
import com.galdano.sdk.models.UserNameSuggestion;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.FacebookSignInResponse;
import com.galdano.sdk.models.responses.GoogleSignInResponse;
import com.galdano.sdk.utils.CLog;
import com.galdano.sdk.utils.Constants;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

// login screen with facebook / google
public class SocialLoginFragment extends BaseFragment implements GoogleApiClient.OnConnectionFailedListener {

	// REQUEST CODES
	public static final int GOOGLE_SIGN_IN = 9001;
	public static final int GOOGLE_GET_TOKEN = 9002;

	// SOCIAL SIGN-IN DATA
	private static String facebookUserId;
	/**
	 * Google ID token from the last successful account result; kept with googleUserId so the
	 * sign-up request made after a username pick can send both again.
	 */
	private static String googleToken;
	private static String googleUserId;

	// LOADER
	protected static boolean isLoading = false;

	// VARIABLES
	private boolean isFacebookLoaded = false;
	/**
	 * Per-instance guard: the GoogleApiClient is built at most once per fragment object, while a
	 * new fragment instance builds it again.
	 */
	private boolean isGoogleLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onStart() {
		super.onStart();
		// Restores the loader from the static flag, so a sign-in still running when this fragment
		// was recreated keeps showing as busy.
		showLoader(isLoading);
	}

	@Override
	public void onStop() {
		super.onStop();
		// cancel pending requests
		RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_FACEBOOK_SIGN_IN);
		// Both endpoint requests are cancelled so that no sign-in reply is processed for a stopped
		// screen.
		RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_GOOGLE_SIGN_IN);
		// facebook access token tracker
		if (getLoginManager().accessTokenTracker != null) getLoginManager().accessTokenTracker.stopTracking();
		// google play services
		getLoginManager().googleHelper.disconnect();
		// From here on, EventBus events no longer reach this fragment's onEventMainThread
		// handlers.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoginManager().googleHelper.release(getActivity());
	}


	// === SOCIAL LOGIN
	public SocialLoginManager getLoginManager() {
		// The Facebook callback manager, the token tracker and the Google helper are stored on
		// this manager object rather than on the fragment.
		return SocialLoginManager.getInstance(getActivity().getApplicationContext());
	}

	// === FACEBOOK LOGIN
	protected void startFacebookLogin() {
		CLog.i("Axeso5", "Facebook -> start login");
		// SDK setup, callback registration and tracking run only on the first tap for this
		// instance; later taps just reopen the login dialog.
		if (!isFacebookLoaded) {
			FacebookSdk.sdkInitialize(getActivity().getApplicationContext()); // make sure Facebook SDK is initialized
			setupFacebookCallbackManager(); // create callback manager
			createFacebookTokenTracker();
			if (getLoginManager().accessTokenTracker != null)
				getLoginManager().accessTokenTracker.startTracking();        // start tracking
			isFacebookLoaded = true;
		}
		// show login dialog
		LoginManager.getInstance().logInWithReadPermissions(getActivity(), Constants.FACEBOOK_PERMISSIONS_READ);
	}

	private void setupFacebookCallbackManager() {
		getLoginManager().facebookCallbackManager = CallbackManager.Factory.create();
		// LoginManager reports to this callback only after the login dialog's activity result is
		// handed to this callback manager.
		LoginManager.getInstance().registerCallback(getLoginManager().facebookCallbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(final LoginResult loginResult) {
				CLog.i("Axeso5", "facebook login request successful");
				// Making this the current token matters later: the Facebook sign-up request reads
				// AccessToken.getCurrentAccessToken() rather than this result.
				AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
				// now let's get some information from facebook
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						CLog.v("Axeso5", "Facebook response: " + response.toString());
						String name = response.getJSONObject().optString("name");
						String email = response.getJSONObject().optString("email");
						// optString returns an empty string when the field is absent, so
						// facebookUserId can be empty but not null; it is kept statically for the
						// sign-up call.
						facebookUserId = response.getJSONObject().optString("id");
						CLog.i("Axeso5", "Facebook user: " + name + " " + email + " " + facebookUserId);
						// do the facebook login with our server
						RequestManager.getInstance(getActivity().getApplicationContext()).facebookSignIn(loginResult.getAccessToken().getToken(), facebookUserId, RequestManager.ENDPOINT_FACEBOOK_SIGN_IN, SocialLoginFragment.this);
					}
				});
				Bundle parameters = new Bundle();
				// Only these three fields are requested; name and email are just logged, and the
				// server receives the access token and the id.
				parameters.putString("fields", "id,name,email");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				CLog.w("Axeso5", "facebook login request cancelled");
				isLoading = false;
				showLoader(false);
				// A cancel shows no dialog unless the device is offline, in which case it shows
				// the no-internet error.
				if (!ConnectionManager.isOnline) {
					DialogHelper.showErrorMessage(getActivity(), null, getString(R.string.error_no_internet_signal));
				}
			}

			@Override
			public void onError(FacebookException error) {
				CLog.e("Axeso5", "facebook login request error: " + (error != null ? error.toString() : ""));
				isLoading = false;
				showLoader(false);
				// The suffix is picked in order: offline gives the base text plus the no-internet
				// text, a message containing CONNECTION_FAILURE adds the weak-signal text, any
				// other non-empty SDK message is appended as is, and anything else adds the
				// generic request-failed text.
				String message = getString(R.string.error_facebook_sign_in);
				if (!ConnectionManager.isOnline) {
					message += getString(R.string.error_no_internet_signal);
				}
				else if (error != null && error.getMessage().contains("CONNECTION_FAILURE")) {
					message += getString(R.string.error_weak_internet_signal);
				}
				else if (error != null && !error.getMessage().isEmpty()) {
					message += error.getMessage();
				}
				else {
					message += getString(R.string.error_request_failed);
				}
				DialogHelper.showErrorMessage(getActivity(), null, message);
				// Runs after the dialog is shown, so the next tap starts from a disconnected,
				// freshly initialised SDK.
				restartFacebookConnection();

			}
		});
	}

	protected void createFacebookTokenTracker() {
		// Whenever the SDK reports a new non-null token, it is made current again, keeping the
		// token the Facebook sign-up request reads in step; a null (logout) is ignored.
		getLoginManager().accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				if (currentAccessToken != null) {
					AccessToken.setCurrentAccessToken(currentAccessToken);
				}
			}
		};
	}

	/**
	 * Drops the Facebook state held by the login manager, then initialises the SDK again so it is
	 * ready for another attempt.
	 */
	protected void restartFacebookConnection() {
		getLoginManager().disconnectFacebook();
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext()); // make sure Facebook SDK is initialized
	}


	// === GOOGLE PLUS LOGIN
	protected void startGoogleLogin() {
		if (!isGoogleLoaded) {
			String serverClientId = GaldanoManager.getGoogleWebApplicationKey(getActivity().getApplicationContext());
			// With no server client id the method returns before building a client, and
			// isGoogleLoaded stays false, so the next tap checks again.
			if (serverClientId.isEmpty()) {
				isLoading = false;
				showLoader(false);
				Toast.makeText(getActivity(), getString(R.string.error_google_signin_not_ready), Toast.LENGTH_LONG).show();
				return;
			}
			// Configure sign-in to request the user's ID token and email address on top of DEFAULT_SIGN_IN.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(serverClientId)
					.requestEmail()
					.build();
			// Build a GoogleApiClient with access to the Google Sign-In API and the options specified by gso.
			getLoginManager().googleHelper.googleApiClient = new GoogleApiClient.Builder(getActivity())
					.enableAutoManage(getActivity(), this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build();
			// enableAutoManage ties the client's connection to the activity and sends its
			// connection failures to onConnectionFailed; this flag keeps the fragment from
			// building and registering a second client.
			isGoogleLoaded = true;
		}
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(getLoginManager().googleHelper.googleApiClient);
		// Started from the activity, not the fragment, so the result arrives under GOOGLE_SIGN_IN
		// at the activity and must be passed to handleGoogleSignInResult.
		getActivity().startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
	}


	public void handleGoogleSignInResult(GoogleSignInResult result) {
		CLog.i("Axeso5", "Google handleSignInResult:" + result.isSuccess() + " - " + result.getStatus().toString());
		if (result.isSuccess()) {
			// Signed in successfully
			GoogleSignInAccount acct = result.getSignInAccount();
			// retrieve information
			String gmail = acct.getEmail();
			googleUserId = acct.getId();
			googleToken = acct.getIdToken();
			CLog.i("Axeso5", "Google user: " + gmail + " " + googleUserId);
			// The server call needs both a non-empty ID token and a non-empty user id; if either
			// is missing the user sees a login-failed dialog and no request is sent.
			if (googleToken == null || googleToken.isEmpty() || googleUserId == null || googleUserId.isEmpty()) {
				DialogHelper.showErrorMessage(getActivity(), null, getActivity().getString(R.string.error_login_failed));
				isLoading = false;
				showLoader(false);
			} else {
				// perform google signin with our server
				RequestManager.getInstance(getActivity().getApplicationContext()).googleSignIn(googleToken, googleUserId, RequestManager.ENDPOINT_GOOGLE_SIGN_IN, this);
			}
			// Disconnecting happens only after the id and token were copied into the static
			// fields, so the later sign-up call does not need the client.
			getLoginManager().disconnectGooglePlus();
		}
		else {
			// Any non-success result, cancellation included, is only logged; no dialog is shown.
			CLog.i("Axeso5", "Google was signed out");
		}
		// These run on every branch, so even after the server request is sent the loader is
		// cleared here rather than by the response handler.
		isLoading = false;
		showLoader(false);

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Only logs the error code; no message is shown and nothing is retried.
		CLog.i("Axeso5", "Google sign in  onConnectionFailed(" + connectionResult.getErrorCode() + ")");
	}

	/**
	 * Returns true only when Play Services are available; on false the loader is already stopped
	 * and the user has seen either a resolution dialog or a toast.
	 */
	protected boolean checkGooglePlayServices() {
		boolean result = true;
		// check if Google Play Services are available
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
		if (status != ConnectionResult.SUCCESS) {
			isLoading = false;
			showLoader(false);
			result = false;
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				// The resolution dialog uses GOOGLE_SIGN_IN as its request code, so its result
				// comes back to the activity under the same code as a sign-in.
				GooglePlayServicesUtil.getErrorDialog(status, getActivity(), GOOGLE_SIGN_IN).show();
			}
			else Toast.makeText(getActivity(), getString(R.string.error_google_play_services_not_available_no_google_signin), Toast.LENGTH_LONG).show();
		}
		return result;
	}


	// ==== HANDLE RESPONSES
	public void onEventMainThread(FacebookSignInResponse response) {
		CLog.i("Axeso5", "onEvent callback received: FacebookSignInResponse");
		isLoading = false;  // our request is over, so we set the loading flag to false
		showLoader(false);
		// Not-ok replies split into two cases: the two account statuses lead to sign-up, and any
		// other status shows an error.
		if (!BaseResponse.isOkAndWellFormed(response)) {
			// it seems that something went wrong
			if (response.getStatus() == RequestManager.RESPONSE_ACCOUNT_NOT_EXISTS || response.getStatus() == RequestManager.RESPONSE_ACOUNT_ALREADY_EXISTS) {
				// it seems that the user does not exist yet and we have to do the signup first
				CLog.w("Axeso5", "Facebook account does not exist yet, so we have to do the signup first");
				Helpers.hideKeyboard(getActivity().getApplicationContext(), getView());
				// For these two statuses the response message holds JSON for the username
				// suggestions, not error text.
				UserNameSuggestion usernames = new Gson().fromJson(response.getMessage(), UserNameSuggestion.class);
				UsernameChooserDialog chooser = new UsernameChooserDialog();
				chooser.showDialog((AppCompatActivity) getActivity(), usernames, new UsernameChooserListener() {

					@Override
					public void onUsernameSelected(String username) {
						// facebook signup and signin
						CLog.i("Axeso5", "Facebook registration call with username: " + username);
						// Sign-up reuses the Facebook token made current during login together
						// with the static facebookUserId from the Graph reply.
						RequestManager.getInstance(getActivity().getApplicationContext()).facebookSignUpAndSignIn(username, AccessToken.getCurrentAccessToken().getToken(), facebookUserId, RequestManager.ENDPOINT_FACEBOOK_SIGN_UP_AND_SIGN_IN, SocialLoginFragment.this);
						// The loader is turned back on because a new request is now pending.
						isLoading = true;
						showLoader(true);
					}
				});
			}
			else {
				// something weird happened
				String message = (response.getMessage() != null && !response.getMessage().isEmpty() ? response.getMessage() : getString(R.string.error_request_failed));
				// The server's own message is shown when it is non-empty; otherwise the generic
				// request-failed text is used.
				DialogHelper.showErrorMessage(getActivity(), null, message);
			}
		}
		else {
			// response is ok
			// map json to session object
			Session session = new Gson().fromJson(response.getMessage(), Session.class);
			// session with token and user info
			SessionManager.getInstance().saveSession(session);
			// The session's user email becomes the analytics user id, so the parsed session must
			// contain a user.
			AnalyticsManager.setGaTrackerUserId(getActivity().getApplicationContext(), session.getUser().getEmail());
			// Both listeners are optional; each one that is set receives the public user from the
			// session.
			if (GaldanoApiClient.getInstance().getOnUserLogStatusChangeListener() != null) {
				GaldanoApiClient.getInstance().getOnUserLogStatusChangeListener().loggedIn(session.getPublicUser());
			}
			if (GaldanoApiClient.getInstance().getOnUserStatusChangeListener() != null) {
				GaldanoApiClient.getInstance().getOnUserStatusChangeListener().loggedIn(session.getPublicUser());
			}
			// get initial notifications
			NotificationManager.getInstance().getNewNotifications();
			// show received message to user
			if (session.getMessage() != null && !session.getMessage().isEmpty()) {
				// The server may attach a message to the session; it is shown only when present.
				DialogHelper.showInfoMessage(getActivity(), null, session.getMessage());
			}
			// game access
			GaldanoManager.getInstance().logGameAccess();
			// setup frame manager and load the game
			FrameManager.getInstance().loadGame(true);

		}
	}


	/**
	 * Same flow as the Facebook handler; the only difference is that sign-up sends the stored
	 * Google ID token instead of a token read from an SDK.
	 */
	public void onEventMainThread(GoogleSignInResponse response) {
		CLog.i("Axeso5", "onEvent callback received: GoogleSignInResponse");
		isLoading = false;
		showLoader(false);
		if (!BaseResponse.isOkAndWellFormed(response)) {
			// it seems that something went wrong
			if (response.getStatus() == RequestManager.RESPONSE_ACCOUNT_NOT_EXISTS || response.getStatus() == RequestManager.RESPONSE_ACOUNT_ALREADY_EXISTS) {
				// it seems that the user does not exist yet and we have to do the signup first
				CLog.w("Axeso5", "Google account does not exist yet, so we have to do the signup first");
				Helpers.hideKeyboard(getActivity().getApplicationContext(), getView());
				UserNameSuggestion usernames = new Gson().fromJson(response.getMessage(), UserNameSuggestion.class);
				UsernameChooserDialog chooser = new UsernameChooserDialog();
				chooser.showDialog((AppCompatActivity) getActivity(), usernames, new UsernameChooserListener() {
					@Override
					public void onUsernameSelected(String username) {
						// google signup and signin
						CLog.i("Axeso5", "Google registration call with username: " + username);
						// googleToken and googleUserId are the static values saved by
						// handleGoogleSignInResult before its client was disconnected.
						RequestManager.getInstance(getActivity().getApplicationContext()).googleSignUpAndSignIn(username, googleToken, googleUserId, RequestManager.ENDPOINT_GOOGLE_SIGN_UP_AND_SIGN_IN, SocialLoginFragment.this);
						isLoading = true;
						showLoader(true);

					}
				});
			}
			else {
				// something weird happened
				String message = (response.getMessage() != null && !response.getMessage().isEmpty() ? response.getMessage() : getString(R.string.error_request_failed));
				DialogHelper.showErrorMessage(getActivity(), null, message);
			}
		}
		else {
			// response is ok
			// map json to session object
			Session session = new Gson().fromJson(response.getMessage(), Session.class);
			// session with token and user info
			SessionManager.getInstance().saveSession(session);
			AnalyticsManager.setGaTrackerUserId(getActivity().getApplicationContext(), session.getUser().getEmail());
			if (GaldanoApiClient.getInstance().getOnUserLogStatusChangeListener() != null) {
				GaldanoApiClient.getInstance().getOnUserLogStatusChangeListener().loggedIn(session.getPublicUser());
			}
			if (GaldanoApiClient.getInstance().getOnUserStatusChangeListener() != null) {
				GaldanoApiClient.getInstance().getOnUserStatusChangeListener().loggedIn(session.getPublicUser());
			}
			// get initial notifications
			NotificationManager.getInstance().getNewNotifications();
			// show received message to user
			if (session.getMessage() != null && !session.getMessage().isEmpty()) {
				DialogHelper.showInfoMessage(getActivity(), null, session.getMessage());
			}
			// game access
			GaldanoManager.getInstance().logGameAccess();
			// setup frame manager and load the game
			FrameManager.getInstance().loadGame(true);

		}
	}
}
