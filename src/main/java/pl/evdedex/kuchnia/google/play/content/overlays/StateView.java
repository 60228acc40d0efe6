/*
 * Holds the child overlays of one multi-state overlay state and drives them as one unit. The
 * children are built once, on the first onInView, onNear, onFar or onOutside that reaches the
 * lifecycle delegate. Each lifecycle call is then forwarded to them. Until two
 * ContentReadyHandlers report readiness, each child keeps a visibility blocker keyed by the child
 * list, and this state's own ready state follows them. Children keep unscaled bounds in their
 * layout params, and onMeasure and onLayout multiply those by the current scaling factor.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.evdedex.kuchnia.google.play.analytics.overlays.ITrackableOverlay;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.content.ContentReadyHandler;
import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.content.IPlayableContent;
import pl.evdedex.kuchnia.google.play.content.IScalableContent;
import pl.evdedex.kuchnia.google.play.content.LoadPriority;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.MultiStateOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A single state of a MultiStateOverlay. It takes on IOverlayView aspects while acting as
 * a container for the child overlays of that state.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    /**
     * Event for onStateTransitionBegin: BECOME_ACTIVE focuses the children, BECOME_INACTIVE pauses
     * the playable ones, and NONE unfocuses them.
     */
    enum ActiveStateChange {
        BECOME_ACTIVE, BECOME_INACTIVE, NONE
    }

    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    private final OverlayTracker _parentTracker;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Children contained in this MSO state.
     */
    private final List<IContent> _children;

    /**
     * Kept so that children added later through addView get the same factors and viewport as those
     * already present.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    // Set via setScalingFactor() or setViewportWhenScaled().
    private Rect _childViewport = null;

    OverlayFactory _overlayFactory;
    FolioViewUtils _folioViewUtils;
    ThreadUtils _threadUtils;

    /**
     * Guards the one-time creation of children; it is set before any child is built, so a later
     * call never builds them twice.
     */
    private boolean _isLoaded = false;
    /**
     * Created only when at least one child exists; they stay null for an empty state.
     */
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;

    StateView(Context context, Article article, MultiStateOverlay.State overlay, final IOverlayDataStore dataStore,
              final Orientation orientation, OverlayFactory overlayFactory,
              FolioViewUtils folioViewUtils, ThreadUtils threadUtils, OverlayTracker parentTracker,
              SignalFactory signalFactory) {
        super(context);

        _article = article;

        _overlay = overlay;

        _orientation = orientation;

        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;

        _parentTracker = parentTracker;

        _children = new ArrayList<IContent>();

        // The subclass forwards every lifecycle call to the children; the first four also build
        // the children first, so the forwarded call has someone to reach.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {

            @Override
            protected void setContentVisibility(Object tag, int code) {
                // VISIBLE lifts, and INVISIBLE adds, the blocker keyed by this StateView on every
                // child; any other code, such as View.GONE, throws before the base class sees it.
                switch (code) {
                    case View.VISIBLE:
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                    break;
                    case View.INVISIBLE:
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                    break;
                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + code);
                }
                super.setContentVisibility(tag, code);
            }

            @Override
            public void onInView() {
                super.onInView();

                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                initializeChildOverlays(dataStore);
                for (IContent content : _children) {
                    content.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int prioritySortOffset, WindowLocation windowLocation) {
                super.onNear(prioritySortOffset, windowLocation);

                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s",
                        prioritySortOffset, _article.getId(), _overlay.id);
                initializeChildOverlays(dataStore);
                for (IContent content : _children) {
                    content.getLifecycleDelegate().onNear(prioritySortOffset, windowLocation);
                }
            }

            @Override
            public void onFar(int prioritySortOffset, WindowLocation windowLocation) {
                super.onFar(prioritySortOffset, windowLocation);

                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s",
                        prioritySortOffset, _article.getId(), _overlay.id);
                initializeChildOverlays(dataStore);
                for (IContent content : _children) {
                    content.getLifecycleDelegate().onFar(prioritySortOffset, windowLocation);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();

                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                initializeChildOverlays(dataStore);
                for (IContent content : _children) {
                    content.getLifecycleDelegate().onOutside();
                }

            }

            @Override
            public void onExitFar() {
                // No initialization here or in onFocus/onUnfocus: before the first load the child
                // list is empty and the loops do nothing.
                super.onExitFar();

                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s",
                        _article.getId(), _overlay.id);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s",
                        _article.getId(), _overlay.id);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s",
                        _article.getId(), _overlay.id);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onUnfocus();
                }

            }
        };
    }

    public String getName() {
        return _overlay.id;
    }

    /**
     * Synchronized on this view and run at most once. Children come from the portrait or landscape
     * list of the state; a null list or a null factory result adds nothing. Each child's bounds
     * become layout params holding unscaled size and margins, and onMeasure and onLayout scale
     * them later.
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore dataStore) {
        if (!_isLoaded) {
            _isLoaded = true;
            // Create child overlays.
            List<Overlay> children = _orientation == Orientation.PORTRAIT ?
                    _overlay.portraitChildren : _overlay.landscapeChildren;
            if (children != null) {
                for (Overlay child : children) {
                    IOverlayView overlayView = _overlayFactory.contentForOverlay(getContext(), _article, child,
                            dataStore, _orientation);
                    if (overlayView != null) {
                        _children.add(overlayView);
                        View overlayViewInstance = overlayView.getView();

                        final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(child, _orientation);

                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                bounds.width(), bounds.height());
                        params.leftMargin = bounds.left;
                        params.topMargin = bounds.top;

                        // ViewGroup.addView(View, LayoutParams) passes through the overridden
                        // addView below, so the new child picks up the current scaling factor and
                        // viewport.
                        addView(overlayViewInstance, params);

                        if (overlayViewInstance instanceof ITrackableOverlay) {
                            ((ITrackableOverlay)overlayViewInstance).getTracker()
                                    .setParent(_parentTracker);
                        }
                    }
                }
            }

            // A state with no children has nothing to wait for and is marked FULL at once.
            if (_children.isEmpty()) {
                // If its empty, we're instantly loaded -_^
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                // Otherwise, we have to expect someone to report updates in this swarm.
                for (IContent child : _children) {
                    // The list object itself serves as the blocker key, so the full-ready handler
                    // below can lift exactly this blocker without touching others.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // And here we handle the responses ;)
                _partialReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object readyCandidate) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }

                    @Override
                    public void onHideContent(Object notReadyCandidate) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

                // At FULL readiness the list-keyed blockers are lifted from every child; on hide
                // they are added back.
                _fullReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object readyCandidate) {
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                        }
                    }

                    @Override
                    public void onHideContent(Object notReadyCandidate) {
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(_children);
                        }
                    }
                }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }

    /**
     * The cast holds because every child came from the overlay factory as an IOverlayView; before
     * the first load the list is empty and nothing is registered.
     */
    void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        for (IContent child : _children) {
            IOverlayView overlay = (IOverlayView) child;
            bindingService.registerOverlay(overlay.getArticle(), overlay.getData(), overlay.getView());
        }
    }

    void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (IContent child : _children) {
            IOverlayView overlay = (IOverlayView) child;
            bindingService.unregisterOverlay(overlay.getArticle(), overlay.getData());
        }
    }

    void onStateTransitionBegin(ActiveStateChange event) {
        switch (event) {
            case BECOME_ACTIVE:
                // Call onFocus() on all sub overlays
                _lifecycleDelegate.onFocus();
            break;
            case BECOME_INACTIVE:

                // The children are paused but not unfocused here; unfocus is sent on NONE.
                for (IContent child : _children) {
                    if (child instanceof IPlayableContent) {
                        ((IPlayableContent) child).getPlayDelegate().pause();
                    }
                }

            break;
            case NONE:
                // Call onUnfocus() on all sub overlays
                _lifecycleDelegate.onUnfocus();
            break;
        }
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Applies the type to each child and returns true if any child reported true; with no children
     * it returns false. SlideshowAnimator switches between software and hardware layers through
     * this.
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean re = false;
        for (IContent child : _children) {
            IOverlayView view = (IOverlayView) child;
            re |= view.setLayerType(layerType);
        }
        return re;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sum of the children's estimates for the given state, so 0 before the children are built.
        int re = 0;
        for (IContent child : _children) {
            re += child.getMemoryEstimate(state);
        }
        return re;
    }

    // -------------------- Interaction with _childViewport & _scalingFactor --------------------

    @Override
    public void setScalingFactor(float anchorScalingFactor,
                                 float frameScalingFactor, Rect scaledFrame, boolean force) {
        // Skipped unless forced or the frame factor changed; a new anchor factor or frame alone,
        // with the same frame factor and no force, is ignored. Only direct children that implement
        // IScalableContent are updated, then layout is redone so onMeasure uses the new factor.
        if (force || frameScalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = scaledFrame;
            _scalingFactor = frameScalingFactor;

            // Set props and request layout.
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View v = getChildAt(i);

                if (v instanceof IScalableContent) {
                    IScalableContent cast = (IScalableContent) v;
                    cast.setScalingFactor(anchorScalingFactor, frameScalingFactor, scaledFrame, force);
                }
            }

            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect scaledFrame, boolean force) {
        // Unlike setScalingFactor, this always applies and always requests layout, whatever force
        // says.
        _childViewport = scaledFrame;

        // Set props and request layout.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);

            if (v instanceof IScalableContent) {
                IScalableContent cast = (IScalableContent) v;
                cast.setViewportWhenScaled(_childViewport, force);
            }
        }

        requestLayout();
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Passes force as true, so the child takes the current values even when its own factor
        // already matches.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }

        super.addView(child, index, params);
    }

    // -------------------- Layout --------------------

    /**
     * Children are measured exactly from their layout params scaled by the current scaling factor.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured EXACTLY at its unscaled size times the factor; for example a
        // width of 200 at factor 0.75 becomes round(150.0) = 150.
        int widthMode = MeasureSpec.EXACTLY;
        int heightMode = MeasureSpec.EXACTLY;

        int width = 0;
        int height = 0;

        for (IContent child : _children) {
            View view = child.getView();

            ViewGroup.LayoutParams params = view.getLayoutParams();
            width = Math.round(params.width * _scalingFactor);
            height = Math.round(params.height * _scalingFactor);

            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthMode);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, heightMode);
            view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        // The size is given by the bounds of the parent MSO.
        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        setMeasuredDimension(
                Math.round(bounds.width() * _scalingFactor),
                Math.round(bounds.height() * _scalingFactor));
    }

    /**
     * As in onMeasure, the positions come from the scaled layout params.
     * Views that are GONE are not laid out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (IContent child : _children) {
            View view = child.getView();

            // GONE children keep whatever position they had and are not laid out.
            if (view.getVisibility() == View.GONE)
                continue;

            ViewGroup.LayoutParams params = view.getLayoutParams();

            // Only RelativeLayout params carry the margins used for position; every child added in
            // initializeChildOverlays has them.
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams cast = (RelativeLayout.LayoutParams) params;

                // The parameters are reused as scratch values. For example, left 100, top 50, size
                // 200 by 80 at factor 0.5 places the child at (50, 25) to (150, 65).
                l = Math.round(cast.leftMargin * _scalingFactor);
                t = Math.round(cast.topMargin * _scalingFactor);
                r = Math.round((cast.leftMargin + cast.width) * _scalingFactor);
                b = Math.round((cast.topMargin + cast.height) * _scalingFactor);

                view.layout(l, t, r, b);
            }
        }
    }

    /**
     * Only this view's alpha is reset; the children's own state is left as it is.
     */
    void resetToInitialState() {
        // Restore full opacity, as MSO animations change the alpha of the state view.
        setAlpha(1.0f);
    }
}
