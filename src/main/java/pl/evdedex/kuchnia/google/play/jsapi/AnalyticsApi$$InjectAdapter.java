/*
 * Dagger 1 binding for AnalyticsApi. The linker first calls attach to resolve the TrackerService
 * binding and the members injector of JsApiService. Then get builds the object through its
 * constructor and injects the inherited members. The true flag passed to the Binding constructor
 * marks the binding as a singleton, which matches the class's @Singleton annotation.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.analytics.TrackerService;

public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi>
    implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi>
{
    private Binding<TrackerService> trackerService;
    private Binding<JsApiService> supertype;

    public AnalyticsApi$$InjectAdapter()
    {
        super("pl.evdedex.kuchnia.google.play.jsapi.AnalyticsApi", "members/pl.evdedex.kuchnia.google.play.jsapi.AnalyticsApi", true, AnalyticsApi.class);
    }

    @Override
    public void attach(Linker linker)
    {
        trackerService = (Binding<TrackerService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.TrackerService", AnalyticsApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding(
            "members/pl.evdedex.kuchnia.google.play.jsapi.JsApiService", AnalyticsApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // The constructor dependency goes in the get set and the superclass injector in the
        // members set, so the graph can check each one before the call that uses it.
        getBindings.add(trackerService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public AnalyticsApi get()
    {
        AnalyticsApi result = new AnalyticsApi(trackerService.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsApi object)
    {
        supertype.injectMembers(object);
    }
}
