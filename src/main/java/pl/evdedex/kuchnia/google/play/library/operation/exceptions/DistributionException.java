/*
 * Exception for a failed folio download from the distribution service. It keeps the URL and HTTP
 * response code and appends both to the message. It picks a user-facing string by error code: one
 * for INVALID_TICKET and one for all others.
 */
package pl.evdedex.kuchnia.google.play.library.operation.exceptions;

import java.net.URL;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

/**
 * Signals an issue trying to download a folio from the distribution service.
 * 
 */
public class DistributionException extends ViewerException
{
    private static final long serialVersionUID = 1L;
    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode code, String message, Throwable cause, URL url, int responseCode) {
        // No separator is added, so message "Failed. " with a null URL and code 404 becomes
        // "Failed. URL: Unknown, ResponseCode: 404".
        super(code, message + "URL: " + (url != null ? url.toString() : "Unknown") + ", ResponseCode: "
                + responseCode, cause);
        _url = url;
        _responseCode = responseCode;
    }

    public int getResponseCode() {
        return _responseCode;
    }
    
    @Override
    public String getUserFacingErrorMessage() {
        String errorMessage;
        
        switch(getErrorCode()) {
            case INVALID_TICKET:
                errorMessage = MainApplication.getResourceString(2131296308);
                break;
            default:
                errorMessage = MainApplication.getResourceString(2131296307);
                break;
        }

        return errorMessage;
    }

}
