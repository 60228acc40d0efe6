/*
 * Builds the two kinds of lifecycle delegate, one for HTML asset views and one for web overlay
 * views, by passing each argument unchanged to their package-private constructors. Code outside
 * this package gets the delegates through it. Holding no state, it is kept as a single injected
 * instance.
 */
package pl.evdedex.kuchnia.google.play.content.delegates;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.content.HtmlAssetView;
import pl.evdedex.kuchnia.google.play.content.LoadPriority;
import pl.evdedex.kuchnia.google.play.content.overlays.web.WebOverlayView;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;

@Singleton
public class ContentLifecycleDelegateFactory {
	/**
	 * The injector creates the factory through this empty constructor.
	 */
	@Inject
	public ContentLifecycleDelegateFactory() {

	}

	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(
			HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType,
			SignalFactory signalFactory) {
		return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType,
				signalFactory);
	}

	/**
	 * The auto-start flag, delay and executor are forwarded to the overlay delegate in the same
	 * order as given.
	 */
	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(
			WebOverlayView webOverlayView,
			boolean shouldAutoStartWhenReachingInView, int autoStartDelay,
			Executor autoStartExecutor,
			ActivityLifecycleService activityLifecycleService,
			SignalFactory signalFactory) {
		return new WebOverlayLifecycleDelegate(webOverlayView,
				shouldAutoStartWhenReachingInView, autoStartDelay,
				autoStartExecutor, activityLifecycleService, signalFactory);
	}
}
