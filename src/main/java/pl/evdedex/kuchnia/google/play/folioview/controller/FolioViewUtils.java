/*
 * Picks orientation-specific values for a folio or an article. The orientation comes from the
 * folio's supported orientations, and the device's current orientation is used only when both are
 * allowed. Article helpers get the orientation of the article's folio through
 * getArticleOrientation and then choose the portrait or landscape variant of tiles, page count,
 * layout policy, smooth scrolling, overlay bounds and dimensions. The device lookup reads a static
 * DeviceUtils field set by static injection, so that injection must happen before any folio that
 * allows both orientations is resolved.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import android.graphics.Rect;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.HtmlAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.foliomodel.Tile;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;

@Singleton
public class FolioViewUtils {

	@Inject static DeviceUtils _deviceUtils;

	@Inject
	public FolioViewUtils() {

	}
	// Folio utils

	public Orientation getCurrentFolioOrientation(Folio folio) {

		// Defaults to portrait, so any supported-orientations value other than BOTH or
		// LANDSCAPE_ONLY, including null, yields portrait.
		Orientation orientation = Orientation.PORTRAIT;

		if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {

			orientation = _deviceUtils.getCurrentOrientation();

		} else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {

			orientation = Orientation.LANDSCAPE;
		}

		return orientation;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {

		// Any orientation other than PORTRAIT, including null, selects the landscape bounds.
		Rect currentBounds = (orientation == Orientation.PORTRAIT) ? overlay.portraitBounds : overlay.landscapeBounds;

		return currentBounds;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {

		return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
	}

	public Orientation getArticleOrientation(Article article) {

		// An article has no orientation of its own: it always follows its folio's orientation.
		return getCurrentFolioOrientation(article.getFolio());

	}

	public boolean articleIsPortrait(Article article) {

		return getArticleOrientation(article) == Orientation.PORTRAIT;

	}

	public Dimension getCurrentFolioDimensions(Folio folio) {

		TargetDimension folioTargetDimensions = folio.getTargetDimensions();

		// Target dimensions are stored as narrow and wide, and portrait passes the narrow side
		// first. Example: narrow 768 and wide 1024 give (768, 1024) in portrait and (1024, 768) in
		// landscape.
		Dimension currentFolioDimension = getCurrentFolioOrientation(folio) == Orientation.PORTRAIT
				? new Dimension(folioTargetDimensions.narrowDimension, folioTargetDimensions.wideDimension)
				: new Dimension(folioTargetDimensions.wideDimension, folioTargetDimensions.narrowDimension);

		return currentFolioDimension;

	}

	// Article utils

	public List<Tile> getCurrentArticleTiles(Article article) {

		return articleIsPortrait(article) ? article.getPortraitTiles() : article.getLandscapeTiles();

	}

	public int getCurrentArticleNumberOfPages(Article article) {

		// Example: a portrait article with getPortraitPages() of -1 and three portrait tiles
		// returns 3, while an explicit 5 returns 5 whatever the tiles are.
		int numberOfPages = 0;

		if (articleIsPortrait(article)) {

			numberOfPages = article.getPortraitPages();

			// If the portrait page number isn't defined explicitly (returns -1), then it's implicit: there are as many
			// pages as there are defined tiles

			if (numberOfPages == -1) {

				List<Tile> articleTiles = article.getPortraitTiles();

				// If the count is -1 and there is no tile list, -1 is returned unchanged.
				if (articleTiles != null) {

					numberOfPages = articleTiles.size();
				}
			}

		} else {

			numberOfPages = article.getLandscapePages();

			// If the landscape page number isn't defined explicitly (returns -1), then it's implicit: there are as many
			// pages as there are defined tiles

			if (numberOfPages == -1) {

				List<Tile> articleTiles = article.getLandscapeTiles();

				// If the count is -1 and there is no tile list, -1 is returned unchanged.
				if (articleTiles != null) {

					numberOfPages = articleTiles.size();

				}
			}
		}

		return numberOfPages;
	}

	public LayoutType getCurrentArticleLayoutPolicy(Article article) {

		return articleIsPortrait(article) ? article.getPortraitLayoutPolicy() : article.getLandscapeLayoutPolicy();
	}

	public boolean isCurrentArticleSmoothscrolling(Article article) {

		return articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
	}

	public Dimension getCurrentArticleDimensions(Article article) {

		TargetDimension articleTargetDimensions = article.getTargetDimensions();

		// Uses the same narrow-first rule for portrait as getCurrentFolioDimensions, but takes the
		// article's own target dimensions.
		Dimension currentArticleDimension = articleIsPortrait(article)
				? new Dimension(articleTargetDimensions.narrowDimension, articleTargetDimensions.wideDimension)
				: new Dimension(articleTargetDimensions.wideDimension, articleTargetDimensions.narrowDimension);

		return currentArticleDimension;

	}

	/**
	 * Returns true as soon as any tile in the current orientation holds HtmlAsset content. A null
	 * or empty tile list gives false.
	 */
	public boolean isCurrentArticleHTML(Article article) {

		List<Tile> currentTiles = getCurrentArticleTiles(article);

		if (currentTiles != null) {

			for (Tile currentTile : currentTiles) {
				if (currentTile.content instanceof HtmlAsset) {
					return true;
				}
			}
		}

		return false;
	}
}
