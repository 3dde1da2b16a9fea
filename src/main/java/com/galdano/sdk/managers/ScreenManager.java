/*
 * Swaps SDK screens in and out of one container view whose id createInstance stores, so
 * createInstance must run before loadFragment. ScreenItem links each screen to a fragment class,
 * and newFragment builds that fragment with its arguments. The class name serves as both the
 * fragment tag and the back stack entry name, which is how removeFragments finds loaded screens
 * again. loadSideMenu puts the drawer fragment in a separate container whose id the caller passes.
 * Every commit uses commitAllowingStateLoss, so it still runs after the activity has saved its
 * state, but the change can be lost on restore.
 */
package com.galdano.sdk.managers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.galdano.sdk.fragments.DrawerMenuFragment;
import com.galdano.sdk.fragments.LandingFragment;
import com.galdano.sdk.fragments.RecoverPasswordFragment;
import com.galdano.sdk.fragments.SignInAxesoFragment;
import com.galdano.sdk.fragments.SignUpAxesoFragment;
import com.galdano.sdk.fragments.SupersonicFragment;
import com.galdano.sdk.fragments.WebFragment;
import com.galdano.sdk.fragments.YoutubeFragment;

/**
 * Loads the SDK's screens into the SDK container. Each screen's fragment is tagged with its class
 * name (ScreenItem.getClassName()).
 */
public class ScreenManager {
    /**
     * Stays 0 until createInstance sets it, and every later loadFragment call in the process
     * replaces into this one id.
     */
    private static int containerId;

    /**
     * Each constant holds the fragment class whose name tags that screen's fragment and back stack
     * entry.
     */
    public enum ScreenItem {
        SCREEN_LANDING(LandingFragment.class),
        SCREEN_SIGNIN_AXESO(SignInAxesoFragment.class),
        SCREEN_SIGNUP_AXESO(SignUpAxesoFragment.class),
        SCREEN_RECOVER_PASSWORD(RecoverPasswordFragment.class),
        SCREEN_WEB_VIEW(WebFragment.class),
        SCREEN_SUPERSONIC(SupersonicFragment.class),
        SCREEN_YOUTUBE(YoutubeFragment.class),
        SCREEN_SIDE_MENU(DrawerMenuFragment.class);

        private final Class<? extends Fragment> fragmentClass;

        ScreenItem(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        /**
         * Returns the fully qualified name, including the package, so two screens collide only if
         * they share a fragment class.
         */
        public String getClassName() {
            return fragmentClass.getName();
        }
    }

    /**
     * Only stores the id; calling it again sends all later loads to the new container.
     */
    public static void createInstance(int contentFrameId) {
        containerId = contentFrameId;
    }

    /**
     * Each screen except the side menu is built through its class's newInstance factory with args.
     * SCREEN_SIDE_MENU falls to default and gets a bare DrawerMenuFragment, so any args passed for
     * it are dropped.
     */
    private static Fragment newFragment(ScreenItem item, Bundle args) {
        switch (item) {
            case SCREEN_LANDING:
                return LandingFragment.newInstance(args);
            case SCREEN_SIGNIN_AXESO:
                return SignInAxesoFragment.newInstance(args);
            case SCREEN_SIGNUP_AXESO:
                return SignUpAxesoFragment.newInstance(args);
            case SCREEN_RECOVER_PASSWORD:
                return RecoverPasswordFragment.newInstance(args);
            case SCREEN_WEB_VIEW:
                return WebFragment.newInstance(args);
            case SCREEN_SUPERSONIC:
                return SupersonicFragment.newInstance(args);
            case SCREEN_YOUTUBE:
                return YoutubeFragment.newInstance(args);
            default:
                return new DrawerMenuFragment();
        }
    }

    /**
     * Replaces the screen in the SDK container; with addToBackStack, back returns to the screen
     * before. The container's visibility is left as it is.
     */
    public static void loadFragment(FragmentActivity activity, ScreenItem item, Bundle args, boolean addToBackStack) {
        // A null or finishing activity makes the call a no-op rather than committing into a dying
        // fragment manager.
        if (activity == null || activity.isFinishing()) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        // Without a back stack, every entry is popped first, synchronously, so the new screen
        // becomes the root and the replace below acts on the popped state. Example: with the stack
        // holding SignIn then Web, loading Landing with addToBackStack false empties the stack,
        // and Back then leaves the container instead of returning to Web.
        if (!addToBackStack && fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // replace removes whatever fragments sit in containerId and adds the new one under its
        // class-name tag.
        FragmentTransaction transaction = fm.beginTransaction()
                .replace(containerId, newFragment(item, args), item.getClassName());
        if (addToBackStack) {
            // Naming the entry after the screen lets a later pop restore the screen that was there
            // before.
            transaction.addToBackStack(item.getClassName());
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Unlike loadFragment, it does not check the activity, so the caller must pass a live one. The
     * tag it uses is the one removeFragments skips.
     */
    public static void loadSideMenu(FragmentActivity activity, int sideMenuId) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(sideMenuId, new DrawerMenuFragment(), ScreenItem.SCREEN_SIDE_MENU.getClassName())
                .commitAllowingStateLoss();
    }

    /**
     * Removes every screen from the SDK container and clears the back stack; the side menu stays.
     */
    public static void removeFragments(FragmentActivity activity) {
        // Same guard as loadFragment: a null or finishing activity leaves everything as it is.
        if (activity == null || activity.isFinishing()) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Pops every entry, but this pop is queued rather than run at once as in loadFragment.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        // Looks up each screen by its tag; screens not loaded return null and are skipped, and the
        // side menu tag is skipped by the check below.
        for (ScreenItem item : ScreenItem.values()) {
            Fragment fragment = fm.findFragmentByTag(item.getClassName());
            if (item != ScreenItem.SCREEN_SIDE_MENU && fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }
}
