/*
 * Dagger binding that creates an AnalyticsAppStartCloseMonitor and fills its single injected
 * field. The linker calls attach first, which resolves the SharedPreferencesFactory binding.
 * getDependencies then reports that binding as a member-injection dependency. get builds the
 * monitor with its no-argument constructor and hands it to injectMembers. attach must run before
 * get or injectMembers, because both read the field it sets.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory;

/**
 * Dagger Adapter class for injecting an {@link AnalyticsAppStartCloseMonitor instance}.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter
		extends Binding<AnalyticsAppStartCloseMonitor> implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor>
{
	/**
	 * Stays null until attach runs, so get or injectMembers called earlier would fail here.
	 */
	private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;



	/**
	 * Default constructor.
	 * Passes the parameters to the {@link Binding} parent constructor.
	 */
	public AnalyticsAppStartCloseMonitor$$InjectAdapter()
	{
		// The arguments are the provider key, the members-injection key, true for a singleton
		// binding, and the class that requires the binding.
		super("pl.evdedex.kuchnia.google.play.analytics.AnalyticsAppStartCloseMonitor", "members/pl.evdedex.kuchnia.google.play.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
	}


	/* (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	public void attach(Linker linker)
	{
		_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
	}


	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings)
	{
		injectBindings.add(_sharedPreferencesFactory);
	}


	/* (non-Javadoc)
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public AnalyticsAppStartCloseMonitor get()
	{
		AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
		injectMembers(result);
		return result;
	}


	/* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers(AnalyticsAppStartCloseMonitor object)
	{
		// The monitor's field has no access modifier, so this adapter can only assign it from
		// within the same package.
		object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
	}
}
