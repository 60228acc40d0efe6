/*
 * Dagger binding that creates ExternalIntentHandler and sets its _trackerService field. attach has
 * to run before get or injectMembers, because it fetches the TrackerService binding they read;
 * getDependencies lists that binding under member injection only.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.analytics.TrackerService;

public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler", "members/pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>)linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.TrackerService", ExternalIntentHandler.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
  }

  @Override public ExternalIntentHandler get() {
    // The constructor also calls inject on the application graph for itself, before injectMembers
    // below assigns _trackerService.
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }
}
