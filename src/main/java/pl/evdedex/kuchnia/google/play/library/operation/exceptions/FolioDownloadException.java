/*
 * Exception for folio download failures carrying an error code and message.
 * getUserFacingErrorMessage maps seven specific codes to resource strings, one string per code.
 */
package pl.evdedex.kuchnia.google.play.library.operation.exceptions;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException {

    private static final long serialVersionUID = 1L;
    
    public FolioDownloadException(ViewerExceptionCode code, String message) {
        super(code, message);
    }
    
    @Override
    public String getUserFacingErrorMessage() {
        String errorMessage = null;
        
        switch(getErrorCode()) {
            case APP_VERSION_NOT_SUPPORTED:
                errorMessage = MainApplication.getResourceString(2131296316);
                break;
            case DOWNLOAD_VERIFICATION_FAILED:
                // Uses the same string id as MetadataRetrievalFailedException and the fallback of
                // SectionDownloadException.
                errorMessage = MainApplication.getResourceString(2131296317);
                break;
            case ENTITLEMENT_VERIFICATION_FAILED:
                errorMessage = MainApplication.getResourceString(2131296314);
                break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                errorMessage = MainApplication.getResourceString(2131296312);
                break;
            case SD_FILESYSTEM_ERROR:
                errorMessage = MainApplication.getResourceString(2131296320);
                break;
            case EXTERNAL_STORAGE_ERROR:
                errorMessage = MainApplication.getResourceString(2131296313);
                break;
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                errorMessage = MainApplication.getResourceString(2131296318);
                break;
            // Any unlisted code leaves errorMessage null, so callers must handle a null
            // user-facing message.
            default:
                break;
        }
        
        return errorMessage;
    }
    
}
