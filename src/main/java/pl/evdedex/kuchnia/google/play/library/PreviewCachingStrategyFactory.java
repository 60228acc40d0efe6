/*
 * Creates a PreviewCachingStrategy for a given CoverGridView and hands it the
 * FolioPreviewProvider, which is set by field injection after the factory is constructed.
 */
package pl.evdedex.kuchnia.google.play.library;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;

@Singleton
public class PreviewCachingStrategyFactory 
{
	@Inject
	FolioPreviewProvider _folioPreviewProvider;
	
	public PreviewCachingStrategy create(CoverGridView coverGridView)
	{
		return new PreviewCachingStrategy(coverGridView, _folioPreviewProvider);
	}

	@Inject
	public PreviewCachingStrategyFactory()
	{
	}
}
