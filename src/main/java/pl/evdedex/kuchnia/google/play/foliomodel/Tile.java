/*
 * Holds one tile of a folio: its index, its content asset, its bounds and two thumbnail assets,
 * along with a list of overlays placed on it.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {
	public final int index;
	public final Asset content;
	public final Rect bounds;
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;
	
	/**
	 * Starts empty, and only the reference is final, so overlays can be added to the list after
	 * the tile is built.
	 */
	public final List<Overlay> overlays = new ArrayList<>();
	
	public Tile(int index, Asset content, Rect intrinsicBounds, Asset browseThumbnail, Asset scrubberThumbnail) {
		super();
		this.index = index;
		this.content = content;
		// Stores the given Rect itself rather than a copy, so later changes to it by the caller
		// show up in bounds.
		this.bounds = intrinsicBounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
	
}
