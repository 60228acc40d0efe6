package pl.evdedex.kuchnia.google.play.library.operation.exceptions;

import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

/**
 * Signals that there was an issue processing a Purchase.
 * The alert message id is 0 when no user-facing message
 * is attached.
 * 
 */
public class PurchasingException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    private final int _alertMessageId;

    public PurchasingException(String message) {
        this(message, 0);
    }

    /**
     * The code is always PURCHASING_EXCEPTION, and a null message is replaced with "Unknown
     * purchasing exception".
     */
    public PurchasingException(String message, int alertMessageId) {
        super(ViewerExceptionCode.PURCHASING_EXCEPTION, message == null ? "Unknown purchasing exception"
                : message);
        _alertMessageId = alertMessageId;
    }

    public int getAlertMessageId() {
        return _alertMessageId;
    }
}
