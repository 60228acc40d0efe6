/*
 * Connects SectionUpdate to Dagger. attach resolves the FolioFactory binding and
 * BaseSectionDownload's members binding through the linker, and get builds an instance with the
 * package-private no-argument constructor. injectMembers then sets _folioFactory and hands the
 * object to the supertype binding so that inherited fields are injected too. attach has to run
 * before get or injectMembers, because both bindings stay null until it does.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.model.FolioFactory;

public final class SectionUpdate$$InjectAdapter
  extends Binding<SectionUpdate>
  implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    // The first key lets this adapter provide new instances, the second lets it inject members
    // only, and false means each get call builds a new object.
    super("pl.evdedex.kuchnia.google.play.library.operation.SectionUpdate", "members/pl.evdedex.kuchnia.google.play.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.model.FolioFactory", SectionUpdate.class);
    supertype = (Binding<BaseSectionDownload>)linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are reported as members-injection dependencies so the linker links them before
    // injectMembers calls them.
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SectionUpdate get() {
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SectionUpdate object) {
    // The own field is filled first, then the supertype binding fills everything declared in
    // BaseSectionDownload.
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }
}
