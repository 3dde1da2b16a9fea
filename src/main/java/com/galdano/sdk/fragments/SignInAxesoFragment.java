/*
 * Shows the sign-in form, checks that both fields are non-blank, and sends the trimmed credentials
 * through RequestManager under the ENDPOINT_SIGN_IN tag while a loader is displayed. The reply is
 * handled in onEventMainThread(SignInResponse), which hides the loader. On a well-formed OK reply
 * it turns the message into a Session, saves it, informs the optional status listeners, fetches
 * notifications, logs game access and loads the game; otherwise it shows an error dialog. Links on
 * the form open the password recovery and sign-up screens. onDestroyView leaves the event bus and
 * cancels any sign-in still pending under the same tag.
 */
package com.galdano.sdk.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galdano.sdk.R;
import com.galdano.sdk.helpers.DialogHelper;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.managers.AnalyticsManager;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.NotificationManager;
import com.galdano.sdk.managers.RequestManager;
import com.galdano.sdk.managers.ScreenManager;
import com.galdano.sdk.managers.SessionManager;
import com.galdano.sdk.managers.GaldanoApiClient;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.models.Session;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.SignInResponse;
import com.galdano.sdk.utils.CLog;

import de.greenrobot.event.EventBus;

/**
 * Fragment containing the SignIn interface to login with an Axeso5 account
 */
public class SignInAxesoFragment extends BaseFragment {

    /**
     * Bound in onCreateView and read by performLogin, which trims both values before checking them
     * and before sending them.
     */
    private EditText username;
    private EditText password;

    /**
     * Arguments are attached only for a non-null bundle, so without extras getArguments() stays
     * null for this fragment.
     */
    public static SignInAxesoFragment newInstance(Bundle extras) {
        SignInAxesoFragment myFragment = new SignInAxesoFragment();

        if (extras != null) {
            myFragment.setArguments(extras);
        }

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Runs on every view creation, so coming back to this fragment from the back stack records
        // another page view.
        AnalyticsManager.trackPageView(getActivity().getApplicationContext(), "SDK - Sign In");

        final View rootView = inflater.inflate(R.layout.signin_axeso, container, false);

        username = rootView.findViewById(R.id.username);
        password = rootView.findViewById(R.id.password);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking with IME_MASK_ACTION strips option flags from actionId so only the
                // action itself is compared. Returning false leaves the event unconsumed, so the
                // editor's default handling still runs.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE:
                        performLogin();
                        break;
                }

                return false;
            }
        });

        Button login = rootView.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });

        TextView recoverPassword = rootView.findViewById(R.id.recoverPassword);
        recoverPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The recovery screen receives the same two back-navigation flags that the sign-up
                // link passes below.
                args.putBoolean("com.galdano.sdk.ARG_CAN_GO_BACK", true);
                args.putBoolean("com.galdano.sdk.ARG_SHOW_BACK_NAVIGATION", true);
                ScreenManager.loadFragment(getActivity(), ScreenManager.ScreenItem.SCREEN_RECOVER_PASSWORD, args, true);
            }
        });

        TextView signUpAxeso = rootView.findViewById(R.id.signUpAxeso);
        // Html.fromHtml renders the markup held in the string resource, so the link text can carry
        // formatting.
        signUpAxeso.setText(Html.fromHtml(getString(R.string.login_signup_button)));
        signUpAxeso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putBoolean("com.galdano.sdk.ARG_CAN_GO_BACK", true);
                args.putBoolean("com.galdano.sdk.ARG_SHOW_BACK_NAVIGATION", true);
                ScreenManager.loadFragment(getActivity(), ScreenManager.ScreenItem.SCREEN_SIGNUP_AXESO, args, true);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume rather than onCreateView, so the title is reapplied every time this
        // screen returns to the foreground.
        FrameManager.getInstance().setToolbarTitle(getString(R.string.login_screen_title));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving the bus and cancelling by the same tag used in performLogin keep a late sign-in
        // reply from reaching this fragment after its views are destroyed.
        EventBus.getDefault().unregister(this);
        RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_SIGN_IN);
    }

    /**
     * Method to validate the fragment fields, call the login api service and show a loading indicator
     */
    private void performLogin() {
        // Whitespace-only input counts as empty, e.g. "   " trims to "" and fails. The trimmed
        // text is also what gets sent, so " ana " signs in as "ana", and spaces at either end of
        // the password are dropped.
        if (!username.getText().toString().trim().isEmpty() && !password.getText().toString().trim().isEmpty()) {
            // Track button event
            AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Sign In", "Click", "Axeso sign in", 0L);

            // The loader stays up until onEventMainThread(SignInResponse) hides it, on success or
            // failure alike.
            showLoader(true);
            Helpers.hideKeyboard(getActivity().getApplicationContext(), username);

            // Perform the sign in on the server
            RequestManager.getInstance(getActivity().getApplicationContext())
                    .signIn(username.getText().toString().trim(), password.getText().toString().trim(), RequestManager.ENDPOINT_SIGN_IN, this);
        } else {
            // Each blank field gets its own inline error, and then a single warning dialog is
            // shown whichever of them failed.
            if (username.getText().toString().trim().isEmpty()) {
                username.setError(getString(R.string.validation_sign_in_no_empty_fields));
            }

            if (password.getText().toString().trim().isEmpty()) {
                password.setError(getString(R.string.validation_sign_in_no_empty_fields));
            }

            DialogHelper.showWarningMessage(getActivity(), null, getString(R.string.validation_sign_in_no_empty_fields));
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // ------------------------------ EVENT BUS - Events related --------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    public void onEventMainThread(SignInResponse event) {
        // By the event bus naming convention this runs on the main thread, so it may update views
        // and open dialogs directly.
        CLog.i("Axeso5", "onEvent callback received: SignInResponse");
        showLoader(false);

        // Parsing is attempted only when isOkAndWellFormed accepts the reply; any reply it rejects
        // goes to the error branch.
        if (BaseResponse.isOkAndWellFormed(event)) {
            //Deserialize the response
            // On a well-formed OK response the message carries the session as JSON. It is stored
            // before any listener is told and before the game is loaded.
            Session session = new Gson().fromJson(event.getMessage(), Session.class);

            //Save session
            SessionManager.getInstance().saveSession(session);

            // Tracking the ga user id
            AnalyticsManager.setGaTrackerUserId(getActivity().getApplicationContext(), session.getUser().getEmail());

            // The two listeners are independent and both optional. Each one that is set gets
            // loggedIn with the session's public user, and the log-status listener is called
            // first.
            if (GaldanoApiClient.getInstance().getOnUserLogStatusChangeListener() != null) {
                GaldanoApiClient.getInstance().getOnUserLogStatusChangeListener().loggedIn(session.getPublicUser());
            }

            // Check if there is an onUserStatusChangeListener specified, and inform the state to it
            if (GaldanoApiClient.getInstance().getOnUserStatusChangeListener() != null) {
                GaldanoApiClient.getInstance().getOnUserStatusChangeListener().loggedIn(session.getPublicUser());
            }

            // Get the user's notifications from the server
            NotificationManager.getInstance().getNewNotifications();

            //Log user access to the game and load the game screen
            GaldanoManager.getInstance().logGameAccess();

            // Loaded last, after the session is saved and after notifications and game access have
            // been requested.
            FrameManager.getInstance().loadGame(true);

        } else {
            // A null event falls back to the generic request-failed text; a non-null event's
            // message is shown as it is.
            String errorMessage = (event!= null) ? event.getMessage() : getString(R.string.error_request_failed);

            DialogHelper.showErrorMessage(getActivity(), null, errorMessage);
        }
    }
}
