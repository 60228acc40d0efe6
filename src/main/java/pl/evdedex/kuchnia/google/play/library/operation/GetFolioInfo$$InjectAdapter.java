/*
 * Fills the injected fields of an already constructed GetFolioInfo from the Dagger object graph;
 * it never creates instances itself. First the graph calls attach, which looks up one binding per
 * dependency by its type-name key and one for the Operation superclass members. getDependencies
 * then reports those bindings so the graph can link them. Each injectMembers call reads the
 * current value from every binding into the matching field, then hands the object to the
 * superclass binding. The fields stay null until attach runs, so injectMembers is only usable
 * after linking.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.model.FolioFactory;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory;
import pl.evdedex.kuchnia.google.play.utils.RenditionUtils;

/**
 * A {@code Binder} of members and their dependencies.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  /**
   * Binding for the members of the Operation superclass, so inherited injected fields are filled
   * as well.
   */
  private Binding<Operation> supertype;

  public GetFolioInfo$$InjectAdapter() {
    // The "members/" key with a null provide key means this binding only injects members;
    // GetFolioInfo is built by its own two-argument constructor elsewhere.
    super(null, "members/pl.evdedex.kuchnia.google.play.library.operation.GetFolioInfo", false, GetFolioInfo.class);
  }

  /**
   * Used internally to link bindings/providers together
   */
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", GetFolioInfo.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.entitlement.EntitlementService", GetFolioInfo.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.RenditionUtils", GetFolioInfo.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.distribution.DistributionService", GetFolioInfo.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.model.FolioFactory", GetFolioInfo.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", GetFolioInfo.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", GetFolioInfo.class, false, true);
  }

  /**
   * Collects the dependencies of this type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because this
    // adapter only fills fields of an existing object.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Obtains the field values of {@code object} and injects them.
   */
  @Override
  public void injectMembers(GetFolioInfo object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Superclass members are injected after the subclass fields, in the same order attach
    // requested them.
    supertype.injectMembers(object);
  }

}
