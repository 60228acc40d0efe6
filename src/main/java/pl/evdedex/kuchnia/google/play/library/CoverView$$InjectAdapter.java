/*
 * A Dagger members-injection binding that fills the eight injected fields of a CoverView. Dagger
 * calls attach first, which asks the Linker for one binding per dependency, keyed by its fully
 * qualified class name. getDependencies then reports those bindings so the graph can validate and
 * link them. injectMembers runs last and copies each binding's current instance into the matching
 * CoverView field. It can only be used after attach has run, because every field it reads is set
 * there.
 */
package pl.evdedex.kuchnia.google.play.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.library.operation.DownloadManager;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.utils.AlertUtils;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;

/**
 * A {@code Binding} of members.
 */
public final class CoverView$$InjectAdapter extends Binding<CoverView> implements MembersInjector<CoverView> {
  /**
   * One binding per injected field of CoverView. Each stays null until attach runs, so
   * getDependencies and injectMembers must not be called before it. The names match the target
   * fields one to one.
   */
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<AlertUtils> _alertUtils;
  private Binding<StorageUtils> _storageUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DownloadManager> _downloadManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;

  public CoverView$$InjectAdapter() {
    // The provide key is null because this binding only injects members into an existing CoverView
    // and cannot construct one. The members key names the target class, false marks it as not a
    // singleton, and CoverView.class is recorded as the type that required the binding.
    super(null, "members/pl.evdedex.kuchnia.google.play.library.CoverView", false, CoverView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the plain class name with no qualifier, so the graph must supply an unqualified
    // binding for every one of these eight types. The unchecked cast is needed because
    // requestBinding returns a wildcard Binding.
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider", CoverView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", CoverView.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.FolioOpenController", CoverView.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.AlertUtils", CoverView.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.StorageUtils", CoverView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", CoverView.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.DownloadManager", CoverView.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager", CoverView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into the members-injection set and none into the get set, since nothing here is
    // needed to construct an instance.
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_mediaPlaybackManager);
  }

  @Override
  public void injectMembers(CoverView object) {
    // The fields are assigned directly rather than through setters. That needs CoverView's
    // injected fields to be non-private and in this package, so making any of them private breaks
    // this method.
    object._folioPreviewProvider = _folioPreviewProvider.get();
    object._networkUtils = _networkUtils.get();
    object._folioOpenController = _folioOpenController.get();
    object._alertUtils = _alertUtils.get();
    object._storageUtils = _storageUtils.get();
    object._settingsService = _settingsService.get();
    object._downloadManager = _downloadManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
  }
}
