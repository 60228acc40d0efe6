/*
 * Injects the five @Inject fields of VideoOverlayView through Dagger's Binding and Linker types.
 * The linker first calls attach, which looks up one binding per dependency by its fully qualified
 * type key. getDependencies then reports those bindings as members-injection dependencies so the
 * graph can link them. injectMembers reads each binding and assigns the result to the view's
 * fields. attach must run before the other two methods, because until then the binding fields are
 * null.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;

  public VideoOverlayView$$InjectAdapter() {
    // The null provide key, the key prefixed with members/ and the false singleton flag make this
    // binding inject existing VideoOverlayView objects rather than create instances.
    super(null, "members/pl.evdedex.kuchnia.google.play.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names VideoOverlayView as the class that needs the binding.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", VideoOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set and none into the get set, because they are only
    // used to fill fields.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(VideoOverlayView object) {
    // These assignments work only because the view's fields are package-private and this class
    // sits in the same package.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
