/*
 * Builds DirectEntitlementParser instances for Dagger and fills in their inherited members. attach
 * resolves the members binding for BaseXmlParser, and getDependencies reports it as a
 * members-injection dependency. get creates the object with its no-argument constructor, then
 * hands injection to that superclass binding.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.BaseXmlParser;

/**
 * Dagger Factory for DirectEntitlementParser
 */

public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements Provider<DirectEntitlementParser>, MembersInjector<DirectEntitlementParser> {
	/**
	 * Set by attach, so attach must run before get or injectMembers is called.
	 */
	private Binding<BaseXmlParser> supertype;

	public DirectEntitlementParser$$InjectAdapter() {
		// The true flag marks the binding as a singleton, matching the Singleton annotation on the
		// parser.
		super("pl.evdedex.kuchnia.google.play.entitlement.DirectEntitlementParser", "members/pl.evdedex.kuchnia.google.play.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
	}

	@Override
	public void attach(Linker linker) {
		supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(supertype);
	}

	@Override
	public DirectEntitlementParser get() {
		DirectEntitlementParser result = new DirectEntitlementParser();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DirectEntitlementParser object) {
		supertype.injectMembers(object);
	}
}
