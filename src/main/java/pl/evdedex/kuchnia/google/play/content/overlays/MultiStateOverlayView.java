/*
 * Hosts every state of a multi-state or slideshow overlay as a full-size child, keeps one visible
 * and crossfades to another on request. Requests come from three paths: swipe flings through the
 * gesture listener, bound actions through executeAction and handleMatch, and a timed slideshow
 * whose steps run on a scheduler thread. All of them end in changeState, which makes the switch on
 * the UI thread under _animationLock and then publishes the new state name as the "state"
 * property. Lifecycle, binding, scaling, layer and memory calls go on to each StateView. Positions
 * in _states follow the iteration order of the overlay's states map.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pl.evdedex.kuchnia.google.play.analytics.overlays.ITrackableOverlay;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayStartTracker;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.content.IScalableContent;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.IBindableOverlayView;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.IOverlayActionTarget;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.foliomodel.ChangeStateOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.MatchOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.MultiStateOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.NextStateOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.PauseOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.PlaySlideshowOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.ResetOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.SetPropertyOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.StopOverlayAction;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A slideshow or multi-state overlay: one StateView per state, of which one shows at a time. The
 * reader swipes between states where the overlay allows it; bound actions change, step, play,
 * pause, stop and reset the states. Changing state crossfades the two states and reports the
 * overlay's "state" property to bound buttons.
 */
public class MultiStateOverlayView extends FrameLayout
        implements IBindableOverlayView, IOverlayActionTarget, HasOnGestureListener, IScalableContent, ITrackableOverlay {

    /**
     * Builds the timed steps of a playing slideshow.
     */
    public static class PlaySlideshowTaskFactory {
        /**
         * One background thread per factory, so steps run off the UI thread; this is why
         * changeState posts its work to the UI thread.
         */
        private final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();

        public PlaySlideshowTaskFactory() {
        }

        ScheduledFuture<?> scheduleStep(Runnable step, int delayInMs) {
            // The returned future lets stopSlideshow cancel a step that has not yet run.
            return _scheduler.schedule(step, delayInMs, TimeUnit.MILLISECONDS);
        }
    }

    private static final String STATE_PROPERTY = "state";

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final PlaySlideshowTaskFactory _taskFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayBindingActionService _bindingService;
    /**
     * Filled in the iteration order of overlay.states, the same order indexOfState counts in, so
     * its indexes address this list.
     */
    private final List<StateView> _states = new ArrayList<StateView>();
    private final OverlayTracker _tracker;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    /**
     * Held while one transition replaces another, and passed to each SlideshowAnimator.
     */
    private final Object _animationLock = new Object();
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Index of the state that shows or is fading in; it is set before its animation starts.
     */
    private int _currentIndex;
    private SlideshowAnimator _animator;
    /**
     * Non-null while a slideshow step is pending. Play actions with toggle check it to tell
     * whether a slideshow is running.
     */
    private ScheduledFuture<?> _slideshowStep;
    /**
     * Delegate of the play action that started the slideshow. It is finished when the slideshow
     * reaches its end, or cancelled when the slideshow is stopped.
     */
    private ExecutionDelegate _slideshowDelegate;

    public MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Context context,
                                 Orientation orientation, OverlayFactory factory, ActivityLifecycleService activityLifecycleService,
                                 PlaySlideshowTaskFactory taskFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
                                 OverlayBindingActionService bindingService) {
        super(context);
        _article = article;
        _overlay = overlay;
        _taskFactory = taskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _bindingService = bindingService;
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);

        for (MultiStateOverlay.State state : overlay.states.values()) {
            StateView stateView = factory.createStateView(context, article, state, dataStore, orientation, _tracker);
            _states.add(stateView);
            addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // A missing default state or an unknown id gives -1, which max turns into the first state.
        _currentIndex = Math.max(0, indexOfState(overlay.defaultState == null ? null : overlay.defaultState.id));
        for (int i = 0; i < _states.size(); i++) {
            // Every other state starts transparent and blocked from becoming visible in the
            // lifecycle. With hiddenUntilTriggered the default state is hidden as well.
            if (i != _currentIndex || overlay.hiddenUntilTriggered) {
                _states.get(i).setAlpha(0f);
                _states.get(i).getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }

        // Each lifecycle callback runs for the overlay and then for every state, so hidden states
        // still load and unload with the page.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onInView();
                }
                _tracker.trackView();
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onNear(distance, location);
                }
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                super.onFar(distance, location);
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onFar(distance, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                // The slideshow is stopped before the overlay exits, which also cancels the
                // delegate of the action that started it.
                stopSlideshow();
                super.onExitFar();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                if (!_states.isEmpty()) {
                    // Only the current state is told it became active.
                    _states.get(_currentIndex).onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus() {
                // Losing focus stops the slideshow and sends ActiveStateChange.NONE to every
                // state, the current one included.
                stopSlideshow();
                super.onUnfocus();
                for (StateView state : _states) {
                    state.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            /** A drag along the swipe direction is the slideshow's, so the page under it stays put. */
            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
                if (!isAlongSwipe(delta.x, delta.y)) {
                    return null;
                }
                OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
                descriptor.delta = new OnGestureListener.Vector2D(delta);
                // The whole delta is claimed on both axes, so no part of a drag along the swipe
                // direction reaches the page.
                descriptor.consumed = new OnGestureListener.Vector2D(delta);
                return descriptor;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only flings change state; scrolls are claimed but move nothing.
                return onSwipe(velocityX, velocityY);
            }
        };
    }

    private int indexOfState(String id) {
        int i = 0;
        for (MultiStateOverlay.State state : _overlay.states.values()) {
            // A null id never equals a state id, so it yields -1.
            if (state.id.equals(id)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * A swipe along the overlay's swipe direction steps to the next or previous state.
     */
    private boolean onSwipe(float velocityX, float velocityY) {
        // The dominant axis decides which velocity counts.
        boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
        float velocity = horizontal ? velocityX : velocityY;
        if (!isAlongSwipe(velocityX, velocityY)) {
            return false;
        }
        boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        // A negative velocity (a fling left or up) means forward, and the reverse behaviors flip
        // it. Example: HORIZONTAL with velocityX -900 goes forward; HORIZONTAL_REVERSE with the
        // same fling goes back.
        boolean forward = (velocity < 0) != reverse;
        // Without a circular view, the first and last states are hard ends. The result reports
        // whether the fling changed state.
        return step(forward, !_overlay.circularViewEnabled, null);
    }

    /**
     * Whether a movement by (x, y) goes along the overlay's swipe direction.
     */
    private boolean isAlongSwipe(float x, float y) {
        // Equal x and y count as vertical, because the test is strictly greater.
        boolean horizontal = Math.abs(x) > Math.abs(y);
        switch (_overlay.swipeBehavior) {
            case HORIZONTAL:
            case HORIZONTAL_REVERSE:
                return horizontal;
            case VERTICAL:
            case VERTICAL_REVERSE:
                return !horizontal;
            default:
                // NONE, and any other behavior, accept no movement.
                return false;
        }
    }

    /**
     * Moves one state on or back; at the ends it wraps unless stopAtEnd.
     * @return whether the state changed
     */
    private boolean step(boolean forward, boolean stopAtEnd, ExecutionDelegate delegate) {
        int count = _states.size();
        // With fewer than two states there is nowhere to move.
        if (count < 2) {
            return false;
        }
        int next = _currentIndex + (forward ? 1 : -1);
        if (next < 0 || next >= count) {
            if (stopAtEnd) {
                return false;
            }
            // Wraps around: with 4 states, -1 becomes 3 and 4 becomes 0.
            next = (next + count) % count;
        }
        changeState(next, _overlay.stateTransitionDuration, delegate);
        return true;
    }

    private void changeState(final int index, final int duration, final ExecutionDelegate delegate) {
        // An unknown state name arrives here as -1. The action's delegate is cancelled rather than
        // left open.
        if (index < 0 || index >= _states.size()) {
            if (delegate != null) {
                delegate.cancel();
            }
            return;
        }
        // Swipes, bindings and scheduler steps all call this; the switch itself always runs on the
        // UI thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (_animationLock) {
                    // A transition still running is cut short, so only one animator works on the
                    // views.
                    if (_animator != null && !_animator.isCanceled()) {
                        _animator.cancel();
                    }
                    final StateView fadeIn = _states.get(index);
                    // Changing to the state that is already current fades it in again, with
                    // nothing fading out.
                    final StateView fadeOut = index == _currentIndex ? null : _states.get(_currentIndex);
                    if (fadeOut != null) {
                        fadeOut.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
                    }
                    fadeIn.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                    // The index is updated before the animation starts, so a following step or
                    // property read already sees the new state.
                    _currentIndex = index;
                    _animator = new SlideshowAnimator(MultiStateOverlayView.this, fadeIn, fadeOut, duration, _signalFactory, _animationLock);
                    // The action's delegate finishes only when the crossfade completes, so chained
                    // actions wait for it.
                    _animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                        @Override
                        public void onDispatch(StateView stateView) {
                            if (delegate != null) {
                                delegate.done();
                            }
                        }
                    });
                    _animator.start();
                }
                // Runs after the lock is released, so bound views receive the new name on every
                // change, including a change to the same state.
                dispatchStateProperty();
            }
        });
    }

    private void dispatchStateProperty() {
        _propertyChangeSignal.dispatch(stateProperty());
    }

    /**
     * Builds the "state" property from the current state's name; it needs at least one state.
     */
    private IBindableOverlayView.PropertyChange stateProperty() {
        IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
        change.name = STATE_PROPERTY;
        change.value = _states.get(_currentIndex).getName();
        return change;
    }

    /**
     * The state changes as bindings see them: a binding that attaches also learns the state that
     * shows now.
     */
    private final Signal<IBindableOverlayView.PropertyChange> _boundPropertyChangeSignal = new Signal<IBindableOverlayView.PropertyChange>() {
        @Override
        public void add(Signal.Handler<IBindableOverlayView.PropertyChange> handler) {
            _propertyChangeSignal.add(handler);
            // Replays the current state to a new handler at once. This is skipped with no states,
            // since stateProperty would index an empty list.
            if (!_states.isEmpty()) {
                handler.onDispatch(stateProperty());
            }
        }

        @Override
        public void addOnce(Signal.Handler<IBindableOverlayView.PropertyChange> handler) {
            // Unlike add, one-shot handlers get no replay and see only the next change.
            _propertyChangeSignal.addOnce(handler);
        }

        @Override
        public void remove(Signal.Handler<IBindableOverlayView.PropertyChange> handler) {
            _propertyChangeSignal.remove(handler);
        }

        @Override
        public void removeAll() {
            _propertyChangeSignal.removeAll();
        }
    };

    /**
     * Every branch either finishes or cancels the delegate itself, or hands it to changeState or
     * the slideshow, which finish it later.
     */
    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event) {
        if (action instanceof ChangeStateOverlayAction) {
            changeState(indexOfState(((ChangeStateOverlayAction) action).state), _overlay.stateTransitionDuration, delegate);
        } else if (action instanceof NextStateOverlayAction) {
            NextStateOverlayAction next = (NextStateOverlayAction) action;
            // A step that stays put, at an end or with fewer than two states, still finishes the
            // action as done.
            if (!step(next.isForwardDirection, next.stopAtEnd, delegate)) {
                delegate.done();
            }
        } else if (action instanceof PlaySlideshowOverlayAction) {
            PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
            // With toggle, a running slideshow is stopped instead of restarted. Without toggle, a
            // new play always restarts it.
            if (play.toggle && _slideshowStep != null) {
                stopSlideshow();
                delegate.done();
            } else {
                // Stopping first cancels the delegate of any earlier play action before the new
                // delegate is stored.
                stopSlideshow();
                _slideshowDelegate = delegate;
                scheduleSlideshowStep(play);
                _tracker.trackStart(false);
            }
        } else if (action instanceof PauseOverlayAction || action instanceof StopOverlayAction) {
            stopSlideshow();
            delegate.done();
        } else if (action instanceof ResetOverlayAction) {
            // Reset stops playback, resets each state, then switches to the default state with
            // duration 0.
            stopSlideshow();
            for (StateView state : _states) {
                state.resetToInitialState();
            }
            changeState(Math.max(0, indexOfState(_overlay.defaultState == null ? null : _overlay.defaultState.id)), 0, delegate);
        } else if (action instanceof SetPropertyOverlayAction && STATE_PROPERTY.equals(((SetPropertyOverlayAction) action).propertyName)) {
            changeState(indexOfState(((SetPropertyOverlayAction) action).propertyValue), _overlay.stateTransitionDuration, delegate);
        } else {
            // Actions this overlay does not handle finish at once, so the chains they belong to go
            // on.
            delegate.done();
        }
    }

    /**
     * Each step schedules the next, so the slideshow is a chain of one-shot tasks, each delayInMs
     * after the previous one.
     */
    private void scheduleSlideshowStep(final PlaySlideshowOverlayAction play) {
        _slideshowStep = _taskFactory.scheduleStep(new Runnable() {
            @Override
            public void run() {
                // The action's own transition duration wins over the overlay's when it is
                // positive.
                int duration = play.stateTransitionDurationInMs > 0 ? play.stateTransitionDurationInMs : _overlay.stateTransitionDuration;
                boolean forward = !play.reverseDirection;
                int count = _states.size();
                int next = _currentIndex + (forward ? 1 : -1);
                // With stopAtEnd the slideshow ends instead of wrapping. The stored fields are
                // cleared before done is called.
                if (count < 2 || ((next < 0 || next >= count) && play.stopAtEnd)) {
                    ExecutionDelegate delegate = _slideshowDelegate;
                    _slideshowStep = null;
                    _slideshowDelegate = null;
                    if (delegate != null) {
                        delegate.done();
                    }
                    return;
                }
                // Example with 3 states, current index 2, moving forward: next = 3 becomes (3 + 3)
                // % 3 = 0. No delegate is passed, so single steps finish nothing; only the end of
                // the chain completes the play action.
                changeState((next + count) % count, duration, null);
                scheduleSlideshowStep(play);
            }
        }, play.delayInMs);
    }

    private void stopSlideshow() {
        if (_slideshowStep != null) {
            // cancel(false) does not interrupt a step that is already running.
            _slideshowStep.cancel(false);
            _slideshowStep = null;
            // trackStop is reported only when a step was pending.
            _tracker.trackStop();
        }
        if (_slideshowDelegate != null) {
            ExecutionDelegate delegate = _slideshowDelegate;
            _slideshowDelegate = null;
            // When the slideshow is stopped from outside, the play action's delegate is cancelled,
            // not finished.
            delegate.cancel();
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean matched) {
        // A null value for the chosen outcome leaves the state unchanged.
        String value = matched ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch;
        if (STATE_PROPERTY.equals(binding.attributeToSet) && value != null) {
            changeState(indexOfState(value), _overlay.stateTransitionDuration, null);
        }
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        for (StateView state : _states) {
            state.registerChildrenForBinding(bindingService);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (StateView state : _states) {
            state.unregisterChildrenForBinding(bindingService);
        }
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _boundPropertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        // With no swipe behavior the overlay offers no listener, so drags go to the page.
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE ? null : _gestureListener;
    }

    @Override
    /**
     * The page around the slideshow is already scaled to the screen, so its states lay their
     * slides out at the slideshow's own size.
     */
    public void setScalingFactor(float anchorScale, float scaleFactor, Rect viewport, boolean force) {
        for (StateView state : _states) {
            // anchorScale, viewport and force pass through unchanged; only scaleFactor is replaced
            // with 1.
            state.setScalingFactor(anchorScale, 1f, viewport, force);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean force) {
        for (StateView state : _states) {
            state.setViewportWhenScaled(viewport, force);
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean result = false;
        for (StateView state : _states) {
            // True when at least one state accepted the layer type; false when there are no
            // states.
            result |= state.setLayerType(layerType);
        }
        return result;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        int estimate = 0;
        for (StateView stateView : _states) {
            // Sums all states, hidden ones included, since every state receives the same lifecycle
            // calls.
            estimate += stateView.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }
}
