/*
 * Dagger binding that injects CrossfadeView's fields. attach looks up the ThreadUtils binding
 * through the linker, getDependencies lists it as a member dependency, and injectMembers writes
 * its value into _threadUtils. attach must run first, or the binding field is still null.
 */
package pl.evdedex.kuchnia.google.play.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A binding for members of <code>CrossfadeView</code>.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView>
    implements MembersInjector<CrossfadeView>
{
    private Binding<ThreadUtils> _threadUtils;

    public CrossfadeView$$InjectAdapter()
    {
      // There is no provide key, so this binding only injects existing instances; false means it
      // is not a singleton.
      super(null, "members/pl.evdedex.kuchnia.google.play.content.CrossfadeView", false,
          CrossfadeView.class);
    }

    @Override
    public void attach(Linker linker)
    {
      _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
          "pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils",
          CrossfadeView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(CrossfadeView object)
    {
      object._threadUtils = _threadUtils.get();
    }

}
