/*
 * Dagger members injector for RegisterReceipt, used when an already constructed instance is passed
 * to ObjectGraph.inject, as OperationFactory does. It sets the entitlement service field and then
 * delegates to the Operation members binding, so inherited fields are injected too.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;

public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    // The null provide key means the graph cannot construct RegisterReceipt itself, since its
    // constructor has no @Inject. The false flag means the binding is not a singleton.
    super(null, "members/pl.evdedex.kuchnia.google.play.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.entitlement.EntitlementService", RegisterReceipt.class);
    // The members key requests the superclass field injector rather than a provider of Operation
    // instances.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", RegisterReceipt.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    // The superclass fields are filled after the subclass field, and all of them are set before
    // OperationFactory calls postConstruct.
    supertype.injectMembers(object);
  }

}
