/*
 * Shows a web page inside a WebView that has JavaScript, DOM storage and zoom enabled. The page
 * comes either straight from a URL argument or from the "about" endpoint: onCreateView sends that
 * request, and the reply arrives as an AboutResponse in onEventMainThread, which loads the
 * returned address. MyWebViewClient reloads every navigation with the same header map and hides
 * the loader when a page finishes. The options menu adds an about entry (only for the about
 * section) and a back-to-game entry. The back button first goes to the drawer and then through the
 * web history.
 */
package com.galdano.sdk.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galdano.sdk.R;
import com.galdano.sdk.helpers.DialogHelper;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.managers.AnalyticsManager;
import com.galdano.sdk.managers.FrameManager;
import com.galdano.sdk.managers.RequestManager;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.models.responses.AboutResponse;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.ui.NoSuggestionsWebView;
import com.galdano.sdk.utils.CLog;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * This class provide to show web fragment in the app:
 * - informative screen
 * - external web
 * Back to the game in the menu
 */
public class WebFragment extends BaseFragment {
    public static final String TAG = WebFragment.class.getSimpleName();

    /**
     * Taken from the arguments; when present it wins over the endpoint.
     */
    private String url = null;
    /**
     * Section key from the arguments. It also decides the about menu entry and which request is
     * cancelled in onDestroyView.
     */
    private String endpoint = null;
    /**
     * Filled in onCreateView and sent with the first load, with every link navigation and with the
     * about URL.
     */
    HashMap<String, String> headers = new HashMap<String, String>();

    private View rootView;
    private NoSuggestionsWebView webView;
    private ProgressBar loader;
    /**
     * Kept in a field because it is applied to the toolbar in onResume, not when it is read.
     */
    private String pageTitle;

    public static WebFragment newInstance(Bundle args) {
        WebFragment myFragment = new WebFragment();
        if (args != null) {
            myFragment.setArguments(args); // Send bundle to fragment as arguments
        }
        return myFragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Menu in the toolbar
        setHasOptionsMenu(true);

        // Arguments without the title key keep this default.
        pageTitle = GaldanoManager.getGameName(getActivity()); // Default page name if no configured by parameters
        if (getArguments() != null) {
            // Without the title key, the game name set just above is kept.
            pageTitle = getArguments().getString("com.galdano.sdk.ARG_PAGE_TITLE", pageTitle);
            url = getArguments().getString("com.galdano.sdk.ARG_URL");
            endpoint = getArguments().getString("com.galdano.sdk.ARG_SECTION");
        }

        rootView = inflater.inflate(R.layout.webview, container, false);

        webView = rootView.findViewById(R.id.webView);
        loader = rootView.findViewById(R.id.loader);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // Combined with the wide viewport, a scale of 1 opens the page as far zoomed out as the
        // WebView allows.
        webView.setInitialScale(1);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true); // Allow store local data
        webView.getSettings().setSaveFormData(false); // Don't save form data

        webView.setWebChromeClient(new WebChromeClient());
        // This client manages rendering events
        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        // Repeated calls overwrite the same key, so the map always holds a single entry.
        headers.put("FROM-WEBVIEW", "true");

        // When neither a URL nor the about section is given, nothing loads and the loader shown
        // below stays visible.
        if (url != null) { // Use URL directly sent and opened in the webview
            CLog.i("Axeso5", "Load URL: " + url);
            webView.loadUrl(url, headers);
        } else if (endpoint != null) { // Use URL received from the endpoint

            if (RequestManager.ENDPOINT_ABOUT.equals(endpoint)) {
                AnalyticsManager.trackPageView(getActivity().getApplicationContext(), "SDK - About");
                // The fragment is passed along; the reply comes back as an AboutResponse handled
                // in onEventMainThread.
                RequestManager.getInstance(getActivity().getApplicationContext()).about(endpoint, this); // Send request "about"
            }
        }

        // Shown after the load has started; MyWebViewClient.onPageFinished hides it.
        loader.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applied on each resume, so returning to this screen restores its title.
        FrameManager.getInstance().setToolbarTitle(pageTitle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregister from EventBus
        EventBus.getDefault().unregister(this);

        // Only requests started from an endpoint are cancelled; a direct URL load has no request.
        if (endpoint != null) {
            // Cancel the request because the received res is useless
            RequestManager.getInstance(getActivity().getApplicationContext()).cancelRequest(endpoint);
        }
    }

    //
    //  Menu
    //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The about entry appears only for the about section; back-to-game is added for every
        // page.
        if (RequestManager.ENDPOINT_ABOUT.equals(endpoint)) {
            inflater.inflate(R.menu.menu_about, menu);
        }

        inflater.inflate(R.menu.menu_back_to_game, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.sdk_info) {
            // Build config
            int code = 0;
            // If the build config has no such field, code stays 0; a non-null value is cast
            // straight to int.
            Object codeObject = Helpers.getBuildConfigValue(getActivity().getApplicationContext(), "VERSION_CODE");
            if (codeObject != null) code = (int) codeObject;

            String name = "-";
            Object nameObject = Helpers.getBuildConfigValue(getActivity().getApplicationContext(), "VERSION_NAME");
            if (nameObject != null) name = (String) nameObject;

            // Missing fields appear as 0 for the code and "-" for the name in the formatted text.
            DialogHelper.showInfoMessage(getActivity(), null, getString(R.string.sdk_version, "1.1.11", code, name, "4"), true);
        } else if (item.getItemId() == R.id.back_to_game) {
            AnalyticsManager.trackEvent(getActivity().getApplicationContext(), "SDK - Menu", "Click", "Back to game", 0L);
            FrameManager.getInstance().loadGame(false);
        } else {
            // Any other item goes to the default handling, which decides the return value.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean managedBackButton() {
        // Order of back handling: an open drawer first, then the WebView history. When neither
        // applies, false is returned and the press is not handled here.
        if (FrameManager.getInstance().isDrawerOpen()) {
            FrameManager.getInstance().changeDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, false, true);
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack(); // show previous view
        } else {
            return false;
        }

        return true;
    }

    //
    //  Subscribers of events on the bus
    //

    // When the "about" endpoint response is received, the URL is obtained and loaded in the webview
    public void onEventMainThread(AboutResponse res) {
        CLog.i("Axeso5", "onEvent callback received: AboutResponse");

        if (BaseResponse.isOkAndWellFormed(res)) {
            CLog.i("Axeso5", "Load URL: " + url);
            // The response message is used as the URL and loaded with the same headers.
            webView.loadUrl(res.getMessage(), headers);
        } else {
            // A null response falls back to the generic request-failed text; otherwise the
            // server's message is shown.
            String errorMsg = (res != null) ? res.getMessage() : getString(R.string.error_request_failed);
            DialogHelper.showErrorMessage(getActivity(), null, errorMsg);
        }
    }

    //
    //  WebViewClient
    //

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView's own load, so the page opens through loadUrl with
            // the header map instead, e.g. when a link is clicked.
            view.loadUrl(url, headers);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including pages reached through links.
            loader.setVisibility(View.GONE);
        }
    }
}
