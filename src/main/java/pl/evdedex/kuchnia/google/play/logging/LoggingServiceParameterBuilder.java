/*
 * Gathers the fields of a client event through chained setters and passes them to LoggingService
 * in one call. Every setter stores its value and returns this. send() calls the ten-argument
 * logClientEvent, which builds a key=value data string from the article id, sizes, reason and
 * payload. send(data) calls the five-argument overload, where the caller's string is the data as
 * it is. Both reach sendClientEventInBackground, so neither waits for the HTTP request.
 */
package pl.evdedex.kuchnia.google.play.logging;

public class LoggingServiceParameterBuilder {
    private LoggingService _service;

    private String _issueId;
    private LoggingService.ClientEvent _event;
    /**
     * This defaults to an empty string, not null, and getKeyValuePairsString drops only null
     * values, so an unset code still appears as "externalErrorCode=" in the event description.
     */
    private String _externalErrorCode = "";
    private LoggingService.ClientEventErrorType _errorType;

    private LoggingService.ClientEventUnderlyingReason _reason;
    private LoggingService.ClientEventPayload _payload;

    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;

    public LoggingServiceParameterBuilder(LoggingService service) {
        _service = service;
    }

    public LoggingServiceParameterBuilder setIssueId(String issueId) {
        _issueId = issueId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event) {
        _event = event;
        return this;
    }

    public LoggingServiceParameterBuilder setExternalErrorCode(String externalErrorCode) {
        _externalErrorCode = externalErrorCode;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType) {
        _errorType = errorType;
        return this;
    }

    public LoggingServiceParameterBuilder setArticleId(String articleId) {
        _articleId = articleId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason) {
        _reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload) {
        _payload = payload;
        return this;
    }

    /**
     * Reason and payload become part of the data string; a null reason is left out, and a payload
     * adds its non-null fields after a space.
     */
    public void send() {
        _service.logClientEvent(
                _issueId,
                _event,
                _externalErrorCode,
                _errorType,
                _integratorId,
                _articleId,
                _responseSizeExpected,
                _responseSizeActual,
                _reason,
                _payload
        );
    }

    /**
     * The reason, payload and article id set on this builder are not used on this path; only issue
     * id, event, external error code and error type go with the given data.
     */
    public void send(String data) {
        _service.logClientEvent(
                _issueId,
                _event,
                _externalErrorCode,
                _errorType,
                data);
    }
}
