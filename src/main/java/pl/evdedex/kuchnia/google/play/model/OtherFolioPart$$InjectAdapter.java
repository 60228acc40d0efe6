/*
 * Dagger binding for OtherFolioPart, which has no injected instance fields of its own. attach
 * requests FolioPart's members binding, and injectMembers hands each object to it so the
 * superclass's fields are filled. get builds a new part with the no-argument constructor and then
 * injects it.
 */
package pl.evdedex.kuchnia.google.play.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OtherFolioPart$$InjectAdapter extends Binding<OtherFolioPart> implements MembersInjector<OtherFolioPart>, Provider<OtherFolioPart> {
  private Binding<FolioPart> supertype;

  public OtherFolioPart$$InjectAdapter() {
    // The false flag leaves the binding unscoped, so each get call returns a fresh object.
    super("pl.evdedex.kuchnia.google.play.model.OtherFolioPart", "members/pl.evdedex.kuchnia.google.play.model.OtherFolioPart", false, OtherFolioPart.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<FolioPart>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.model.FolioPart", OtherFolioPart.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    injectMembers.add(supertype);
  }

  @Override
  public OtherFolioPart get() {
    OtherFolioPart result = new OtherFolioPart();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OtherFolioPart object) {
    supertype.injectMembers(object);
  }
}
