/*
 * Dagger binding that builds SdcardBrowserActivity instances and fills their injected fields.
 * attach must run first, resolving the tracker, the folio-open controller and the DpsActivity
 * members binding from the linker. injectMembers then assigns the first two to the activity's
 * fields and hands the rest to the superclass binding. get constructs a new activity and injects
 * it in one step.
 */
package pl.evdedex.kuchnia.google.play.placeholder;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.library.FolioOpenController;
import pl.evdedex.kuchnia.google.play.utils.DpsActivity;

/**
 * A Dagger injection adapter for this entity. Uses compile time generated code to perform optimized field injection.
 * 
 */
public final class SdcardBrowserActivity$$InjectAdapter
    extends Binding<SdcardBrowserActivity>
    implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity>
{
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // The first key provides the activity and the second injects members into an existing one;
    // false marks the binding as not a singleton.
    super("pl.evdedex.kuchnia.google.play.placeholder.SdcardBrowserActivity", "members/pl.evdedex.kuchnia.google.play.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }

  @Override
  public void attach(Linker linker) {
		  this._trackerService = (Binding<TrackerService>)linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.TrackerService", SdcardBrowserActivity.class);
		  this._folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("pl.evdedex.kuchnia.google.play.library.FolioOpenController", SdcardBrowserActivity.class);
    // Requests the members-injection key for DpsActivity, so the superclass's own fields are
    // filled rather than a new DpsActivity being provided.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/pl.evdedex.kuchnia.google.play.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	  injectMembersBindings.add(this._trackerService);
	  injectMembersBindings.add(this._folioOpenController);
    // All three are registered as members dependencies, so the graph links them before any
    // injection happens.
    injectMembersBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    SdcardBrowserActivity current = new SdcardBrowserActivity();

    injectMembers(current);
    return current;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity current) {
	  	  current._trackerService = _trackerService.get();
	  	  current._folioOpenController = _folioOpenController.get();
    // Superclass fields are injected after this class's own two fields.
    supertype.injectMembers(current);
  }

}
