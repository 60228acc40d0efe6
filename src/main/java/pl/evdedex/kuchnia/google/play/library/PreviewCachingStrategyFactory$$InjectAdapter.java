package pl.evdedex.kuchnia.google.play.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;

/**
 * A binding for {@link pl.evdedex.kuchnia.google.play.library.PreviewCachingStrategyFactory}
 * that is also a MemberBinder for Dagger.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  /**
   * Passing true marks the binding as singleton, matching the class annotation, so Dagger hands
   * out one shared factory.
   */
  public PreviewCachingStrategyFactory$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.library.PreviewCachingStrategyFactory", "members/pl.evdedex.kuchnia.google.play.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  /**
   * Used internally by Dagger to link the bindings of the injected dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")  // Casts for binding fields 
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  /**
   * Used internally by Dagger to collect the dependencies of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The provider is field-injected rather than a constructor argument, so it belongs to the
    // members set, not the get set.
    injectMembersBindings.add(_folioPreviewProvider);
  }

  /**
   * Used internally by Dagger to get the instance based on the annotated constructor.
   */
  @Override
  public PreviewCachingStrategyFactory get() {
    // The constructor takes nothing; the provider field stays null until injectMembers runs on the
    // next line.
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally by Dagger to inject all fields and methods from the given object.
   */
  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
		// Requires attach to have run first, otherwise the binding field is still null.
		object._folioPreviewProvider = _folioPreviewProvider.get();
  }
}
