package com.galdano.sdk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.galdano.sdk.R;
import com.galdano.sdk.interfaces.observers.ObserverBackButton;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.GaldanoManager;

/**
 * Base of the SDK's screens. While started it hears back presses; a screen opened with
 * ARG_CAN_GO_BACK goes back to the screen before, ARG_SHOW_BACK_NAVIGATION puts a back arrow in
 * the toolbar and ARG_SHOW_TOOLBAR shows the toolbar with the menu button.
 */
public class BaseFragment extends Fragment implements ObserverBackButton {

    @Override
    public void onStart() {
        super.onStart();
        GaldanoManager.backButtonSubject.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        if (args != null && args.getBoolean("com.galdano.sdk.ARG_SHOW_BACK_NAVIGATION") && FrameManager.getInstance() != null) {
            FrameManager.getInstance().setToolbarAsBackNavigation(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    managedBackButton();
                }
            });
        } else if (args != null && args.getBoolean("com.galdano.sdk.ARG_SHOW_TOOLBAR") && FrameManager.getInstance() != null) {
            FrameManager.getInstance().setToolbarAsMenuNavigation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GaldanoManager.backButtonSubject.unregister(this);
    }

    /**
     * Shows or hides the screen's view with id loader, if it has one.
     */
    public void showLoader(boolean show) {
        View loader = getView() != null ? getView().findViewById(R.id.loader) : null;
        if (loader != null) {
            loader.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean managedBackButton() {
        Bundle args = getArguments();
        if (args != null && args.getBoolean("com.galdano.sdk.ARG_CAN_GO_BACK") && getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                return true;
            }
        }
        return false;
    }
}
