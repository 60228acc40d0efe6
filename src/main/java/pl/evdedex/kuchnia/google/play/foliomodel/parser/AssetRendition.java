/*
 * Mutable record of one rendition of an asset: its type, size, source uri and two flags that both
 * start false.
 */
package pl.evdedex.kuchnia.google.play.foliomodel.parser;

import android.net.Uri;

import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;

class AssetRendition {
	public AssetType type;
	public Dimension size;
	public Uri source;
	public boolean includesOverlays = false;
	public boolean paginated = false;
}
