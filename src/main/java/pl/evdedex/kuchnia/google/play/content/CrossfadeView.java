package pl.evdedex.kuchnia.google.play.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.UiUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * This view facilitates crossfading from a background view to a foreground view. If the foreground view is
 * blocking visibility, then the background view will be revealed (and stay revealed) until the foreground view
 * is visible again.
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
    /**
     * Set when a crossfade is requested and cleared when it ends or is cancelled, so a queued
     * crossfade runnable that fires after a cancel does nothing.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
    private final Runnable _crossfadeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            crossfadeToForegroundView();
        }
    };

    @Inject
    ThreadUtils _threadUtils;
    /**
     * Also serves as the lock that makes the getHandler check and the attach-time flag read one
     * step, so a crossfade requested off the UI thread before attach is neither lost nor run
     * twice.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    private final int _crossfadeDuration;
    private float _viewportViewScale = 1.0f;
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    private final Signal.Handler<IContent> _foregroundReadyHandler;
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;

    protected final ContentLifecycleDelegate _lifecycleDelegate;

    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;

    public CrossfadeView(final Context context, final LoadPriority.ContentType contentType, final IContent backgroundView,
                         final IContent foregroundView, final IContent viewportView,
                         final SignalFactory signalFactory, final int crossfadeDuration)
    {
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // The foreground is the one child every lifecycle call and scaling call reaches without a
        // null check, so it is required; background and viewport may be null.
        if (foregroundView == null) throw new IllegalArgumentException("Foreground view was null");

        // setScalingFactor casts the viewport view to IScalableContent, so the check is made here
        // rather than failing later with a ClassCastException.
        if (viewportView != null && !(viewportView instanceof IScalableContent))
        {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        _crossfadeDuration = crossfadeDuration;

        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
        {
            @Override
            public void onInView()
            {
                // Children get each lifecycle event before this delegate's own handling, so their
                // state is current when this view's ready state is derived from them.
                if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onInView();
                _foregroundView.getLifecycleDelegate().onInView();
                if (_viewportView != null) _viewportView.getLifecycleDelegate().onInView();

                super.onInView();
            }

            @Override
            public void onNear(final int scrollVelocity, final WindowLocation position)
            {
                if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onNear(scrollVelocity, position);
                _foregroundView.getLifecycleDelegate().onNear(scrollVelocity, position);
                if (_viewportView != null) _viewportView.getLifecycleDelegate().onNear(scrollVelocity, position);

                super.onNear(scrollVelocity, position);
            }

            @Override
            public void onFar(final int scrollVelocity, final WindowLocation position)
            {
                if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onFar(scrollVelocity, position);
                _foregroundView.getLifecycleDelegate().onFar(scrollVelocity, position);
                if (_viewportView != null) _viewportView.getLifecycleDelegate().onFar(scrollVelocity, position);

                // Recomputes this view's ready state from the children after they have released
                // data on going far.
                updateReadyState();
                super.onFar(scrollVelocity, position);
            }

            @Override
            public void onOutside()
            {
                if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onOutside();
                _foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null) _viewportView.getLifecycleDelegate().onOutside();

                setReadyState(ReadyState.NONE);
                super.onOutside();
            }

            @Override
            public void onExitFar()
            {
                if (_backgroundView != null) _backgroundView.getLifecycleDelegate().onExitFar();
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) _viewportView.getLifecycleDelegate().onExitFar();

                setReadyState(ReadyState.NONE);

                super.onExitFar();
            }

            // Blockers go only to the viewport and foreground; the result reports the foreground's
            // change, so the viewport's result is ignored.
            @Override
            public boolean addVisibilityBlocker(final Object blocker)
            {
                if (_viewportView != null) _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }

            @Override
            public boolean removeVisibilityBlocker(final Object blocker)
            {
                // A crossfade is posted only when removing the blocker actually made the
                // foreground visible; a removal that changes nothing leaves the background showing
                // without a new fade.
                boolean visiblityChanged = false;
                if (_viewportView != null) _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker))
                {
                    //This is the primary location where we know the foreground view will be visible. We try to
                    //crossfade to the foreground view at this point so the background is not revealed for longer
                    //than necessary. If we happen to be detached from the window the crossfade will occur when we
                    //get attached.
                    visiblityChanged = true;
                }

                if (visiblityChanged)
                {
                    postCrossfadeToForegroundView();
                }
                
                return visiblityChanged;
            }
        };

        //During configuration changes, the foreground view may not be visible, even though it was previously. If this is
        //the case, then we need to block visibility on this CrossfadeView immediately (to show the background image) and
        //the foreground view lifecycle delegate will notify when the foreground image needs to be updated and remove the
        //CrossfadeView block.
        _foregroundReadyHandler = new Signal.Handler<IContent>()
        {
            @Override
            public void onDispatch(IContent content)
            {
                // A foreground that turns fully ready unblocks this view, which starts the
                // crossfade; any lesser state cancels a pending crossfade and blocks again so the
                // background stays revealed.
                if (content.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL)
                {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                else
                {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                }

                updateReadyState();
            }
        };
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        //Only add the background as a child if the developer implementing CrossfadeView actually provides a background view
        if (_backgroundView != null)
        {
            addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);

            _backgroundReadyHandler = new Signal.Handler<IContent>()
            {
                @Override
                public void onDispatch(IContent content)
                {
                    updateReadyState();
                }
            };
            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>()
            {
                @Override
                public void onDispatch(Integer newVisibility)
                {
                    //We only want to crossfade to the background view if we've been laid out, but the foreground is not visible yet
                    //To know if we've been laid out we listen to the foreground changing visibility. If the forground visibility changes
                    //to visible (which means we've been shown) we add a visibility blocker to the background view so that it doesn't
                    //receive any lifecycle events. The foreground will start fetching data, and once the fetch is complete we will
                    //crossfade to the foreground view
                    switch (newVisibility)
                    {
                        case View.VISIBLE:
                            // Once a crossfade is under way the background is not blocked here;
                            // the animation end handler blocks it instead, after the fade.
                            if (!_crossfadeToForegroundInitiated.get())
                            {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                        case View.INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                    }
                }
            };
            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
        }
        else
        {
            //We set this to null because we still need the member variable to be assigned a final value for this
            //handler method to compile
            _foregroundChangingVisibilityHandler = null;
        }

        // Added after the background so it draws on top of it; the viewport, added last, draws
        // above both.
        addView(_foregroundView.getView(), LayoutParams.MATCH_PARENT);
        if (_viewportView != null) addView(_viewportView.getView(), LayoutParams.MATCH_PARENT);
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter()
    {
        //Only update background immediately when foreground view is not ready to display.
        if (_backgroundView instanceof OnImmediateScreenChangeListener &&
            _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)
        {
            ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit() {}

    /**
     * Foreground readiness wins; with foreground at NONE, any readiness of the background still
     * counts as PARTIAL because it can be shown meanwhile.
     */
    private void updateReadyState()
    {
        switch (_foregroundView.getLifecycleDelegate().getReadyState())
        {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE)
                {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                }
                else
                {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
        }
    }

    /**
     * Called from any thread. On the UI thread it runs at once; elsewhere it posts, or defers to
     * onAttachedToWindow while there is no handler.
     */
    private void postCrossfadeToForegroundView()
    {
        _crossfadeToForegroundInitiated.set(true);

        if (_threadUtils.isMainThread())
        {
            crossfadeToForegroundView();
        }
        else
        {
            synchronized (_needsCrossfadeOnAttach)
            {
                if (getHandler() == null)
                {
                    //If we don't have a handler, then we want to set a flag so that when a handler becomes available onAttachedToWindow
                    //will be called, and we can crossfade through there
                    _needsCrossfadeOnAttach.set(true);
                }
                else
                {
                    //If the crossfade was blocked to this point, we know that the handler wasn't ready. Because the handler
                    //is ready now, it's safe to just run the crossfade without another check for needing to crossfade during
                    //onAttachedToWindow (because any calls to onAttachedToWindow after this getHandler call would know the handler
                    //was ready and it's safe to run the crossfade)
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
                }
            }
        }
    }

    private void crossfadeToForegroundView()
    {
        if (!_threadUtils.isMainThread()) throw new RuntimeException("Crossfading must be performed on the ui thread");

        //Only perform the crossfade if it was initiated (it may have been cancelled)
        if (_crossfadeToForegroundInitiated.get())
        {
            // A zero or negative duration skips the animation and just clears the flag, so the
            // foreground appears without a fade.
            if (_crossfadeDuration > 0)
            {
                AlphaAnimation fadeToForeground = new AlphaAnimation(0, 1);
                fadeToForeground.setDuration(_crossfadeDuration);
                // Keeps the foreground at full opacity after the fade instead of snapping back to
                // its pre-animation alpha.
                fadeToForeground.setFillAfter(true);
                fadeToForeground.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // After the fade the background is blocked so it gets no further lifecycle
                        // events while hidden behind the foreground.
                        if (_backgroundView != null) _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                        _crossfadeToForegroundInitiated.set(false);
                    }
                });

                // Starting at the current animation time makes the fade begin on the next frame
                // rather than waiting for a later start call.
                fadeToForeground.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                _foregroundView.getView().setAnimation(fadeToForeground);
            }
            else
            {
                _crossfadeToForegroundInitiated.set(false);
            }
        }
    }

    /**
     * Mirror of postCrossfadeToForegroundView: before attach, clearing the flag is enough because
     * no crossfade has been queued yet.
     */
    private void postCancelCrossfadeToForegroundView()
    {
        if (_threadUtils.isMainThread())
        {
            cancelCrossfadeToForegroundView();
        }
        else
        {
            synchronized (_needsCrossfadeOnAttach)
            {
                if (getHandler() == null)
                {
                    _needsCrossfadeOnAttach.set(false);
                }
                else
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    private void cancelCrossfadeToForegroundView()
    {
        if (!_threadUtils.isMainThread()) throw new RuntimeException("Crossfading must be performed on the ui thread");
        // getAndSet makes cancelling idempotent: a second cancel, or one with no crossfade
        // pending, leaves the foreground animation alone.
        if (_crossfadeToForegroundInitiated.getAndSet(false))
        {
            _foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Same lock as the posting side, so a crossfade requested between the handler check and
        // this point is not dropped.
        synchronized (_needsCrossfadeOnAttach)
        {
            if (_needsCrossfadeOnAttach.getAndSet(false))
            {
                //A negative duration implies no crossfade, so don't bother with the crossfade call.
                if (_crossfadeDuration >= 0)
                {
                    postCrossfadeToForegroundView();
                }
            }
        }
    }

    @Override
    public void setScalingFactor(final float contentWidth, final float scaleFactor, final Rect viewport, final boolean force)
    {
        // The lock covers the check-and-set of _viewportViewScale and the shared rects, so
        // concurrent calls cannot interleave the children's scaling.
        synchronized (this) //ensure background and foreground scale at the same time
        {
            // Non-positive factors are ignored; an unchanged factor is skipped unless force is
            // set.
            if ((force || scaleFactor != _viewportViewScale) && scaleFactor > 0)
            {
                _viewportViewScale = scaleFactor;

                // Background and foreground get a null viewport and fill this view; only the
                // viewport child is given a rect, converted from the parent viewport into this
                // view's position.
                if (_backgroundView != null)
                    ((IScalableContent) _backgroundView).setScalingFactor(contentWidth, scaleFactor, null, force);

                ((IScalableContent) _foregroundView).setScalingFactor(contentWidth, scaleFactor, null, force);

                if (_viewportView != null)
                {
                    _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                    UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewport, _viewportRect);
                    ((IScalableContent) _viewportView).setScalingFactor(contentWidth, scaleFactor, _viewportRect, force);
                }

                requestLayout();
            }
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean force)
    {
        synchronized (this)
        {
            if (_viewportView != null)
            {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewport, _viewportRect);
                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, force);
            }
        }
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType)
    {
        // Layer type requests are refused; false reports that nothing was applied.
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState mostGranularLifecycleState)
    {
        // Sum of the children present; this view holds no data of its own.
        int estimate = _foregroundView.getMemoryEstimate(mostGranularLifecycleState);
        if (_backgroundView != null) estimate += _backgroundView.getMemoryEstimate(mostGranularLifecycleState);
        if (_viewportView != null) estimate += _viewportView.getMemoryEstimate(mostGranularLifecycleState);

        return estimate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(parentWidth, parentHeight);

        for (int childIndex = 0; childIndex < this.getChildCount(); childIndex++)
        {
            final View child = getChildAt(childIndex);
            // AT_MOST lets children be smaller than this view, but onLayout still stretches every
            // visible child to the full size so the layers overlap exactly.
            child.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST),
                          MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = getWidth();
        int height = getHeight();

        for (int i = 0; i < getChildCount(); ++i)
        {
            View child = getChildAt(i);
            // GONE children keep their old bounds; INVISIBLE ones are still laid out so they are
            // positioned when shown.
            if (child.getVisibility() == GONE) continue;

            child.layout(0, 0, width, height);
        }
    }
}
