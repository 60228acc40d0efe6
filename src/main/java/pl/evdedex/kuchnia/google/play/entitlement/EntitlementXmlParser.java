/*
 * Parses XML bodies from the entitlement service into TicketResponse and EntitlementsResponse
 * objects, and turns error bodies into thrown exceptions. Every public method takes an
 * InputStream, reads it with a pull parser from the inherited createParser, and closes it in a
 * finally block, so the caller hands over the stream for good. Each level of the document is read
 * by a loop over its children that switches on the tag name, calls a nested parse method for list
 * elements, and skips unknown tags. The three throw methods parse the error body into a
 * ResponseError, check their own error codes first, then apply a shared status mapping that logs a
 * rejection event through the injected LoggingService, and end with an UNKNOWN_ERROR throw, so
 * none of them returns normally.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.entitlement.exceptions.EntitlementException;
import pl.evdedex.kuchnia.google.play.entitlement.exceptions.EntitlementsRetrievalException;
import pl.evdedex.kuchnia.google.play.entitlement.exceptions.ReceiptRegistrationException;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;
import pl.evdedex.kuchnia.google.play.logging.LoggingServiceParameterBuilder;
import pl.evdedex.kuchnia.google.play.utils.BaseXmlParser;

/**
 * EntitlementXmlParser parses responses returned by the Entitlement Service.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

    /**
     * Typed as Object but holding strings; equals still compares them as strings against the
     * parsed errorCode, as the literals elsewhere do.
     */
    private final static Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
    private final static Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
    /**
     * Set once by the injected constructor and used only by the error-mapping methods to send
     * rejection events.
     */
    private LoggingService _loggingService = null;

    @Inject
    public EntitlementXmlParser(final LoggingService loggingService) {
        this._loggingService = loggingService;
    }

    /**
     * Reads the ticket and isLoggedIn children in any order, and a repeated element overwrites the
     * earlier value. A missing element leaves ticket null or isLoggedIn false, so a body holding
     * only isLoggedIn yields a null ticket. The stream is closed before this returns or throws.
     */
    public TicketResponse parseTicketResponse(InputStream contents) throws EntitlementParserException {
        TicketResponse response = new TicketResponse();

        try {
            XmlPullParser parser = createParser(contents);
            parser.nextTag();
            // A root element with any other name makes require throw, which is wrapped below.
            parser.require(XmlPullParser.START_TAG, null, "response");
            // The loop stops at the first END_TAG at this depth, which is the root's closing tag
            // only because each branch consumes its whole child element; a handler that stopped
            // inside a child would end the loop early.
            while (parser.next() != XmlPullParser.END_TAG) {

                // Text, whitespace and other non-start events between children are passed over.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("ticket")) {
                    response.ticket = readXmlTextNoFail(parser);
                }
                else if (name.equals("isLoggedIn")) {
                    response.isLoggedIn = readTextAsBoolean(parser, false);
                }
                else {
                    // Skip over tags that aren't expected.
                    skipTag(parser);
                }
            }
        }
        catch (IOException e) {
            // Both parser failure types are wrapped in one checked exception, so callers handle a
            // single type.
            throw new EntitlementParserException(e);
        }
        catch (XmlPullParserException e) {
            throw new EntitlementParserException(e);
        }
        finally {
            // Runs on success and on failure; an error from close is swallowed so that it replaces
            // neither the parse exception nor a valid result.
            if (contents != null) {
                try {
                    contents.close();
                } catch (final Exception ex) {
                    // ignored
                }
            }
        }
        return response;
    }

    public EntitlementsResponse parseEntitlementsResponse(InputStream contents) throws EntitlementParserException {
        EntitlementsResponse response = new EntitlementsResponse();
        // Created up front so ticket and isLoggedIn can be stored whatever their order;
        // entitlements and integrators stay null, not empty, when their elements are absent.
        response.ticketResponse = new TicketResponse();

        try {
            XmlPullParser parser = createParser(contents);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");
            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("ticket")) {
                    response.ticketResponse.ticket = readXmlTextNoFail(parser);
                }
                else if (name.equals("isLoggedIn")) {
                    response.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
                }
                else if (name.equals("entitlements")) {
                    // The nested parser ends on the closing entitlements tag, so this loop carries
                    // on with the next sibling.
                    response.entitlements = parseEntitlements(parser);
                }
                else if (name.equals("integrators")) {
                    response.integrators = parseIntegrators(parser);
                }
                else {
                    // Skip over tags that aren't expected.
                    skipTag(parser);
                }
            }
        }
        catch (IOException e) {
            throw new EntitlementParserException(e);
        }
        catch (XmlPullParserException e) {
            throw new EntitlementParserException(e);
        }
        finally {
            if (contents != null) {
                try {
                    contents.close();
                } catch (final Exception ex) {
                    // ignored
                }
            }
        }

        return response;
    }

    /**
     * Only 400 and 503 with specific error codes are handled here, each logging a reason before
     * throwing with a third argument of true. Example: status 400 with INVALID_BROKER logs
     * INVALID_BROKER and throws that code, while status 400 with INVALID_TICKET matches nothing
     * here and falls to the shared mapping.
     */
    public void throwReceiptRegistrationError(InputStream response) throws EntitlementException {
        ResponseError error = parseError(response);
        // One payload is shared by every event sent from this method.
        final LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.httpStatusCode = error.errorCode;
        // The builder sends nothing until a branch calls send, so when no code matches here this
        // method itself logs nothing.
        final LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder()
            .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
            .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
            .setPayload(payload);
        switch (error.responseCode) {
            case 400:
                if ("INVALID_PURCHASE".equals(error.errorCode)) {
                    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_PURCHASE)
                        .send();
                    throw new ReceiptRegistrationException(
                            ViewerExceptionCode.INVALID_PURCHASE,
                            error.errorMessage, true);
                }
                else if ("INVALID_BROKER".equals(error.errorCode)) {
                    builder
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_BROKER)
                        .send();
                    throw new ReceiptRegistrationException(
                            ViewerExceptionCode.INVALID_BROKER,
                            error.errorMessage, true);
                }
                else if (PUBLICATION_CONFIGURATION.equals(error.errorCode)) {
                    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION)
                        .send();
                    throw new ReceiptRegistrationException(
                            ViewerExceptionCode.PUBLICATION_CONFIGURATION,
                            error.errorMessage, true);
                }
                // Any other 400 code leaves the switch for the shared mapping.
                break;
            case 503:
                if ("STORE_DOWN".equals(error.errorCode)) {
                    builder
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE)
                        .send();
                    throw new ReceiptRegistrationException(
                            ViewerExceptionCode.STORE_DOWN,
                            error.errorMessage, true);
                }
                // A 503 without STORE_DOWN reaches the shared mapping, which logs and throws
                // SERVICE_UNAVAILABLE.
                break;
            default:
                break;
        }
        // Throws for the shared statuses and returns only when no rule matched, such as status 0
        // when httpStatus was absent, and then the generic exception below is thrown.
        throwGenericEntitlementError(error);
        // Built with two arguments, unlike the specific cases, which pass true as a third.
        throw new ReceiptRegistrationException(
                ViewerExceptionCode.UNKNOWN_ERROR,
                error.errorMessage);
   }

    /**
     * The only retrieval-specific case is a 503 with VERIFICATION_FAILED, which throws without
     * logging. Every other error goes to the shared mapping, then UNKNOWN_ERROR.
     */
    public void throwEntitlementsRetrievalError(InputStream response) throws EntitlementException {
        ResponseError error = parseError(response);
        switch (error.responseCode) {
            case 503:
                if (VERIFICATION_FAILED.equals(error.errorCode)) {
                    throw new EntitlementsRetrievalException(
                            ViewerExceptionCode.VERIFICATION_FAILED,
                            error.errorMessage, true);
                }
                break;
            default:
                break;
        }
        throwGenericEntitlementError(error);
        throw new EntitlementsRetrievalException(
                ViewerExceptionCode.UNKNOWN_ERROR,
                error.errorMessage);
   }

    /**
     * Has no codes of its own: the shared mapping applies, then UNKNOWN_ERROR, thrown as an
     * EntitlementsRetrievalException.
     */
    public void throwTicketParseError(InputStream response) throws EntitlementException {
        ResponseError error = parseError(response);
        throwGenericEntitlementError(error);
        throw new EntitlementsRetrievalException(
                ViewerExceptionCode.UNKNOWN_ERROR,
                error.errorMessage);
    }

    /**
     * Throws or returns normally, leaving the caller to throw its own fallback. A 400 with
     * INVALID_TICKET or INVALID_ARGUMENTS throws without logging. 401, 404, 500 and 503 log a
     * reason and then throw, and 401 is the only case passing false as the third argument.
     * Example: status 404 logs ENTITLEMENT_SERVICE_UNAVAILABLE and throws NOT_FOUND.
     */
    private void throwGenericEntitlementError(ResponseError error) throws EntitlementException {
        final LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.httpStatusCode = error.errorCode;
        final LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder()
            .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
            .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
            .setPayload(payload);
        // The cases that return no exception break out of the switch, so the method then ends
        // normally.
        switch (error.responseCode) {
            case 400:
                if ("INVALID_TICKET".equals(error.errorCode)) {
                    throw new EntitlementException(
                            ViewerExceptionCode.INVALID_TICKET,
                            error.errorMessage, true);
                }
                else if ("INVALID_ARGUMENTS".equals(error.errorCode)) {
                    throw new EntitlementException(
                            ViewerExceptionCode.INVALID_ARGUMENTS,
                            error.errorMessage, true);
                }
                break;
            case 401:
                builder
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.USER_NOT_SIGNED_IN)
                    .send();
                throw new EntitlementException(
                        ViewerExceptionCode.UNAUTHORIZED,
                        error.errorMessage, false);
            // 404, 500 and 503 log the same reason but throw different exception codes.
            case 404:
                builder
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
                    .send();
                throw new EntitlementException(
                        ViewerExceptionCode.NOT_FOUND,
                        error.errorMessage, true);
            case 500:
                builder
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
                    .send();
                throw new EntitlementException(
                        ViewerExceptionCode.UNKNOWN_ERROR,
                        error.errorMessage, true);
            case 503:
                builder
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
                    .send();
                throw new EntitlementException(
                        ViewerExceptionCode.SERVICE_UNAVAILABLE,
                        error.errorMessage, true);
            default:
                break;
        }
    }

    /**
     * Accepts any root element name, since no require is made, and reads the three fields from its
     * direct children in any order. An absent field keeps its default. A non-numeric httpStatus
     * makes Integer.parseInt throw NumberFormatException, which neither catch takes, so it
     * propagates unchecked after the finally block closes the stream.
     */
    private ResponseError parseError(InputStream response) throws EntitlementException {
        ResponseError error = new ResponseError();

        try {
            XmlPullParser parser = createParser(response);
            parser.nextTag();
            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals("httpStatus")) {
                    // The status text is taken as a decimal integer, so a body holding 503 selects
                    // the 503 cases in the switches.
                    error.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
                }
                else if (name.equals("errorCode")) {
                    error.errorCode = readXmlTextNoFail(parser);
                }
                else if (name.equals("errorMessage")) {
                    error.errorMessage = readXmlTextNoFail(parser);
                }
                else {
                    // Skip over tags we aren't expecting.
                    skipTag(parser);
                }
            }
        }
        catch (XmlPullParserException e) {
            // The cause is not attached; only this fixed message and UNKNOWN_ERROR reach the
            // caller.
            throw new EntitlementException(
                    ViewerExceptionCode.UNKNOWN_ERROR,
                    "Unable to parse server error message");
        } catch (IOException e) {
            throw new EntitlementException(
                    ViewerExceptionCode.UNKNOWN_ERROR,
                    "Trouble reading server error message");
        }
        finally {
            if (response != null) {
                try {
                    response.close();
                } catch (final Exception ex) {
                    // ignored
                }
            }
        }

        return error;
    }

    /**
     * Gathers each entitlement child in document order and skips other tags; an entitlements
     * element with no children gives an empty list.
     */
    private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "entitlements");
        List<Entitlement> entitlements = new ArrayList<Entitlement>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String childName = parser.getName();
            if (childName.equals("entitlement")) {
                // parseEntitlement returns on the closing entitlement tag, which keeps this loop
                // at the right depth.
                entitlements.add(parseEntitlement(parser));
            }
            else {
                skipTag(parser);
            }
        }
        return entitlements;
    }

    /**
     * Builds one Entitlement from its children; fields whose child element is absent are left
     * unassigned.
     */
    private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "entitlement");
        Entitlement entitlement = new Entitlement();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String childName = parser.getName();
            if (childName.equals("productId")) {
                entitlement.productId = readXmlTextNoFail(parser);
            }
            else if (childName.equals("source")) {
                // The source element's text goes into the type field.
                entitlement.type = readXmlTextNoFail(parser);
            }
            else if (childName.equals("subscriberInfo")) {
                // The nested subscriberInfo values are written into this same entitlement, not
                // into a separate object.
                parseSubscriberInfo(entitlement, parser);
            }
            else {
                skipTag(parser);
            }
        }
        return entitlement;
    }

    /**
     * Same child loop as parseEntitlements; the LinkedList keeps document order.
     */
    private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();

        parser.require(XmlPullParser.START_TAG, null, "integrators");
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String childName = parser.getName();
            if (childName.equals("integratorDetails")) {
                // Each integratorDetails child becomes its own entry, so repeated elements give
                // repeated entries.
                integrators.add(parseIntegratorDetails(parser));
            }
            else {
                skipTag(parser);
            }
        }

        return integrators;
    }

    /**
     * An integrator with no integratorId or authToken child keeps null for that field.
     */
    private IntegratorDetails parseIntegratorDetails(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
        IntegratorDetails integrator = new IntegratorDetails();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String childName = parser.getName();
            if (childName.equals("integratorId")) {
                integrator.id = readXmlTextNoFail(parser);
            }
            else if (childName.equals("authToken")) {
                integrator.authToken = readXmlTextNoFail(parser);
            }
            else {
                skipTag(parser);
            }
        }

        return integrator;
    }

    /**
     * Writes id and type into the given entitlement; if subscriberInfo appears more than once,
     * later values overwrite earlier ones.
     */
    private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String childName = parser.getName();
            if (childName.equals("id")) {
                entitlement.subscriberId = readXmlTextNoFail(parser);
            }
            else if (childName.equals("type")) {
                entitlement.subscriberType = readXmlTextNoFail(parser);
            }
            else {
                skipTag(parser);
            }
        }
    }

    /**
     * Holds the fields of one error body. The defaults stay when an element is absent, so a
     * missing httpStatus gives 0, which matches no case in any switch and ends in UNKNOWN_ERROR.
     */
    private class ResponseError {
        public int responseCode = 0;
        public String errorCode = "";
        public String errorMessage = "";
    }
}
