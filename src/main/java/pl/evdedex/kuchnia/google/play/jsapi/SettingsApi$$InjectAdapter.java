package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.analytics.TrackerService;

/**
 * A {@code Binder} of pl.evdedex.kuchnia.google.play.jsapi.SettingsApi.  Note that this
 * implements {@link Provider} because the {@code @Inject}
 * annotation was used on the constructor.
 */
public final class SettingsApi$$InjectAdapter
    extends Binding<SettingsApi>
    implements MembersInjector<SettingsApi>, Provider<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    // Has a provide key because SettingsApi has an @Inject constructor, so this adapter can create
    // instances as well as inject them.
    super("pl.evdedex.kuchnia.google.play.jsapi.SettingsApi", "members/pl.evdedex.kuchnia.google.play.jsapi.SettingsApi", false, SettingsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // TrackerService is a constructor argument, so it is a get dependency. Only the superclass
    // needs members injection.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsApi get() {
    // The instance is constructed first, then its inherited fields are injected.
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsApi object) {
    // SettingsApi declares no @Inject fields, so only the JsApiService members are filled.
    supertype.injectMembers(object);
  }

}
