package pl.evdedex.kuchnia.google.play;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.analytics.TrackerServiceUtils;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;

/**
 * A binding for members of classes. Use this class to inject the members of an
 * instance that was not constructed by Dagger.
 */
public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The key is the class name and the members key carries the "members/" prefix. The false flag
    // marks this as not a singleton binding.
    super("pl.evdedex.kuchnia.google.play.HtmlLibraryFragment", "members/pl.evdedex.kuchnia.google.play.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  /**
   * Used internally by Dagger to inject linked bindings and set up the object
   * graph.
   */
  @Override
  public void attach(Linker linker) {
    // The lookup strings must be the exact fully qualified names of the injected types, or linking
    // fails when the graph is validated.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  /**
   * Compute a complete list of bindings with no duplicates. We need the
   * non-framework tree of bindings, but each value in our tree is a map
   * from Class<?> to Binding<?>.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are recorded as members-injection dependencies, so graph validation checks that
    // each one can be provided.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  /**
   * This returns the object that was injected by Dagger. For
   * members injectors, this should be the same object passed to
   * {@link #injectMembers(HtmlLibraryFragment)}.
   */
  @Override
  public HtmlLibraryFragment get() {
    // The constructor already injects itself through the application graph, and injectMembers then
    // sets the same fields again.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    // Each call to get() resolves the value under that binding's own scoping, so a fresh instance
    // may be returned unless the binding is singleton.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }
}
