package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;

/**
 * Builds FolioDataApi through its package-private constructor, then applies JsApiService member
 * injection.
 */
public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi> implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<JsApiService> supertype;

  public FolioDataApi$$InjectAdapter() {
    // Registered as a singleton, matching @Singleton on FolioDataApi.
    super("pl.evdedex.kuchnia.google.play.jsapi.FolioDataApi", "members/pl.evdedex.kuchnia.google.play.jsapi.FolioDataApi", true, FolioDataApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", FolioDataApi.class);
    folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", FolioDataApi.class);
    // false means JsApiService need not have @Inject members of its own.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.jsapi.JsApiService", FolioDataApi.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersBindings2) {
    // Both constructor dependencies go in the first set; the superclass members binding goes in
    // the second.
    injectMembersBindings.add(folioViewModel);
    injectMembersBindings.add(folioViewUtils);
    injectMembersBindings2.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this binding's type by delegating to {@link FolioDataApi#FolioDataApi}.
   */
  @Override
  public FolioDataApi get() {
    // Constructor arguments are resolved first; inherited members are injected only after
    // construction.
    FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * delegating to {@link #supertype} as necessary.
   */
  @Override
  public void injectMembers(FolioDataApi object) {
    supertype.injectMembers(object);
  }
}
