/*
 * Shows the account sign-up form and checks its input at two points. When the username or email
 * field loses focus with text in it, a local format check runs; if that passes, RequestManager
 * asks the server whether the value is free. The replies arrive in the matching onEventMainThread
 * handlers, which log success or show errors, and which offer suggested names for a taken
 * username. Submitting checks the username, the email and the password pair in that order, stops
 * at the first failure, and otherwise sends the sign-up while a loader is shown. Each request uses
 * its own tag, and onDestroyView cancels all three after leaving the event bus.
 */
package com.galdano.sdk.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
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
import com.galdano.sdk.helpers.DataHelper;
import com.galdano.sdk.helpers.DialogHelper;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.interfaces.ConfirmationDialogListener;
import com.galdano.sdk.managers.AnalyticsManager;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.RequestManager;
import com.galdano.sdk.managers.ScreenManager;
import com.galdano.sdk.models.UserRandomSuggestions;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.SignUpResponse;
import com.galdano.sdk.models.responses.ValidateEmailResponse;
import com.galdano.sdk.models.responses.ValidateUsernameResponse;
import com.galdano.sdk.utils.CLog;

import de.greenrobot.event.EventBus;

/**
 * Fragment containing the SignUp interface to create an Axeso5 account
 */
public class SignUpAxesoFragment extends BaseFragment {

    /**
     * Views bound in onCreateView; the focus listeners, performSignUp and the reply handlers all
     * read or mark them.
     */
    private EditText username;
    private EditText email;
    private EditText password;
    private EditText repeatPassword;
    private Button signup;

    /**
     * As in SignInAxesoFragment, arguments are attached only when extras is non-null.
     */
    public static SignUpAxesoFragment newInstance(Bundle extras) {
        SignUpAxesoFragment myFragment = new SignUpAxesoFragment();

        if(extras != null) {
            myFragment.setArguments(extras);
        }

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        AnalyticsManager.trackPageView(getActivity().getApplicationContext(), "SDK - Sign Up");

        final View rootView = inflater.inflate(R.layout.signup_axeso, container, false);

        username = rootView.findViewById(R.id.username);
        email = rootView.findViewById(R.id.email);
        password = rootView.findViewById(R.id.password);
        repeatPassword = rootView.findViewById(R.id.repeatPassword);
        signup = rootView.findViewById(R.id.signUp);

        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String nickname = ((EditText) v).getText().toString().trim();

                // Checks run only when focus leaves the field and it holds text, so tabbing past
                // an empty field shows no error.
                if (!hasFocus && !nickname.isEmpty()) {
                    if (DataHelper.validateUsername(nickname)) {
                        // A valid format clears any earlier inline error before the server is
                        // asked.
                        username.setError(null);

                        //Perform the validate the username on the server
                        String emailString = null;
                        // The email goes along with the username check only if it passes the local
                        // format check; otherwise null is sent in its place.
                        if (DataHelper.validateEmail(email.getText().toString().trim())) {
                            emailString = email.getText().toString().trim();
                        }
                        RequestManager.getInstance(getActivity().getApplicationContext())
                                .validateUsername(nickname, emailString, RequestManager.ENDPOINT_VALIDATE_USERNAME, SignUpAxesoFragment.this);
                    } else {
                        // The message is formatted with the minimum and maximum username lengths,
                        // and no server request is made in this case.
                        username.setError(getString(R.string.validation_sign_up_username, DataHelper.USERNAME_MIN_LENGTH, DataHelper.USERNAME_MAX_LENGTH));
                    }
                }
            }
        });

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String emailString = ((EditText) v).getText().toString().trim();

                // Same rule as the username field: the check runs only on focus loss and only for
                // non-empty text.
                if (!hasFocus && !emailString.isEmpty()) {
                    if (DataHelper.validateEmail(emailString)) {
                        email.setError(null);

                        //Perform the validate the email on the server
                        RequestManager.getInstance(getActivity().getApplicationContext())
                                .validateEmail(emailString, RequestManager.ENDPOINT_VALIDATE_EMAIL, SignUpAxesoFragment.this);
                    } else {
                        email.setError(getString(R.string.validation_sign_up_email));
                    }
                }
            }
        });

        repeatPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // DONE on the last field submits, just like the button; the masking and the false
                // return work as in SignInAxesoFragment.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE:
                        performSignUp();
                        break;
                }

                return false;
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSignUp();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        FrameManager.getInstance().setToolbarTitle(getString(R.string.sign_up_galdano_title));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving the event bus and cancelling all three tags keeps late validation or sign-up
        // replies from reaching this fragment after its views are destroyed.
        EventBus.getDefault().unregister(this);
        RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_VALIDATE_USERNAME);
        RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_VALIDATE_EMAIL);
        RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_SIGN_UP);
    }

    /**
     * Method to validate the fragment fields, call the sign up api service and show a loading indicator
     */
    private void performSignUp() {
        // Track button event
        AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Sign Up", "Click", "Axeso sign up", 0L);

        // Each check runs only if the one before it passed, so with a bad username and a bad email
        // only the username error appears. The click was already tracked above, so rejected
        // attempts are counted too.
        if (DataHelper.validateUsername(username.getText().toString().trim())) {
            if (DataHelper.validateEmail(email.getText().toString().trim())) {
                // Both trimmed entries go to validatePassword. Whatever it rejects, both fields
                // get the same message formatted with PASSWORD_MIN_LENGTH, and a warning dialog
                // repeats it.
                if (DataHelper.validatePassword(password.getText().toString().trim(),
                        repeatPassword.getText().toString().trim())) {

                    //Perform the sign up on the server
                    password.setError(null);
                    repeatPassword.setError(null);

                    // The loader shown here is hidden by onEventMainThread(SignUpResponse)
                    // whatever the result.
                    showLoader(true);
                    Helpers.hideKeyboard(getActivity().getApplicationContext(), username);

                    // Arguments go in the order username, password, email, each trimmed the same
                    // way as when it was validated.
                    RequestManager.getInstance(getActivity().getApplicationContext())
                            .signUp(username.getText().toString().trim(), password.getText().toString().trim(),
                                    email.getText().toString().trim(), RequestManager.ENDPOINT_SIGN_UP, SignUpAxesoFragment.this);

                } else {
                    password.setError(getString(R.string.validation_sign_up_password, DataHelper.PASSWORD_MIN_LENGTH));
                    repeatPassword.setError(getString(R.string.validation_sign_up_password, DataHelper.PASSWORD_MIN_LENGTH));
                    DialogHelper.showWarningMessage(getActivity(), null,
                            getString(R.string.validation_sign_up_password, DataHelper.PASSWORD_MIN_LENGTH));
                }
            } else {
                email.setError(getString(R.string.validation_sign_up_email));
                DialogHelper.showWarningMessage(getActivity(), null, getString(R.string.validation_sign_up_email));
            }
        } else {
            username.setError(getString(R.string.validation_sign_up_username, DataHelper.USERNAME_MIN_LENGTH, DataHelper.USERNAME_MAX_LENGTH));
            DialogHelper.showWarningMessage(getActivity(), null, getString(R.string.validation_sign_up_username, DataHelper.USERNAME_MIN_LENGTH, DataHelper.USERNAME_MAX_LENGTH));
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // ------------------------------ EVENT BUS - Events related --------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    public void onEventMainThread(ValidateUsernameResponse event) {
        CLog.i("Axeso5", "onEvent callback received for class: ValidateUsernameResponse");

        // A good reply needs no parsing; the availability is only logged, and no field changes.
        if (BaseResponse.isOk(event)) {
            CLog.i("Axeso5", "This username is available");
        } else {
            String errorMessage;

            // Only this status is treated as a taken name and leads to suggestions; every other
            // failure shows the server's message instead.
            if (event.getStatus() == RequestManager.RESPONSE_ACOUNT_ALREADY_EXISTS) {
                CLog.w("Axeso5", "This username is NOT available");

                try {
                    // The response carries a list of suggested usernames
                    UserRandomSuggestions userRandomSuggestions = new Gson().fromJson(event.getMessage(), UserRandomSuggestions.class);
                    final String[] suggestions = userRandomSuggestions.getSuggestedArray();

                    CLog.i("Axeso5", "Galdano suggestions received (" + suggestions.length + "): " + userRandomSuggestions.getSuggested().toString());

                    // An empty suggestion list falls back to an inline already-in-use error
                    // instead of a dialog.
                    if(suggestions.length > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.sign_up_username_suggestions_title));
                        // Passing -1 leaves no item pre-checked; tapping one copies it into the
                        // username field and closes the dialog. setText does not change focus, so
                        // the chosen name is checked against the server only when focus next
                        // leaves the field.
                        builder.setSingleChoiceItems(suggestions, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                CLog.i("Axeso5", "Selected suggestion: " + suggestions[item]);
                                username.setText(suggestions[item]);
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        username.setError(getString(R.string.sign_up_username_already_in_use));
                    }

                } catch (Exception e) {
                    // Any exception while parsing or building the dialog is only logged, so the
                    // user then sees neither suggestions nor a field error.
                    CLog.e("Axeso5", "Error parsing the validate username response JSON");
                }
            } else {
                // Error from the server
                errorMessage = !event.getMessage().isEmpty() ? event.getMessage() : getString(R.string.error_request_failed);

                DialogHelper.showErrorMessage(getActivity(), null, errorMessage);
                username.setError(errorMessage);
            }
        }
    }

    public void onEventMainThread(ValidateEmailResponse event) {
        CLog.i("Axeso5", "onEvent callback received for class: ValidateEmailResponse");

        // Unlike the username reply there is no suggestion path: every reply that isOk rejects
        // goes straight to the error branch.
        if (BaseResponse.isOk(event)) {
            CLog.i("Axeso5", "This email is available");
        } else {
            // Error from the server
            String errorMessage = (event!= null && !TextUtils.isEmpty(event.getMessage())) ? event.getMessage() : getString(R.string.error_request_failed);

            // A null event or an empty server message falls back to the generic request-failed text.
            DialogHelper.showErrorMessage(getActivity(), null, errorMessage);
            // The same text is also set as the field's error, so the email field stays marked
            // after the dialog is closed.
            email.setError(errorMessage);
        }
    }

    public void onEventMainThread(SignUpResponse event) {
        CLog.i("Axeso5", "onEvent callback received: SignUpResponse");
        // Hidden first, so the loader goes away on every reply, success or failure.
        showLoader(false);

        if (BaseResponse.isOk(event)) {
            // Success shows an info dialog and then loads the landing screen with no arguments,
            // passing false where the links on these screens pass true.
            DialogHelper.showInfoMessage(getActivity(), null, getString(R.string.sign_up_successful_validate_email));

            // Load the landing screen
            ScreenManager.loadFragment(getActivity(), ScreenManager.ScreenItem.SCREEN_LANDING, null, false);

        } else {
            // An existing account leads to a yes/no dialog. Yes opens password recovery with the
            // two back-navigation flags, and no leaves the form as it is.
            if (event.getStatus() == RequestManager.RESPONSE_ACOUNT_ALREADY_EXISTS) {

                DialogHelper.showConfirmationDialog(getActivity(), 0, null,
                        getString(R.string.error_sign_up_account_already_exists), true, DialogHelper.BUTTONS_YES_NO,
                        new ConfirmationDialogListener() {
                            @Override
                            public void proceed() {
                                Bundle args = new Bundle();
                                args.putBoolean("com.galdano.sdk.ARG_CAN_GO_BACK", true);
                                args.putBoolean("com.galdano.sdk.ARG_SHOW_BACK_NAVIGATION", true);
                                ScreenManager.loadFragment(getActivity(), ScreenManager.ScreenItem.SCREEN_RECOVER_PASSWORD, args, true);
                            }

                            @Override
                            public void cancel() {
                                // Nothing required to be done here
                            }
                        });

            } else {
                // Error from the server
                String errorMessage = !event.getMessage().isEmpty() ? event.getMessage() : getString(R.string.error_request_failed);

                DialogHelper.showErrorMessage(getActivity(), null, errorMessage);
            }
        }
    }
}
