/*
 * Error codes used by ViewerException, each paired with a number. The numbers rise in blocks by
 * category, such as 1400 to 1490 for client-side and authentication errors, 1800 to 1810 for
 * service-side errors and 2200 to 2280 for folio download.
 */
package pl.evdedex.kuchnia.google.play;

public enum ViewerExceptionCode {
    // Generic categories
    NETWORK_UNAVAILABLE(1000),
    UNKNOWN_ERROR(1200),
    INVALID_TICKET(1210),

    // Client-side
    INVALID_ARGUMENTS(1400),
    NOT_FOUND(1410),
    SERVICE_UNAVAILABLE(1420),
    UNAUTHORIZED(1430),
    INVALID_PURCHASE(1440),
    INVALID_BROKER(1450),
    STORE_DOWN(1460),
    PUBLICATION_CONFIGURATION(1470),

    // Authentication / Authorization
    VERIFICATION_FAILED(1480),
    INVALID_CREDENTIALS(1490),

    // Service Responses
    BAD_RESPONSE(1600),
    UNEXPECTED_CONTENT_TYPE(1610),

    // Service-side
    INTERNAL_SERVER_ERROR(1800),
    PARSE_ERROR(1810),

    // Operations
    DOUBLE_COMPLETION(2000),
    INVALID_OPERATION_STATE(2010),

    // Folio Download
    APP_VERSION_NOT_SUPPORTED(2200),
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),
    DOWNLOAD_VERIFICATION_FAILED(2220),
    ENTITLEMENT_VERIFICATION_FAILED(2230),
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),
    SD_FILESYSTEM_ERROR(2250), // for system or sd file system errors
    EXTERNAL_STORAGE_ERROR(2260),
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    // Consumption 
    NO_FREE_DISK_SPACE(2400),

    // Broker/Fulfillment
    FULFILLMENT_ERROR(2410),
    ENTITLEMENT_ERROR(2420),

    // Filesystem errors
    INTERNAL_FILESYSTEM_EXCEPTION(2600),
    EXTRACTION_EXCEPTION(2610),
    INVALID_MD5(2620),

    // Purchasing
    PURCHASING_EXCEPTION(2800);

    /**
     * String conversion of a constant yields its name, so the number is reachable only through
     * getCode.
     */
    private final int _code;

    ViewerExceptionCode(int code) {
        _code = code;
    }

    /**
     * Each constant has a distinct number, so getCode maps constants one-to-one onto integers.
     */
    public int getCode() {
        return _code;
    }
}
