/*
 * ViewerException subtype for part download failures that takes a code and message, optionally
 * with a cause. SectionDownloadException reads its code.
 */
package pl.evdedex.kuchnia.google.play.library.operation.exceptions;

import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

public class PartDownloadException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public PartDownloadException(ViewerExceptionCode code, String message) {
        super(code, message);

    }
    
    public PartDownloadException(ViewerExceptionCode code, String message, Throwable t) {
        super(code, message, t);
        
    }

}
