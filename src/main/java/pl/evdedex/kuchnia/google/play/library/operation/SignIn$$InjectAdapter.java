/*
 * Injects SignIn's fields for Dagger. attach requests the AuthenticationProvider and LibraryModel
 * bindings plus Operation's members binding, and getDependencies reports all three. injectMembers
 * sets the two fields and then injects the members inherited from Operation. Because SignIn's
 * constructor needs a username, password and token, this adapter only injects into instances
 * created elsewhere and never constructs one.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;

public final class SignIn$$InjectAdapter
extends Binding<SignIn>
implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    // A null provide key and no Provider interface mean this binding supports members injection
    // only.
    super(null, "members/pl.evdedex.kuchnia.google.play.library.operation.SignIn", false, SignIn.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider", SignIn.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", SignIn.class);
    // The supertype binding carries the injections declared in Operation, so SignIn gets inherited
    // fields as well.
    supertype = (Binding<Operation>)linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", SignIn.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    // Own fields are set first, then the inherited ones.
    supertype.injectMembers(object);
  }
}
