/*
 * Dagger binding that builds StackDownloadManager objects and fills their injected fields. attach
 * looks up seven dependency bindings by key, and get and injectMembers then read them, so attach
 * must run first or those fields are still null. get passes the Context binding's value to the
 * constructor, then sets the six remaining injected fields through injectMembers. getDependencies
 * reports the Context binding as needed for construction and the other six as needed for member
 * injection.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.library.FolioOpenController;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.utils.NotificationHelper;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<StackDownloadManager>} implementation which constructs
 * {@code StackDownloadManager} and injects its members for Dagger.
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements Provider<StackDownloadManager>, MembersInjector<StackDownloadManager> {
  /**
   * Only this binding feeds the constructor; the six below are read by injectMembers.
   */
  private Binding<Context> contextBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;

  public StackDownloadManager$$InjectAdapter() {
    // The arguments are the provide key (the class name), the members key (the same name with a
    // "members/" prefix), false so the result is not a singleton, and the class that requires it.
    super("pl.evdedex.kuchnia.google.play.library.operation.StackDownloadManager", "members/pl.evdedex.kuchnia.google.play.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and StackDownloadManager.class is given as the
    // class that asked for it.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.image.BitmapFactory", StackDownloadManager.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", StackDownloadManager.class);
  }

  /**
   * Used internally gather a complete list of the transitive dependencies 
   * of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context goes in the first set because the constructor needs it; the field bindings go in the
    // second set.
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  /**
   * Used internally to inject dependencies and fields and methods.
   */
  @Override
  public StackDownloadManager get() {
    // The constructor also injects itself through the application graph, so injectMembers assigns
    // the same fields a second time.
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject dependencies into fields of {@code object}.
   */
  @Override
  public void injectMembers(StackDownloadManager object) {
    // These fields are package-private, which lets this adapter in the same package set them
    // directly.
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }

}
