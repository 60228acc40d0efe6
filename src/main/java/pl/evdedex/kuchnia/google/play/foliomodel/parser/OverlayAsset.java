/*
 * Mutable record of one overlay asset: source and tag strings, size, type defaulting to RASTER, an
 * orientation flag and an id.
 */
package pl.evdedex.kuchnia.google.play.foliomodel.parser;

import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;

class OverlayAsset {
	public String source;
	public String tag;
	public Dimension size;
	public AssetType type = AssetType.RASTER;
	public boolean isLandscape;
	public String id;
}
