/*
 * Exception type for entitlement failures that carries a ViewerExceptionCode, a message, an
 * optional cause and an optional publications-reload flag. Its four constructors only forward
 * their arguments to the matching ViewerException constructor. It overrides the user-facing
 * message so that callers get text only for invalid credentials.
 */
package pl.evdedex.kuchnia.google.play.entitlement.exceptions;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

/**
 * Base class for Entitlement-related exceptions.
 */
public class EntitlementException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause, boolean requirePublicationsReload)
    {
        super(errorCode, message, cause, requirePublicationsReload);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message, boolean requirePublicationsReload)
    {
        super(errorCode, message, requirePublicationsReload);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        // Any other error code yields null; ReceiptRegistrationException falls back to this result
        // for the codes it does not handle itself.
        return getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS
                ? MainApplication.getResourceString(R.string.error_invalid_credentials)
                : null;
    }
}
