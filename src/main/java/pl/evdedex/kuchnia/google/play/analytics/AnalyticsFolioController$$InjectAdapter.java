/*
 * Dagger binding that creates an AnalyticsFolioController and injects its FolioViewUtils and
 * TrackerService fields. attach resolves both bindings through the linker, and it must run before
 * get or injectMembers because both read them. getDependencies lists the two bindings as
 * member-injection dependencies. get builds the controller with its no-argument constructor and
 * then delegates to injectMembers.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;

/**
 * Dagger Adapter class for injecting an {@link AnalyticsFolioController instance}.
 */
public final class AnalyticsFolioController$$InjectAdapter
  extends Binding<AnalyticsFolioController> implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController>
{
  /**
   * Both bindings are null until attach assigns them.
   */
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;



  /**
   * Default constructor.
   * Passes the parameters to the {@link Binding} parent constructor.
   */
  public AnalyticsFolioController$$InjectAdapter()
  {
    // Provider key, members-injection key, true for a singleton binding, and the class that
    // requires the binding.
    super("pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioController", "members/pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }


  /* (non-Javadoc)
   * @see dagger.internal.Binding#attach(dagger.internal.Linker)
   */
  @Override
  public void attach(Linker linker)
  {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.TrackerService", AnalyticsFolioController.class);
  }


  /* (non-Javadoc)
   * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings)
  {
    // Only injectBindings is filled, since the controller takes nothing through its constructor.
    injectBindings.add(_folioViewUtils);
    injectBindings.add(_trackerService);
  }


  /* (non-Javadoc)
   * @see javax.inject.Provider#get()
   */
  @Override
  public AnalyticsFolioController get()
  {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }


  /* (non-Javadoc)
   * @see dagger.MembersInjector#injectMembers(java.lang.Object)
   */
  @Override
  public void injectMembers(AnalyticsFolioController object)
  {
    // Both target fields have no access modifier, which is why the adapter must live in the same
    // package.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
