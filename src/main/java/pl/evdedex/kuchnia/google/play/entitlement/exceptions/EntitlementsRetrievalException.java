/*
 * Exception for a failed entitlements retrieval. Each constructor forwards to
 * EntitlementException, so it keeps that class's user-facing message: text for INVALID_CREDENTIALS
 * and null otherwise. Unlike its parent, it has no constructor that takes both a cause and a
 * reload flag.
 */
package pl.evdedex.kuchnia.google.play.entitlement.exceptions;

import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

/**
 * Exception thrown when entitlements retrieval fails.
 */
public class EntitlementsRetrievalException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, boolean requirePublicationsReload)
    {
        super(errorCode, message, requirePublicationsReload);
    }
}
