/*
 * Dagger members-injection binding that fills the injected fields of an existing LibraryUpdate
 * instance. The linker first calls attach, which looks up one binding per dependency by its key
 * and a members binding for the Operation supertype. getDependencies then reports those bindings
 * to the graph. injectMembers copies a value from each binding into the matching field and hands
 * the same object to the supertype binding. The binding fields stay null until attach has run, so
 * injectMembers must only be called after linking.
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
 * A {@code dagger.internal.Binding} for injecting members of a specific class.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate>
		implements MembersInjector<LibraryUpdate> {

	/**
	 * Each field holds the binding the linker returned for one dependency key and is read by
	 * getDependencies and injectMembers.
	 */
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
	private Binding<EntitlementService> _entitlementService;
	private Binding<RenditionUtils> _renditionUtils;
	private Binding<DistributionService> _distributionService;
	private Binding<FolioFactory> _folioFactory;
	private Binding<SettingsService> _settingsService;

	/**
	 * Members-only binding for the Operation supertype, so fields declared on Operation are
	 * injected into the same instance.
	 */
	private Binding<Operation> superBinding;

	public LibraryUpdate$$InjectAdapter() {
		// A null provide key means this binding cannot create LibraryUpdate instances and only
		// injects members into instances created elsewhere.
		super(null,
				"members/pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate",
				false, LibraryUpdate.class);
	}

	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker
				.requestBinding(
						"pl.evdedex.kuchnia.google.play.persistence.PersistenceManager",
						LibraryUpdate.class);
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker
				.requestBinding(
						"pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory",
						LibraryUpdate.class);
		_entitlementService = (Binding<EntitlementService>) linker
				.requestBinding(
						"pl.evdedex.kuchnia.google.play.entitlement.EntitlementService",
						LibraryUpdate.class);
		_renditionUtils = (Binding<RenditionUtils>) linker.requestBinding(
				"pl.evdedex.kuchnia.google.play.utils.RenditionUtils",
				LibraryUpdate.class);
		_distributionService = (Binding<DistributionService>) linker
				.requestBinding(
						"pl.evdedex.kuchnia.google.play.distribution.DistributionService",
						LibraryUpdate.class);
		_folioFactory = (Binding<FolioFactory>) linker.requestBinding(
				"pl.evdedex.kuchnia.google.play.model.FolioFactory",
				LibraryUpdate.class);
		_settingsService = (Binding<SettingsService>) linker
				.requestBinding(
						"pl.evdedex.kuchnia.google.play.configuration.SettingsService",
						LibraryUpdate.class);

		// The superclass members binding is requested with the extra flags so Operation is not
		// required to declare injectable members of its own.
		superBinding = (Binding<Operation>) linker.requestBinding(
				"members/pl.evdedex.kuchnia.google.play.library.operation.Operation",
				LibraryUpdate.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_purchasingServiceFactory);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_renditionUtils);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_folioFactory);
		injectMembersBindings.add(_settingsService);

		// The supertype binding is reported as well, so the graph also validates Operation's own
		// dependencies.
		injectMembersBindings.add(superBinding);
	}

	@Override
	public void injectMembers(LibraryUpdate object) {
		object._persistenceManager = _persistenceManager.get();
		object._purchasingServiceFactory = _purchasingServiceFactory.get();
		object._entitlementService = _entitlementService.get();
		object._renditionUtils = _renditionUtils.get();
		object._distributionService = _distributionService.get();
		object._folioFactory = _folioFactory.get();
		object._settingsService = _settingsService.get();
		// Fields declared on LibraryUpdate are set first, and then the supertype binding fills the
		// fields inherited from Operation on the same object.
		superBinding.injectMembers(object);
	}

}
