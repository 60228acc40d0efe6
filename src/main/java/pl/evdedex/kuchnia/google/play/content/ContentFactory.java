/*
 * Turns a tile's content asset into a displayable IContent, picking the view type from the asset's
 * runtime class. Raster and PDF assets become a CrossfadeView. Its background layer is built from
 * the tile's browse thumbnail when that thumbnail is a raster asset, and its foreground from the
 * content itself. HTML assets become an HtmlAssetView. Renderers come from the injected
 * RendererFactory, and every view shares the injected SignalFactory.
 */
package pl.evdedex.kuchnia.google.play.content;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.HtmlAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.PdfAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.RasterAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.Tile;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.pdf.PdfManager;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;

@Singleton
public class ContentFactory {
	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	SignalFactory _signalFactory;
	@Inject
	FolioViewModel _folioViewModel;
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	RendererFactory _rendererFactory;
	@Inject
	ActivityLifecycleService _activityLifecycleService;
	@Inject
	PdfManager _pdfManager;

	@Inject
	public ContentFactory() {
	}

	/**
	 * Returns null when the tile is null or its content is none of the three handled asset types,
	 * so callers must handle a null result.
	 */
	public IContent contentForTile(Article article, Tile handledTile, Context context) {
		IContent content = null;

		if (handledTile != null) {
			// A thumbnail of any non-raster type is treated as absent. For example, a PDF tile
			// with a non-raster thumbnail reaches contentForPdfAsset with null and gets no
			// background layer.
			final RasterAsset browseThumbnail = handledTile.browseThumbnail instanceof RasterAsset ? (RasterAsset) handledTile
					.browseThumbnail : null;

			if (handledTile.content instanceof RasterAsset) {
				content = contentForRasterAsset(article, (RasterAsset) handledTile.content, browseThumbnail, context);
			} else if (handledTile.content instanceof PdfAsset) {
				content = contentForPdfAsset(article, (PdfAsset) handledTile.content, browseThumbnail, context);
			} else if (handledTile.content instanceof HtmlAsset) {
				content = contentForHtmlAsset(article, (HtmlAsset) handledTile.content, browseThumbnail, context);
			}
		}

		return content;
	}

	/**
	 * The asset2x parameter receives the tile's browse thumbnail, not a double-resolution copy.
	 * When it is null, the CrossfadeView's background slot is null, and no zoomed layer is ever
	 * passed for raster content.
	 */
	private CrossfadeView contentForRasterAsset(Article article, RasterAsset asset, RasterAsset asset2x, Context context) {
		final AssetView prev = asset2x == null ? null : new AssetView(context, asset2x, _rendererFactory.rendererForAsset(article, asset2x),
				LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
		final AssetView current = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.TILE_FOREGROUND,
				_signalFactory);
		return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, prev, current, null, _signalFactory, -1);
	}

	private CrossfadeView contentForPdfAsset(Article article, PdfAsset asset, RasterAsset thumbnailAsset, Context context) {
		// Both URIs are logged, with a null check on the thumbnail because it is optional here.
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(), thumbnailAsset == null ? null : thumbnailAsset.uri.toString());
		final AssetView prev = thumbnailAsset == null ? null : new AssetView(context, thumbnailAsset, _rendererFactory.rendererForAsset(article, thumbnailAsset),
				LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
		// The foreground and zoomed views wrap the same PDF asset. Their renderers differ only in
		// the last argument, and the zoomed one loads at TILE_VIEWPORT priority.
		final AssetView current = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, asset, false, false),
				LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
		final AssetView currentZoomed = new AssetView(context, asset,
                _rendererFactory.rendererForPdfAsset(article, asset, false, true), LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);
		return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, prev, current, currentZoomed, _signalFactory,
				-1);
	}

	/**
	 * The thumbnail argument is accepted for a uniform signature but never used; HTML content gets
	 * no crossfade layers.
	 */
	private IContent contentForHtmlAsset(Article article, HtmlAsset asset, RasterAsset thumbnail, Context context) {
		DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
		return new HtmlAssetView(context, asset, LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(), article.isTrustedContent(),
				_signalFactory, _activityLifecycleService);
	}

}
