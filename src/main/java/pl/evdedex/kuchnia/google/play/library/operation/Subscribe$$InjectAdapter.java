/*
 * Generated Dagger binding that fills the injected fields of an existing Subscribe instance.
 * attach resolves bindings for the entitlement service, the folio factory and Operation's members.
 * getDependencies reports them so the object graph can check them. injectMembers then copies the
 * values into the object. attach must run before injectMembers, or every binding field is still
 * null.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.model.FolioFactory;

/**
 * A class for Dagger to instantiate Subscribe and inject any
 * dependencies into it.
 * This class should not be constructed by hand!
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe>
implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // A null provide key means this binding can inject members into a Subscribe but never
    // construct one; the false flag marks it as not a singleton.
    super(null, "members/pl.evdedex.kuchnia.google.play.library.operation.Subscribe", false, Subscribe.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.model.FolioFactory", Subscribe.class);
    // Requesting Operation by its members key lets that adapter fill the fields Subscribe
    // inherits.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", Subscribe.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    // Subclass fields are set first, then the Operation binding fills the inherited ones on the
    // same object.
    supertype.injectMembers(object);
  }

}
