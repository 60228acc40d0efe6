/*
 * Generated Dagger binding that injects an existing ViewFolio. attach looks up the folio open
 * controller and Operation's members binding. getDependencies reports both, and injectMembers sets
 * the controller and then delegates to the Operation binding for inherited fields. attach must run
 * before injectMembers.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.library.FolioOpenController;

/**
 * A class for Dagger to instantiate ViewFolio and inject any
 * dependencies into it.
 * This class should not be constructed by hand!
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio>
implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    // With a null provide key, this binding only injects members and cannot create a ViewFolio.
    super(null, "members/pl.evdedex.kuchnia.google.play.library.operation.ViewFolio", false, ViewFolio.class);
  }

  @Override public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.FolioOpenController", ViewFolio.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", ViewFolio.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(ViewFolio object) {
    object._folioOpenController = _folioOpenController.get();
    // The Operation binding runs after the subclass field is set and fills the same object's
    // inherited fields.
    supertype.injectMembers(object);
  }

}
