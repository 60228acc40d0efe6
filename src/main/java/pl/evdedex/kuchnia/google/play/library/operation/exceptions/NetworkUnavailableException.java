/*
 * Exception fixed to NETWORK_UNAVAILABLE with an empty message. It always returns one resource
 * string as its user-facing message.
 */
package pl.evdedex.kuchnia.google.play.library.operation.exceptions;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

/**
 * User-facing exception for when a network is unavailable.
 * 
 */
public class NetworkUnavailableException extends ViewerException {

    private static final long serialVersionUID = 1L;
    
    public NetworkUnavailableException() {
        super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
    }
    
    @Override
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(2131296310);
    }

}
