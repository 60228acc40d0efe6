/*
 * Dagger binding that builds TrackerServiceUtils by constructor injection. attach must run first,
 * to resolve the AlertUtils and PreferencesService bindings from the linker. getDependencies
 * reports those bindings, and get calls each binding's get and passes the results to the
 * constructor.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.AlertUtils;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;

public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils> implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    // The provide key and the members key both name the class. The value true marks the binding as
    // a singleton, matching the @Singleton annotation.
    super("pl.evdedex.kuchnia.google.play.analytics.TrackerServiceUtils", "members/pl.evdedex.kuchnia.google.play.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    alertUtils = (Binding<AlertUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.AlertUtils", TrackerServiceUtils.class);
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.PreferencesService", TrackerServiceUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(alertUtils);
    getBindings.add(preferenceService);
  }

  @Override
  public TrackerServiceUtils get() {
    // Relies on attach having set both fields. Each call to this method constructs a new instance.
    return new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
  }

}
