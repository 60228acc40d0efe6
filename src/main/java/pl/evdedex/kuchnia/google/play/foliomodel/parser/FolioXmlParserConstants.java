/*
 * Holds constants for the folio XML parser, currently the default target viewer version built from
 * 20 and 0.
 */
package pl.evdedex.kuchnia.google.play.foliomodel.parser;

import pl.evdedex.kuchnia.google.play.utils.Version;

final class FolioXmlParserConstants {
	// Default target viewer version
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
