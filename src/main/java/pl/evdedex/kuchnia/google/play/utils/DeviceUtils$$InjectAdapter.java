/*
 * Dagger binding for DeviceUtils, which has two injected fields. attach runs during linking and
 * asks the Linker for the SharedPreferencesFactory and Resources bindings. getDependencies reports
 * those two bindings to the graph. get constructs a DeviceUtils and fills it through
 * injectMembers, which needs attach to have run first.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DeviceUtils>} implementation which injects dependencies
 * into {@code DeviceUtils}, and can inject members into instances of {@code DeviceUtils}
 * and its supertypes.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils>
    implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
  /**
   * Both bindings are null until attach runs.
   */
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<Resources> _resources;

  public DeviceUtils$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", "members/pl.evdedex.kuchnia.google.play.utils.DeviceUtils", true, DeviceUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory", DeviceUtils.class);
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_sharedPreferencesFactory);
    dependencies.add(_resources);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    // Assigns DeviceUtils' package-private fields directly, which works because this adapter is in
    // the same package.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._resources = _resources.get();
  }

}
