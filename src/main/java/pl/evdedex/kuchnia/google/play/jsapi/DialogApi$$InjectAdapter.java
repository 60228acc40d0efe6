package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;

/**
 * Builds DialogApi through its constructor, then lets the JsApiService binding inject any
 * inherited members.
 */
public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements MembersInjector<DialogApi>, Provider<DialogApi> {
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching @Singleton on DialogApi.
    super("pl.evdedex.kuchnia.google.play.jsapi.DialogApi", "members/pl.evdedex.kuchnia.google.play.jsapi.DialogApi", true, DialogApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler", DialogApi.class);
    // false means JsApiService need not declare @Inject members; its members binding is still
    // applied to every instance.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.jsapi.JsApiService", DialogApi.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersBindings2) {
    // Constructor dependencies go in the first set and superclass member injection in the second.
    injectMembersBindings.add(externalIntentHandler);
    injectMembersBindings2.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this binding's type by delegating to {@link DialogApi#DialogApi}.
   */
  @Override
  public DialogApi get() {
    // The constructor runs first, so fields injected through the supertype are not yet set while
    // it executes.
    DialogApi result = new DialogApi(externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * delegating to {@link #supertype} as necessary.
   */
  @Override
  public void injectMembers(DialogApi object) {
    supertype.injectMembers(object);
  }
}
