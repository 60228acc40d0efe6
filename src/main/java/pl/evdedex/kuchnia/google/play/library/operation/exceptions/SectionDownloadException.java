/*
 * Combines all errors from one section download into one exception. The constructor derives the
 * carried code from the list through getDominantCauseError. That method maps each throwable with
 * getErrorCodeFromThrowable and then votes on the result. A single throwable becomes the cause.
 * With several, the print methods append each one after the normal trace.
 * getUserFacingErrorMessage turns the chosen code into a resource string.
 */
package pl.evdedex.kuchnia.google.play.library.operation.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;

/**
 * Exception that collects the errors that occurred during a section download.
 * 
 */
public class SectionDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    /**
     * Kept so the stack-trace overrides can print every collected error, not just the cause.
     */
    private final List<Throwable> _throwables;

    public SectionDownloadException(String message, List<Throwable> throwables) {
        // throwables must be non-null here because its size is read; only a one-element list
        // supplies a cause, and longer lists leave it null.
        super(getDominantCauseError(throwables), message, throwables.size() == 1 ? throwables.iterator().next()
                : null);
        _throwables = throwables;
    }

    @Override
    public void printStackTrace(PrintStream outStream) {
        super.printStackTrace(outStream);
        // With exactly one throwable it was already given as the cause, so only longer lists are
        // printed here, each prefixed with a tab and "Suppressed: ".
        if (_throwables.size() > 1) {
            for (Throwable throwable : _throwables) {
                outStream.append("\tSuppressed: ");
                throwable.printStackTrace(outStream);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter out) {
        super.printStackTrace(out);
        // Same rule as the PrintStream version, so both output targets show the same errors.
        if (_throwables.size() > 1) {
            for (Throwable throwable : _throwables) {
                out.append("\tSuppressed: ");
                throwable.printStackTrace(out);
            }
        }
    }

    @Override
    public String getUserFacingErrorMessage() {
        String errorMessage;
        
        switch(getErrorCode()) {
            case NETWORK_UNAVAILABLE:
                errorMessage = MainApplication.getResourceString(2131296310);
                break;
            case INVALID_MD5:
                errorMessage = MainApplication.getResourceString(2131296311);
                break;
            case SD_FILESYSTEM_ERROR:
                errorMessage = MainApplication.getResourceString(2131296313);
                break;
            case NO_FREE_DISK_SPACE:
                errorMessage = MainApplication.getResourceString(2131296312);
                break;
            // FULFILLMENT_ERROR shares its string id with the default branch, so the two show
            // identical text.
            case FULFILLMENT_ERROR:
                errorMessage = MainApplication.getResourceString(2131296317);
                break;
            case ENTITLEMENT_ERROR:
                errorMessage = MainApplication.getResourceString(2131296314);
                break;
            default:
                errorMessage = MainApplication.getResourceString(2131296317);
                break;
        }
        
        return errorMessage;
    }

    /**
     * DistributionException always maps to FULFILLMENT_ERROR. For PartDownloadException, three
     * filesystem-related codes collapse to SD_FILESYSTEM_ERROR, and network and MD5 codes keep
     * their own value. Everything else is UNKNOWN_ERROR.
     */
    private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable e) {
        ViewerExceptionCode errorCode;

        if (e instanceof DistributionException) {
            errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
        } else if (e instanceof PartDownloadException) {
            PartDownloadException partDownloadException = (PartDownloadException) e;

            switch (partDownloadException.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                    break;
                case INVALID_MD5:
                    errorCode = ViewerExceptionCode.INVALID_MD5;
                    break;
                case SD_FILESYSTEM_ERROR:
                // INTERNAL_FILESYSTEM_EXCEPTION and EXTRACTION_EXCEPTION share the
                // SD_FILESYSTEM_ERROR case by falling through.
                case INTERNAL_FILESYSTEM_EXCEPTION:
                case EXTRACTION_EXCEPTION:
                    errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                    break;
                default:
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
            }
        } else {
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
        }

        return errorCode;
    }

    /**
     * Used to determine which {@link ViewerExceptionCode} this exception should carry.
     * An empty or null list gives unknown error, a single throwable gives its own code.
     * For larger lists, an SD filesystem error is returned as soon as one exists in the list.
     * Otherwise network unavailable, unknown error or fulfillment error is returned (in that
     * order) if it makes up more than half of the list. If network unavailable and fulfillment
     * errors each make up at least a third of the list, network unavailable is returned.
     * Else unknown error code is returned.
     * 
     * @param throwables the throwable list
     * @return an initial error code that is returned by this exception.
     */
    public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables) {
        ViewerExceptionCode errorCode;
        if ((throwables == null) || (throwables.size() == 0)) {
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
        } else {
            int size = throwables.size();
            // One throwable keeps its own mapped code, so a PartDownloadException with
            // EXTRACTION_EXCEPTION yields SD_FILESYSTEM_ERROR.
            if (size == 1) {
                errorCode = getErrorCodeFromThrowable(throwables.get(0));
            } else {
                int unknownErrors = 0;
                int fulfillmentErrors = 0;
                int networkErrors = 0;

                List<ViewerExceptionCode> errorCodes = new ArrayList<ViewerExceptionCode>();
                for (Throwable t : throwables) {
                    // The early return means a single filesystem error wins over any majority, and
                    // the counting switch below never sees that code.
                    if (getErrorCodeFromThrowable(t) == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
                        return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                    }
                    errorCodes.add(getErrorCodeFromThrowable(t));
                }

                for (ViewerExceptionCode viewerErrorCode : errorCodes) {
                    switch (viewerErrorCode) {
                        case NETWORK_UNAVAILABLE:
                            networkErrors++;
                            break;
                        case FULFILLMENT_ERROR:
                            fulfillmentErrors++;
                            break;
                        case UNKNOWN_ERROR:
                            unknownErrors++;
                            break;
                        // INVALID_MD5 can reach this point and counts as unknown, so in a list of
                        // several it never wins on its own.
                        default:
                            unknownErrors++;
                    }
                }

                // Strict greater-than against floor(size/2) means more than half: for size 5 the
                // threshold is 2, so 3 votes are needed.
                int roundedHalfSize = (int) Math.floor((size / 2.0));
                int roundedThirdSize = (int) Math.ceil((size / 3.0));
                if (networkErrors > roundedHalfSize) {
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                } else if (unknownErrors > roundedHalfSize) {
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                } else if (fulfillmentErrors > roundedHalfSize) {
                    errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
                } else if ((networkErrors >= roundedThirdSize) && (fulfillmentErrors >= roundedThirdSize)) {
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                } else {
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                }
            }
        }

        return errorCode;
    }
}
