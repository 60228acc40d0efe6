/*
 * Uses a CrossfadeView as an overlay view by passing the content, filter, signal factory and fade
 * duration to the base class, and keeping the article and overlay model that it reports through
 * getData and getArticle.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;

import pl.evdedex.kuchnia.google.play.content.CrossfadeView;
import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.content.LoadPriority;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView
{
	private final Article _article;
	private final Overlay _overlay;

	public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, IContent affectedContent,
	                            IContent affectingContent, IContent filter, SignalFactory signalFactory,
	                            Article article, Overlay overlay, int crossfadeDuration)
	{
		super(context, contentType, affectedContent, affectingContent, filter, signalFactory, crossfadeDuration);

		_article = article;
		_overlay = overlay;
	}

	/**
	 * Returns the overlay model given to the constructor; the crossfade base class does not use
	 * it.
	 */
	@Override
	public Overlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}
}
