package pl.evdedex.kuchnia.google.play.content.overlays;

import android.animation.AnimatorSet;

import javax.inject.Inject;

/** A factory to create new {@link AnimatorSet}s. */
public class AnimatorSetFactory {

    @Inject
    public AnimatorSetFactory() {
        super();
    }

    /**
     * Always returns a new, unshared instance; callers own the set and may configure it freely.
     */
    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
