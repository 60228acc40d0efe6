/*
 * Maps each asset type to its lowercase name in folio data; HTML's name is "web", not "html".
 */
package pl.evdedex.kuchnia.google.play.foliomodel.parser;

enum AssetType {
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");

	private String _name;
	private AssetType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	static AssetType fromString(String assetType) {
		for (AssetType i : values()) {
			// Matching ignores case, so "WEB" gives HTML; a null argument throws
			// NullPointerException here rather than reaching the IllegalArgumentException.
			if (assetType.equalsIgnoreCase(i.toString())) return i;
		}

		throw new IllegalArgumentException("Unknown asset type");
	}
}
