package pl.evdedex.kuchnia.google.play;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.auth.AuthProgressDialogFactory;
import pl.evdedex.kuchnia.google.play.auth.AuthenticationHandlerFactory;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingActivity;
import pl.evdedex.kuchnia.google.play.utils.AssetUtils;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;

/**
 * A binding for members of classes. Use this class to inject the members of an
 * instance that was not constructed by Dagger.
 */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Binding for the superclass's members, so fields declared in PurchasingActivity are injected
   * too.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The provide key is the class name, while the members key carries the "members/" prefix that
    // supertype lookups use.
    super("pl.evdedex.kuchnia.google.play.LibraryActivity", "members/pl.evdedex.kuchnia.google.play.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * Used internally by Dagger to inject linked bindings and set up the object
   * graph.
   */
  @Override
  public void attach(Linker linker) {
    // The keys are fully qualified type names; renaming or moving a class must be reflected in
    // these strings.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.utils.AssetUtils", LibraryActivity.class);
    // Requests a members binding for the superclass only. The arguments are not a provision
    // request, so PurchasingActivity itself is never constructed here.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding(
        "members/pl.evdedex.kuchnia.google.play.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  /**
   * Compute a complete list of bindings with no duplicates. We need the
   * non-framework tree of bindings, but each value in our tree is a map
   * from Class<?> to Binding<?>.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The supertype is included so that graph validation also covers the dependencies inherited
    // from PurchasingActivity.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * This returns the object that was injected by Dagger. For
   * members injectors, this should be the same object passed to
   * {@link #injectMembers(LibraryActivity)}.
   */
  @Override
  public LibraryActivity get() {
    // The constructor self-injects from the application graph as well, so each field is set twice.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override
  public void injectMembers(LibraryActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass members are injected after this class's own fields, so both levels end up
    // populated.
    supertype.injectMembers(object);
  }
}
