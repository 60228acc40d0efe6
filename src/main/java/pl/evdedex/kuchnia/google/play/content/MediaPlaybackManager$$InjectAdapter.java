package pl.evdedex.kuchnia.google.play.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.MediaUtils;

/**
 * A {@code Binding<MediaPlaybackManager>} implementation which satisfies Dagger's infrastructure
 * requirements including properly handling dependency circularity.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {

  /**
   * Both dependencies are member bindings, injected after construction. The constructor also
   * injects through the application graph.
   */
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Passing true marks the binding as a singleton. The members key lets injectMembers be called
    // on an existing instance.
    super("pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager", "members/pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.MediaUtils", MediaPlaybackManager.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as members-injection dependencies, not constructor ones, so cycle checks treat them
    // as settable after construction.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<MediaPlaybackManager>}.
   */
  @Override
  public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    // Fields are assigned again after the constructor, overwriting anything the constructor's own
    // graph injection set.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code Provider<MediaPlaybackManager>}.
   */
  @Override
  public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
