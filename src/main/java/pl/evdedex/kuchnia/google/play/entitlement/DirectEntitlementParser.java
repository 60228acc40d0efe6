/*
 * Builds the XML credentials body sent to the sign-in endpoint and reads the sign-in reply into a
 * DirectEntitlementResponse. Parsing relies on createParser, readXmlTextNoFail and skipTag from
 * BaseXmlParser. Any I/O, XML or number error is rethrown as DirectEntitlementParserException.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.evdedex.kuchnia.google.play.utils.BaseXmlParser;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser {
	@Inject
	DirectEntitlementParser() {
	}

	public String createCredentialsPayload(String username, String password) throws DirectEntitlementParserException {
		// Null arguments become empty strings and markup characters are escaped, so a username of
		// a<b is written as a&lt;b inside the emailAddress element.
		Escaper escaper = XmlEscapers.xmlContentEscaper();
		return String.format((java.util.Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", escaper.escape(username == null ? "" : username), escaper.escape(password == null ? "" : password));
	}

	public DirectEntitlementResponse parseSignInResponse(InputStream xmlSource) throws DirectEntitlementParserException {
		DirectEntitlementResponse parsedResult = new DirectEntitlementResponse();

		// A null stream yields the default response: code -1, a null token and a null errorCode.
		if (xmlSource != null) {
			try {
				XmlPullParser parser = createParser(xmlSource);
				// Reads events until next returns the first END_TAG; only START_TAG events are
				// examined.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String rootName = parser.getName();
						if (rootName.equals("result")) {
							// If the attribute is missing or is not a number, parseInt throws
							// NumberFormatException, which is wrapped below.
							parsedResult.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
							parsedResult.errorCode = parser.getAttributeValue(null, "errorCode");

						} else if(rootName.equals("authToken")) {
							parsedResult.token = readXmlTextNoFail(parser);

						} else {
							skipTag(parser);
							
						}
					}
				}
			}  catch (IOException ex) {
				throw new DirectEntitlementParserException(ex);
			} catch (XmlPullParserException ex) {
				throw new DirectEntitlementParserException(ex);
			} catch (NumberFormatException ex) {
				throw new DirectEntitlementParserException(ex);
			} finally {
				// The stream is closed on every path, and a failure from close is ignored so it
				// cannot replace the parse result or the exception already thrown.
				if (xmlSource != null){
					try { 
						xmlSource.close(); 
					} catch (Exception e) { 
					}
				}
			}
		}

		return parsedResult;
	}
}
