/*
 * Dagger binding that builds the gesture detector by constructor injection. attach asks the linker
 * for the Context and FolioViewGestureListener bindings, getDependencies reports both, and get
 * passes their current values to the constructor. attach must run before get, because both fields
 * stay null until then.
 */
package pl.evdedex.kuchnia.google.play.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching @Singleton on the class.
    super("pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector", "members/pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public FolioViewGestureDetector get() {
    return new FolioViewGestureDetector(context.get(), listener.get());
  }

}
