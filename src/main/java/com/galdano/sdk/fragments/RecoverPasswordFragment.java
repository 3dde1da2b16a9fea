/*
 * Takes an e-mail, checks it locally and sends a recover-password request built with the
 * ENDPOINT_RECOVER_PASSWORD constant. The answer arrives through EventBus as a
 * RecoverPasswordResponse and is handled in onEventMainThread. The keyboard's done action, the
 * recover button and the offline retry all go through performRecover. When the view is destroyed,
 * the fragment unregisters from the default bus and cancels the request for that same constant.
 */
package com.galdano.sdk.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galdano.sdk.R;
import com.galdano.sdk.helpers.DataHelper;
import com.galdano.sdk.helpers.DialogHelper;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.managers.ConnectionManager;
import com.galdano.sdk.managers.ErrorManager;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.RequestManager;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.RecoverPasswordResponse;
import com.galdano.sdk.utils.CLog;

import de.greenrobot.event.EventBus;

/**
 * Asks the server to send a password reset e-mail. Offline, the error panel offers a retry.
 */
public class RecoverPasswordFragment extends BaseFragment {

    /**
     * Read by performRecover on every attempt, so a retry sends whatever the field holds at that
     * moment.
     */
    private EditText email;
    /**
     * The container that ErrorManager fills with its offline error screen.
     */
    private ViewGroup errorPanel;

    public static RecoverPasswordFragment newInstance(Bundle extras) {
        RecoverPasswordFragment myFragment = new RecoverPasswordFragment();
        if (extras != null) {
            myFragment.setArguments(extras);
        }
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.recover_password, container, false);

        email = rootView.findViewById(R.id.email);
        errorPanel = rootView.findViewById(R.id.errorPanel);
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The action id is masked with IME_MASK_ACTION so only the action bits are
                // compared; returning false leaves the event unconsumed for the system's default
                // handling.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    performRecover();
                }
                return false;
            }
        });
        rootView.findViewById(R.id.recover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRecover();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FrameManager.getInstance().setToolbarTitle(getString(R.string.recover_password_title));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaves the bus, then cancels the pending request; getActivity() must still be attached
        // at this point for the application context lookup.
        EventBus.getDefault().unregister(this);
        RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(RequestManager.ENDPOINT_RECOVER_PASSWORD);
    }

    private void performRecover() {
        String emailString = email.getText().toString().trim();
        if (!DataHelper.validateEmail(emailString)) {
            email.setError(getString(R.string.validation_sign_up_email));
            return;
        }
        // Clears an error left by an earlier failed check before the request goes out.
        email.setError(null);
        showLoader(true);
        Helpers.hideKeyboard(getActivity().getApplicationContext(), email);
        // The same endpoint constant is passed here and to cancelRequest in onDestroyView.
        RequestManager.getInstance(getActivity().getApplicationContext())
                .recoverPassword(emailString, RequestManager.ENDPOINT_RECOVER_PASSWORD, this);
    }

    public void onEventMainThread(RecoverPasswordResponse response) {
        CLog.i("Axeso5", "onEvent callback received: RecoverPasswordResponse");
        // The loader is hidden before any branch, so every outcome ends with it gone.
        showLoader(false);

        // Three outcomes: success shows an info dialog; a failure while offline shows the error
        // panel, whose retry re-runs performRecover; any other failure shows the server's message
        // as an error.
        if (BaseResponse.isOk(response)) {
            // A null or empty server message falls back to the localized default text.
            String message = response.getMessage() != null && !response.getMessage().isEmpty() ?
                    response.getMessage() : getString(R.string.recover_password_sent);
            DialogHelper.showInfoMessage(getActivity(), null, message);
        } else if (!ConnectionManager.isOnline) {
            ErrorManager.getInstance(getActivity().getApplicationContext()).displayErrorScreen(errorPanel, new ErrorManager.ErrorListener() {
                @Override
                public void proceed() {
                    performRecover();
                }
            });
        } else {
            DialogHelper.showErrorMessage(getActivity(), null, response.getMessage());
        }
    }
}
