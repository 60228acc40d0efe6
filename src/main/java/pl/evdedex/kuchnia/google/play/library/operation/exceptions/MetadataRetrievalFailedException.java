/*
 * Signals missing folio metadata with an error code, defaulting to UNKNOWN_ERROR. It always shows
 * the same user-facing resource string, whatever the code.
 */
package pl.evdedex.kuchnia.google.play.library.operation.exceptions;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

/**
 * Signals that folio metadata could not be retrieved.
 * 
 */
public class MetadataRetrievalFailedException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public MetadataRetrievalFailedException(ViewerExceptionCode code) {
        // The message is empty because the user-facing text comes from getUserFacingErrorMessage.
        super(code, "");
    }

    public MetadataRetrievalFailedException() {
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }
    
    @Override
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(2131296317);
    }
    
}
