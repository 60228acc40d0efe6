/*
 * Dagger binding that supplies the singleton FolioFactory. attach asks the linker for the
 * ObjectGraph binding, and getDependencies reports it as a members-injection dependency. get
 * builds the factory and then fills its applicationGraph field through injectMembers. attach must
 * run before get or injectMembers, because the applicationGraph binding stays null until then.
 */
package pl.evdedex.kuchnia.google.play.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the @Singleton annotation on
    // FolioFactory.
    super("pl.evdedex.kuchnia.google.play.model.FolioFactory", "members/pl.evdedex.kuchnia.google.play.model.FolioFactory", true, FolioFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  @Override
  public FolioFactory get() {
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }
}
