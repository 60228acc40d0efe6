package pl.evdedex.kuchnia.google.play.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that knows how to inject members into and construct instances of its type. Use {@code
 * Binding#attach} to link it to a map of type keys to bindings, and {@link #inject} to inject
 * fields and methods. Use {@link Binding#get} to create new instances.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    // Singleton binding, so one AssetUtils with its context is shared.
    super("pl.evdedex.kuchnia.google.play.utils.AssetUtils", "members/pl.evdedex.kuchnia.google.play.utils.AssetUtils", true, AssetUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bound to the plain Context key, so whichever Context the graph provides is used.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  /**
   * Used internally obtain dependencies for an instance of this class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The context is a constructor dependency, so it is listed with getBindings.
    getBindings.add(context);
  }

  /**
   * Return the requested type.
   */
  @Override
  public AssetUtils get() {
    // Constructor injection only; no member injection step is needed.
    return new AssetUtils(context.get());
  }

}
