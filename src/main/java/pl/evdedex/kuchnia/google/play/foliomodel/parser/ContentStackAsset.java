package pl.evdedex.kuchnia.google.play.foliomodel.parser;

/**
 * Groups the content, browse thumbnail and scrubber renditions for one asset.
 */
class ContentStackAsset {
	public AssetRendition content;
	public AssetRendition thumbnail;
	public AssetRendition scrubber;
	/** The overlays on this asset's page, placed relative to the page. */
	public java.util.List<pl.evdedex.kuchnia.google.play.foliomodel.Overlay> overlays =
			new java.util.ArrayList<pl.evdedex.kuchnia.google.play.foliomodel.Overlay>();
}
