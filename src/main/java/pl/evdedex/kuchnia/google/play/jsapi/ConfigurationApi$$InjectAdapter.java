/*
 * Dagger 1 binding for ConfigurationApi. attach resolves DeviceUtils, ExternalIntentHandler and
 * the JsApiService members injector. get passes the first two to the public injected constructor
 * in that order, then fills the inherited members. The false flag in the Binding constructor
 * leaves this binding unscoped, matching the class's lack of @Singleton, so each get builds a new
 * instance.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;

public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi>
    implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi>
{
    private Binding<DeviceUtils> deviceUtils;
    private Binding<ExternalIntentHandler> externalIntentHandler;
    private Binding<JsApiService> supertype;

    public ConfigurationApi$$InjectAdapter()
    {
        super("pl.evdedex.kuchnia.google.play.jsapi.ConfigurationApi", "members/pl.evdedex.kuchnia.google.play.jsapi.ConfigurationApi", false, ConfigurationApi.class);
    }

    @Override
    public void attach(Linker linker)
    {
        deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", ConfigurationApi.class);
        externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler", ConfigurationApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding(
            "members/pl.evdedex.kuchnia.google.play.jsapi.JsApiService", ConfigurationApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both constructor dependencies are reported as get-time needs and the superclass injector
        // as a members-time need, which lets the graph check each before use.
        getBindings.add(deviceUtils);
        getBindings.add(externalIntentHandler);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ConfigurationApi get()
    {
        // The argument order must match the constructor signature, with deviceUtils first.
        ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ConfigurationApi object)
    {
        supertype.injectMembers(object);
    }
}
