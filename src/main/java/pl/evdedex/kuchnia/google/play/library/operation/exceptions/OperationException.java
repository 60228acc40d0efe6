/*
 * Plain ViewerException subtype for operation failures, built from an error code and message with
 * no overrides.
 */
package pl.evdedex.kuchnia.google.play.library.operation.exceptions;

import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

public class OperationException extends ViewerException
{

    private static final long serialVersionUID = 1L;
    
    public OperationException(ViewerExceptionCode code, String message) {
        super(code, message);

    }


}
