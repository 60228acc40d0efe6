package pl.evdedex.kuchnia.google.play.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link SlideshowAnimator}.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {

    /**
     * Filled in by attach() and read by injectMembers(). attach() must run first.
     */
    private Binding<AnimatorSetFactory> _animatorSetFactory;


    public SlideshowAnimator$$InjectAdapter() {
        // The key is for members only, and the false flag marks it as not a singleton. No instance
        // is ever constructed through this binding.
        super(null, "members/pl.evdedex.kuchnia.google.play.content.overlays.SlideshowAnimator", false,
                SlideshowAnimator.class);
    }

    /**
     * Requests the binding of the injected AnimatorSetFactory.
     *
     * @param linker         Linker resolving the bindings.
     */
    @Override
    public void attach(Linker linker) {

        // The key is the fully qualified class name. If AnimatorSetFactory is renamed or moved,
        // this string no longer matches and linking fails.
        _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding(

                "pl.evdedex.kuchnia.google.play.content.overlays.AnimatorSetFactory", SlideshowAnimator.class
        );
    }


    /**
     * Adds the member dependencies of SlideshowAnimator to the provided collection.
     *
     * @param getBindings    Constructor dependencies (none).
     * @param injectMembers  Member dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembers) {
        injectMembers.add(_animatorSetFactory);
    }

    /**
     * Injects the AnimatorSetFactory into the given SlideshowAnimator.
     *
     * @param memberProcessor The instance to inject.
     */
    @Override
    public void injectMembers(SlideshowAnimator memberProcessor) {
        // Sets the package-private field directly, so the field must stay non-private.
        memberProcessor._animatorSetFactory = _animatorSetFactory.get();
    }
}
