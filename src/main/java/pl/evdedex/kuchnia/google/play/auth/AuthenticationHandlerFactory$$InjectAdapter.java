/*
 * Dagger binding that supplies AuthenticationHandlerFactory instances and fills their LibraryModel
 * field. attach must run first, because it resolves the LibraryModel binding that get and
 * injectMembers read. get builds the object with the no-argument constructor and then hands it to
 * injectMembers.
 */
package pl.evdedex.kuchnia.google.play.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;

/**
 * A binding for {@code pl.evdedex.kuchnia.google.play.auth.AuthenticationHandlerFactory}.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
    implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton. The members/ key is the one used when
    // only field injection is requested.
    super("pl.evdedex.kuchnia.google.play.auth.AuthenticationHandlerFactory", "members/pl.evdedex.kuchnia.google.play.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }
  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The dependency is reported as a members-injection one because it is assigned to a field
    // after construction, not passed to the constructor.
    injectMembersBindings.add(_libraryModel);
  }
  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._libraryModel = _libraryModel.get();
  }
}
