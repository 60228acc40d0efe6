/*
 * Web view that shows an HTML asset. The constructor checks the asset, sets inherited web view
 * options from it, builds a lifecycle delegate from the injected factory and starts blocked from
 * visibility. navToNamedAnchor jumps to an anchor by running script on the main thread. An
 * optional analytics tracker, set and cleared by two methods, receives scroll offsets and, once,
 * the content and viewport heights from invalidate.
 */
package pl.evdedex.kuchnia.google.play.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioController;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegateFactory;
import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.CalledFromWrongThreadException;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;
import pl.evdedex.kuchnia.google.play.webview.DpsAbstractWebView;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent
{
    private final Asset _asset;
    private final LoadPriority.ContentType _contentType;

    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private AnalyticsFolioController _analyticsContentTracker;
    private boolean _shouldNotifyContentHeightChanges;

    public HtmlAssetView(final Context context,
                         final Asset htmlAsset,
                         final LoadPriority.ContentType contentType,
                         final String namedAnchorId,
                         final boolean readingApiEnabled,
                         final SignalFactory signalFactory,
                         final ActivityLifecycleService lifecycleService)
    {
        super(context, "HTMLArticle", lifecycleService);

        if (htmlAsset == null) throw new IllegalArgumentException("Asset is null");
        // Both the asset and its size must be present; if either is missing, construction fails
        // with IllegalArgumentException before any field here is assigned.
        if (htmlAsset.size == null) throw new IllegalArgumentException("Asset size is null");

        _asset = htmlAsset;
        _contentType = contentType;
        _namedAnchor.set(namedAnchorId);
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;

        // This constructor does no injection itself, so _contentLifecycleDelegateFactory must
        // already be set when this runs, or this line throws NullPointerException.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);
        // The delegate starts with one visibility blocker, keyed by this view, which stays until
        // that same object is removed as a blocker.
        _lifecycleDelegate.addVisibilityBlocker(this);
        setReadingApiEnabled(readingApiEnabled);
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, boolean force)
    {
        // no op
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(final String anchor)
    {
        // Throws CalledFromWrongThreadException off the main thread, because the WebView script
        // calls below must run on the UI thread.
        if (!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must be called on main/ui thread");

        // escape the anchor so it cannot break out of the JavaScript string literal
        final String escapedAnchor = anchor == null ? null : anchor.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        // For example, the anchor intro gives window.location.hash="intro"; as the command.
        final String javascriptCommand = "window.location.hash=\"" + escapedAnchor + "\";";
        // evaluateJavascript exists only from API 19. Older versions run the same command as a
        // javascript: URL, which is why the NewApi warning is suppressed above.
        if (Build.VERSION.SDK_INT < 19)
        {
            this.loadUrl("javascript:" + javascriptCommand);
        }
        else
        {
            this.evaluateJavascript(javascriptCommand, null);
        }
    }

    public void setAnalyticsContentTracker(final AnalyticsFolioController analyticsContentTracker,
                                           final boolean notifyContentHeightChanges)
    {
        _analyticsContentTracker = analyticsContentTracker;
        _shouldNotifyContentHeightChanges = notifyContentHeightChanges;
    }

    @Override
    public void invalidate()
    {
        super.invalidate();

        // Heights are reported at most once per setAnalyticsContentTracker call, because the flag
        // is cleared after the first report.
        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges)
        {
            final int contentHeight = getContentHeight();
            final int viewportHeight = getHeight();

            // Waits until both heights are positive. For example, while contentHeight is still 0
            // nothing is sent, and the next invalidate tries again.
            if (contentHeight > 0 && viewportHeight > 0)
            {
                _shouldNotifyContentHeightChanges = false;
                _analyticsContentTracker.htmlContentHeightUpdated(contentHeight, viewportHeight);
            }
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if (_analyticsContentTracker != null)
        {
            _analyticsContentTracker.markPageViewedForHtmlContent(t);
        }
    }

    public void detachAnalyticsContentTracker()
    {
        // After this, invalidate and onScrollChanged skip reporting until
        // setAnalyticsContentTracker is called again.
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }
}
