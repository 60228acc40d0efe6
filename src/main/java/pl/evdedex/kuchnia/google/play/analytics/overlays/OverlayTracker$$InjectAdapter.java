/*
 * Dagger binding that fills the two injected fields of OverlayTracker. attach must run first,
 * since it resolves the FolioViewUtils and TrackerService bindings from the linker by key;
 * injectMembers then copies each binding's value into the tracker.
 */
package pl.evdedex.kuchnia.google.play.analytics.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;

/**
 * Dagger Injection adapter for {@link OverlayTracker}
 *
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // A null provide key with only a members key means this binding injects fields of existing
    // trackers but never constructs them; false marks it not singleton.
    super(null, "members/pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.TrackerService", OverlayTracker.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  /**
   * Runs from the tracker constructor before computeScreenIndex, which needs _folioViewUtils
   * already set.
   */
  @Override public void injectMembers(OverlayTracker object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
