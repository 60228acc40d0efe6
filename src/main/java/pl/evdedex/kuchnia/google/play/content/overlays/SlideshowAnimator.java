/*
 * Crossfades two states of a multi-state overlay: one view's alpha runs from 0 to 1 while the
 * other's runs from 1 to 0, both in one AnimatorSet of equal duration. The caller constructs it,
 * may set a completion handler, then calls start(). The set reports back through the listener
 * methods, where onAnimationEnd runs terminate(true), while cancel() runs terminate(false).
 * start() and terminate() both lock the caller-supplied synchronizer. Two flags let start() act
 * only before termination and make every terminate after a cancel a no-op.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

public class SlideshowAnimator implements Animator.AnimatorListener {

    @Inject
    AnimatorSetFactory _animatorSetFactory;

    private final AnimatorSet _animatorSet;
    /**
     * True only on API level ICE_CREAM_SANDWICH_MR1; then both views are put on software layers in
     * start() and set back to hardware on cancel.
     */
    private final boolean _needsSoftwareRendering;
    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;

    /**
     * Lock supplied by the creator, so start() and terminate() serialize with any other code that
     * locks the same object.
     */
    private final Object _synchronizer;

    private Signal.Handler<StateView> _handler;
    /**
     * Set only by cancel(); once true, every later terminate call is ignored, including an
     * onAnimationEnd raised while the set is being ended.
     */
    private boolean _isCanceled = false;
    /**
     * Set by either kind of termination; afterwards start() does nothing, so a cancel before start
     * keeps the animation from ever running.
     */
    private boolean _isTerminated = false;


    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int duration,
                             SignalFactory signalFactory, Object synchronizer) {
        // Injection has to come first, because it fills _animatorSetFactory, which is used below
        // to create the set.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // One null view is allowed and gives a plain fade in or fade out; only both null is
        // rejected.
        if (fadeInView == null && fadeOutView == null) {
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }
        _msoView = msoView;

        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;

        _synchronizer = synchronizer;

        _animatorSet = _animatorSetFactory.createAnimatorSet();
        Collection<Animator> animators = new ArrayList<Animator>();
        if (fadeInView != null) {
            ObjectAnimator alphaIn = ObjectAnimator.ofFloat(fadeInView, "alpha", 0f, 1f);
            alphaIn.setDuration(duration);
            animators.add(alphaIn);
        }
        if (fadeOutView != null) {
            ObjectAnimator alphaOut = ObjectAnimator.ofFloat(fadeOutView, "alpha", 1f, 0f);
            alphaOut.setDuration(duration);
            animators.add(alphaOut);
        }
        // The listener is attached before start(), so the end of the set reaches terminate(true).
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animators);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            _needsSoftwareRendering = true;
        } else {
            _needsSoftwareRendering = false;
        }
    }

    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    public void start() {
        synchronized (_synchronizer) {
            if (!_isTerminated) {
                if (_fadeInView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                    // Lifts the blocker keyed by the overlay view, so the incoming state may show
                    // while its alpha rises.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }
                if (_fadeOutView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                }

                _animatorSet.start();
            }
        }
    }

    /**
     * Called with false from cancel(): the animation is ended and the layer type is set back to hardware.
     * Called with true when the animation completes: the layer type is left as is and the
     * animation complete handler is run.
     *
     * @param notifyHandler If set to true, the animation complete handler is run.
     */
    private void terminate(boolean notifyHandler) {
        synchronized (_synchronizer) {
            if (!_isCanceled) {
                _isTerminated = true;

                if (!notifyHandler) {
                    // Marked canceled before end(): if ending the set reports onAnimationEnd on
                    // this thread, the re-entrant terminate(true) sees the flag and returns
                    // without running the handler.
                    _isCanceled = true;

                    if (_animatorSet.isRunning()) {
                        _animatorSet.end();
                    }

                    if (_fadeInView != null && _needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }

                    if (_fadeOutView != null && _needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                }
                if (_fadeOutView != null) {
                    // Both paths block the outgoing state's visibility under the overlay view's
                    // key, the counterpart of the blocker start() lifted from the incoming view.
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }

                if (notifyHandler) {
                    if (_handler != null) {
                        // The handler receives the fade-in view, which is null for a fade-out-only
                        // animation.
                        _handler.onDispatch(_fadeInView);
                    }
                }
            }
        }
    }

    public void cancel() {
        terminate(false);
    }

    public boolean isCanceled() {
        return _isCanceled;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        terminate(true);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
