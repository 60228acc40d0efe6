package pl.evdedex.kuchnia.google.play.foliomodel.parser;

/**
 * Groups the content, browse thumbnail and scrubber renditions for one asset.
 */
class ContentStackAsset {
	public AssetRendition content;
	public AssetRendition thumbnail;
	public AssetRendition scrubber;
}
