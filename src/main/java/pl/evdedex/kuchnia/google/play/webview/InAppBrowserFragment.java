/*
 * Shows one URL, taken from the hosting activity's intent extra "url", in a WebView with an action
 * bar of back, forward, stop/refresh and open-external buttons. The constructor injects the
 * helpers. The first onCreateView inflates the layout, sets up the WebView and starts the load.
 * Later calls reuse that same view after removing it from its old parent. Progress reports from
 * the WebChromeClient update the progress bar, the stop/refresh icon and whether back and forward
 * are enabled. Setting up the action bar reads _webView, so it has to come after the WebView is
 * found.
 */
package pl.evdedex.kuchnia.google.play.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.web.WebViewUtils;

/**
 * A fragment that shows a web page in an in-app browser.
 *
 */
public class InAppBrowserFragment extends Fragment {
    /**
     * Set in the constructor; these fields are package-private so that the injection adapter can
     * assign them.
     */
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject WebViewClientFactory _webViewClientFactory;
    @Inject WebViewUtils _webViewUtils;

    /**
     * Kept for the fragment's whole life; when it is non-null, the view, the WebView and the
     * progress bar have all been built.
     */
    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;
    private String _url = null;

    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A progress of 100 means the load has finished, so the button reloads; any lower
            // value stops the load that is still running. This matches the refresh or cancel icon
            // that updateProgress shows.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Updated right away so the buttons reflect the new position in the history before the
            // next progress report arrives.
            _webView.goBack();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the page the WebView is showing now, which may differ from the starting _url
            // after the user follows links.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Each progress tick also refreshes back and forward, because history changes as pages
            // load.
            updateProgress(progress);
            updateNavigationButtons();
        }
    };

    public InAppBrowserFragment() {
        // Injecting in the constructor means the fields are ready before onCreateView uses
        // _webViewUtils and _webViewClientFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy() {
        // Loading a blank page stops the current page's loading and scripts before the fragment is
        // torn down. _webView is set only in onCreateView, so it is skipped if the view was never
        // created.
        if (_webView != null) {
            _webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Reuse the already created view when it exists
        if(_containerView != null) {
            // Detach the container from its previous parent
            if(_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }
            // On reuse, only the action bar's custom view is built again and rewired; the WebView
            // keeps its page and history.
            updateActionBar(inflater);
            return _containerView;
        } else {
            // Inflated without a parent so the same view can later be detached and returned again.
            _containerView = (ViewGroup) inflater.inflate(R.layout.activity_inapp_browser, null);
            _webView = (WebView) _containerView.findViewById(R.id.webview);
            _progressBar = (ProgressBar) _containerView.findViewById(R.id.loading_progress);
            // Has to follow the _webView and _progressBar lookups, because it calls
            // updateNavigationButtons and updateProgress, which read them.
            updateActionBar(inflater);
            _webViewUtils.applyViewerConfig(_webView);
            // Wide viewport with overview mode fits the page to the screen width; pinch zoom is
            // allowed, but the on-screen zoom controls are hidden.
            _webView.getSettings().setLoadWithOverviewMode(true);
            _webView.getSettings().setUseWideViewPort(true);
            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            _webView.getSettings().setDisplayZoomControls(false);

            _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
            _webView.setWebChromeClient(_webChromeClient);

            // Needs the activity's intent to carry extras; with no extras bundle, this line throws
            // NullPointerException.
            _url = getActivity().getIntent().getExtras().getString("url");

            // Load the content of the URL into the WebView control.
            _webView.loadUrl(_url);

            return _containerView;
        }
    }

    private void updateActionBar(LayoutInflater inflater) {
        // Hide the home icon and the title; the custom view holds the
        // navigation buttons.
        ActionBar actionBar = getActivity().getActionBar();
        // setDisplayOptions(0, mask) clears only the bits in the mask and leaves the other options
        // as they are, so these two calls turn off home and title one at a time.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        // The custom view is used for the buttons.
        actionBar.setDisplayShowCustomEnabled(true);

        /*
         * Set up the custom view with the back, forward, cancel/refresh and
         * open-external buttons.
         */
        final View customView = inflater.inflate(R.layout.actionbar_custom_view_done, null);
        actionBar.setCustomView(customView);

        _backButton = (ImageButton) customView.findViewById(R.id.back);
        _backButton.setOnClickListener(_goBackClickListener);
        _forwardButton = (ImageButton) customView.findViewById(R.id.forward);
        _forwardButton.setOnClickListener(_goForwardClickListener);
        // Runs only after both button fields are assigned, because it writes to them.
        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) customView.findViewById(R.id.cancel_refresh);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        // Syncs the stop/refresh icon with the load state right away; on a reused view the page
        // may already be at 100.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) customView.findViewById(R.id.open_external);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    /**
     * Called from click listeners and progress reports, so it expects the buttons to have been
     * created by updateActionBar.
     */
    private void updateNavigationButtons() {
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(int progress) {
        // getResources() needs the fragment to be attached to an activity
        if(isAdded()) {
            // Example: at progress 30 with the bar hidden, the bar is shown and the button turns
            // into cancel; at 100, the bar is hidden and the button turns into refresh. The GONE
            // check means the show step runs once per load.
            if ((progress < 100) && (_progressBar.getVisibility() == ProgressBar.GONE)) {
                _progressBar.setVisibility(ProgressBar.VISIBLE);
                _cancelRefreshButton.setImageResource(R.drawable.navigation_cancel);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.action_stop));
            }

            _progressBar.setProgress(progress);
            if (progress == 100) {
                _progressBar.setVisibility(ProgressBar.GONE);
                _cancelRefreshButton.setImageResource(R.drawable.navigation_refresh);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.action_refresh));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_webView != null) {
            // Pauses the WebView together with the fragment; the null check covers a fragment
            // whose view was never created.
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }
}
