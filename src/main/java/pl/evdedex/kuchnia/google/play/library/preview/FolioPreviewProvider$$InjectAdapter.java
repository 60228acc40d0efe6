/*
 * Supplies FolioPreviewProvider instances to the Dagger object graph. attach asks the linker for
 * the three constructor arguments, getDependencies reports them, and get builds the provider from
 * their current values. attach must run before get, because the binding fields stay null until the
 * linker fills them.
 */
package pl.evdedex.kuchnia.google.play.library.preview;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binder<}{@link FolioPreviewProvider}{@code >} implementation.
 *
 * Injected constructor pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider(pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProviderDependencyFactory,pl.evdedex.kuchnia.google.play.signal.SignalFactory,pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor).
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider>
    implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The keys are the type name and its members/ form, true marks the binding as a singleton to
    // match the @Singleton class, and the class is recorded as the owner.
    super("pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider", "members/pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified type name, with FolioPreviewProvider as
    // the requesting class.
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectFieldsBindings) {
    // All three go into the first set; the second set is left untouched because the provider has
    // no injected fields.
    injectMembersBindings.add(dependencyFactory);
    injectMembersBindings.add(signalFactory);
    injectMembersBindings.add(executor);
  }

  /**
   * Returns the fully-injected instance.
   */
  @Override
  public FolioPreviewProvider get() {
    // The argument order must match the @Inject constructor: dependency factory, signal factory,
    // executor.
    FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    return result;
  }

}
