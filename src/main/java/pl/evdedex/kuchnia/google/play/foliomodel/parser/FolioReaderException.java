/*
 * Checked exception for failures while reading a folio. Each constructor also sends its message or
 * wrapped throwable to DpsLog.e under the FOLIO_PROCESSING category.
 */
package pl.evdedex.kuchnia.google.play.foliomodel.parser;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception {

	private static final long serialVersionUID = -857706129862830410L;

	/**
	 * Logging happens at construction, so an instance that is created but never thrown is still
	 * logged.
	 */
	public FolioReaderException(String message) {
		super(message);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, message);
	}
	
	public FolioReaderException(Throwable wrappedException) {
		super(wrappedException);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, wrappedException);
	}

}
