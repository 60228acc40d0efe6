/*
 * Dagger binding that builds BackgroundAudioService and fills its two injected fields. attach
 * looks up the two dependency bindings by their key strings, getDependencies reports them to the
 * graph, and injectMembers copies their values into the service fields.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;

/**
 * A {@code dagger.internal.Binding} implementation for
 * {@code BackgroundAudioService}.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService>
		implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {

	private Binding<MediaPlaybackManager> _mediaPlaybackManager;
	private Binding<OverlayFactory> _overlayFactory;

	public BackgroundAudioService$$InjectAdapter() {
		// Passes the provide key, the members-injection key, false for a non-singleton binding,
		// and the class used to report errors.
		super("pl.evdedex.kuchnia.google.play.content.overlays.BackgroundAudioService", "members/pl.evdedex.kuchnia.google.play.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		_mediaPlaybackManager = (Binding<MediaPlaybackManager>)linker.requestBinding("pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager", BackgroundAudioService.class);
		_overlayFactory = (Binding<OverlayFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.content.overlays.OverlayFactory", BackgroundAudioService.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param injectMembersBindings
	 *            any dependencies required to inject the requested members
	 */
	@Override
	public void getDependencies(Set<Binding<?>> provideDepsOut, Set<Binding<?>> injectMembersBindings) {
		// Nothing is added to provideDepsOut because the service is built with its no-argument
		// constructor.
		injectMembersBindings.add(_mediaPlaybackManager);
		injectMembersBindings.add(_overlayFactory);
	}

	/**
	 * {@inheritDoc} <br>
	 * <br>
	 * <b>Warning:</b> Each call to 'get' will return a new instance of BackgroundAudioService.
	 */
	@Override
	public BackgroundAudioService get() {
		BackgroundAudioService result = new BackgroundAudioService();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(BackgroundAudioService object) {
		// The fields are package-private, so this adapter in the same package can assign them
		// directly.
		object._mediaPlaybackManager = _mediaPlaybackManager.get();
		object._overlayFactory = _overlayFactory.get();
	}

}
