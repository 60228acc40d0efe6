/*
 * Dagger 1 binding for AuthenticationApi. attach resolves the AuthenticationProvider binding and
 * the JsApiService members injector, and it must run before get or injectMembers because those
 * fields stay null until then. get calls the injected constructor with the provider and then
 * injects the inherited members. The true singleton flag matches the class's @Singleton scope.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;

public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi>
    implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi>
{
    private Binding<AuthenticationProvider> authenticationProvider;
    private Binding<JsApiService> supertype;

    public AuthenticationApi$$InjectAdapter()
    {
        super("pl.evdedex.kuchnia.google.play.jsapi.AuthenticationApi", "members/pl.evdedex.kuchnia.google.play.jsapi.AuthenticationApi", true, AuthenticationApi.class);
    }

    @Override
    public void attach(Linker linker)
    {
        authenticationProvider = (Binding<AuthenticationProvider>)
            linker.requestBinding("pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider", AuthenticationApi.class);
        // The members/ key asks for the superclass's member injector rather than a provider, so
        // only JsApiService's injected fields are filled on an object built here, and no second
        // instance is created.
        supertype = (Binding<JsApiService>) linker.requestBinding(
            "members/pl.evdedex.kuchnia.google.play.jsapi.JsApiService", AuthenticationApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        getBindings.add(authenticationProvider);
        injectMembersBindings.add(supertype);
    }

    @Override
    public AuthenticationApi get()
    {
        AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationApi object)
    {
        supertype.injectMembers(object);
    }
}
