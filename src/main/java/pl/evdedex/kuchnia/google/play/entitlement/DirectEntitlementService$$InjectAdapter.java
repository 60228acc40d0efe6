/*
 * Creates DirectEntitlementService through its constructor for Dagger. attach looks up five
 * bindings by their provide keys, and getDependencies lists them as constructor dependencies. get
 * asks each binding for an instance and passes the instances in constructor order. No
 * members-injection dependency is reported, because the service receives everything through its
 * constructor.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.HttpUtils;

/**
 * Dagger Factory for DirectEntitlementService
 */

public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
	/**
	 * Each field stays null until attach runs, so calling get before attach would throw
	 * NullPointerException.
	 */
	private Binding<SignalFactory> signalFactory;
	private Binding<HttpUtils> httpUtils;
	private Binding<SettingsService> settingsService;
	private Binding<DeviceUtils> deviceUtils;
	private Binding<DirectEntitlementParser> xmlParser;

	public DirectEntitlementService$$InjectAdapter() {
		// The true flag registers the binding as a singleton, matching the service's Singleton
		// annotation.
		super("pl.evdedex.kuchnia.google.play.entitlement.DirectEntitlementService", "members/pl.evdedex.kuchnia.google.play.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
	}

	@Override
	public void attach(Linker linker) {
		signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", DirectEntitlementService.class);
		httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.HttpUtils", DirectEntitlementService.class);
		settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", DirectEntitlementService.class);
		deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", DirectEntitlementService.class);
		xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("pl.evdedex.kuchnia.google.play.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Adding these to getBindings rather than injectMembersBindings tells the graph that all
		// five are needed to construct the object, not to fill its fields.
		getBindings.add(signalFactory);
		getBindings.add(httpUtils);
		getBindings.add(settingsService);
		getBindings.add(deviceUtils);
		getBindings.add(xmlParser);
	}

	@Override
	public DirectEntitlementService get() {
		// Argument order must match the constructor: signal factory, HTTP utilities, settings,
		// device utilities, then parser.
		return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
	}
}
