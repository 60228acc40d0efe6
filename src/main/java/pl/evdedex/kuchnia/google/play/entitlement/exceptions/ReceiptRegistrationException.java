/*
 * Exception for a failed receipt registration, built without a cause from an error code, a message
 * and an optional publications-reload flag, all passed to EntitlementException. It widens the
 * user-facing message to two more codes and defers to the parent for the rest.
 */
package pl.evdedex.kuchnia.google.play.entitlement.exceptions;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

/**
 * Exception thrown when a registration of an in-app purchase receipt fails.
 */
public class ReceiptRegistrationException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message, boolean requirePublicationsReload)
    {
        super(errorCode, message, requirePublicationsReload);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        String message = null;
        switch(getErrorCode())
        {
            case INVALID_PURCHASE:
                message = MainApplication.getResourceString(R.string.error_invalid_purchase);
                break;

            case PUBLICATION_CONFIGURATION:
                message = MainApplication.getResourceString(R.string.error_publication_configuration);
                break;

            // Any other code, INVALID_CREDENTIALS included, goes to the parent, which returns the
            // invalid-credentials text or null.
            default:
                message = super.getUserFacingErrorMessage();
                break;
        }
        return message;
    }
}
