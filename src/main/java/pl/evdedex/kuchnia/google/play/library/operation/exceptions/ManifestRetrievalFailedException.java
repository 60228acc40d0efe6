/*
 * Specialised metadata failure for a folio manifest. It adds no behaviour, and the no-argument
 * form uses UNKNOWN_ERROR.
 */
package pl.evdedex.kuchnia.google.play.library.operation.exceptions;

import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

/**
 * Signals that a folio manifest could not be retrieved.
 * 
 */
public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
    private static final long serialVersionUID = 1L;

    public ManifestRetrievalFailedException(ViewerExceptionCode code)
    {
        super(code);

    }

    public ManifestRetrievalFailedException()
    {
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }

}
