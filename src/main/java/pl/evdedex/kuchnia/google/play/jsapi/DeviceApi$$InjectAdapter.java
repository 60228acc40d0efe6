/*
 * Dagger 1 binding for DeviceApi. attach resolves DeviceUtils, NetworkUtils,
 * PurchasingServiceFactory and the JsApiService members injector. get calls the constructor with
 * the three dependencies in that order, then injects the inherited members. The true flag in the
 * Binding constructor marks the binding as a singleton, in line with the @Singleton annotation on
 * DeviceApi, so the graph hands out one shared instance.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;

public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi>
    implements MembersInjector<DeviceApi>, Provider<DeviceApi>
{
    private Binding<DeviceUtils> deviceUtils;
    private Binding<NetworkUtils> networkUtils;
    private Binding<PurchasingServiceFactory> purchasingServiceFactory;
    private Binding<JsApiService> supertype;

    public DeviceApi$$InjectAdapter()
    {
        super("pl.evdedex.kuchnia.google.play.jsapi.DeviceApi", "members/pl.evdedex.kuchnia.google.play.jsapi.DeviceApi", true, DeviceApi.class);
    }

    @Override
    public void attach(Linker linker)
    {
        deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", DeviceApi.class);
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", DeviceApi.class);
        purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory", DeviceApi.class);
        // This key names the superclass's members injector rather than a provider, so
        // JsApiService's injected fields are filled on the object that get has just built.
        supertype = (Binding<JsApiService>) linker.requestBinding(
            "members/pl.evdedex.kuchnia.google.play.jsapi.JsApiService", DeviceApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // These three match the constructor arguments used in get, while the superclass injector
        // is listed separately as a members-time dependency.
        getBindings.add(deviceUtils);
        getBindings.add(networkUtils);
        getBindings.add(purchasingServiceFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public DeviceApi get()
    {
        DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DeviceApi object)
    {
        supertype.injectMembers(object);
    }
}
