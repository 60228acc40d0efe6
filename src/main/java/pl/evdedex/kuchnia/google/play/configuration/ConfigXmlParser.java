/*
 * Parses the endpoint router's XML reply into a flat string map. parseViewerRoles expects a result
 * root and merges what parseApis and parseEndpoints return. parseApis keeps the highest API
 * version within the supported range and asks parseApi for its sign-in URL. Every loop stops at
 * the first end tag it meets, so each branch must leave the parser on its own child's end tag. IO
 * and pull-parser errors surface as ConfigParserException, and the input stream is closed in all
 * cases.
 */
package pl.evdedex.kuchnia.google.play.configuration;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.evdedex.kuchnia.google.play.configuration.exceptions.ConfigParserException;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.utils.BaseXmlParser;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;

@Singleton
class ConfigXmlParser extends BaseXmlParser {
    /**
     * Inclusive bounds on the api version attribute that parseApis will accept, here 1 through 2.
     */
    private int _minimumSupportedApiVersion = 1;
    private int _maximumSupportedApiVersion = 2;
    @Inject public ConfigXmlParser() {}

    public Map<String, String> parseViewerRoles(InputStream in) throws ConfigParserException {
        Map<String, String> results = new HashMap<String, String>();

        try {
            // Get the parser from the base class.
            XmlPullParser parser = this.createParser(in);

            parser.nextTag();
            // A root element other than result throws here and is rethrown below as
            // ConfigParserException.
            parser.require(XmlPullParser.START_TAG, null, "result");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // Gets the start tag.
                    String name = parser.getName();

                    if (name.equals("apis")) {
                        // Because of putAll, a key from a later section overwrites the same key
                        // from an earlier one.
                        results.putAll(this.parseApis(parser));
                    }
                    else if (name.equals("endpoints")) {
                        results.putAll(this.parseEndpoints(parser));
                    }
                    else {
                        DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name);
                        skipTag(parser);
                    }
                }
            }
        }
        catch (IOException e) {
            throw new ConfigParserException(e);
        }
        catch (XmlPullParserException xmle) {
            throw new ConfigParserException(xmle);
        }
        finally {
            try {
                if (in != null) {
                    // The stream is closed even on success, so callers cannot reuse it after this
                    // returns.
                    in.close();
                }
            }
            catch (Exception e) {
                // Close failures are ignored.
            }
        }

        return results;
    }

    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> endpoints = new HashMap<String, String>();
        parser.require(XmlPullParser.START_TAG, null, "endpoints");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Each child tag name becomes a key and its text the value; repeated names keep
                // the last text.
                endpoints.put(parser.getName(), readXmlTextNoFail(parser));
            }
        }

        return endpoints;
    }

    private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {
        Map<String, String> apis = new HashMap<String, String>();
        String serviceAuthUrl = null;
        // Highest version accepted so far. Starting at 0 means the first in-range api is taken
        // until a higher one appears.
        int currentVersion = 0;
        parser.require(XmlPullParser.START_TAG, null, "apis");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();

                if (name.equals("api")) {
                    String apiVersion = parser.getAttributeValue(null, "version");
                    int version = -1;

                    try {
                        // A missing or non-numeric attribute leaves version at -1, which fails the
                        // range check and is logged as unsupported.
                        version = Integer.parseInt(apiVersion);
                    }
                    catch (NumberFormatException nfe) {
                        DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", apiVersion);
                    }

                    // Example with versions 2, 1, 3 in that order: 2 is taken, 1 is skipped
                    // because it is not above 2, and 3 is skipped because it exceeds the maximum,
                    // so version 2's URL is kept. Versions above the maximum are skipped without a
                    // warning.
                    if (this._minimumSupportedApiVersion <= version && version > currentVersion && version <= this._maximumSupportedApiVersion) {
                        // The newer version's result replaces the earlier URL even when it is null
                        // or empty, in which case no sign-in entries are added below.
                        serviceAuthUrl = this.parseApi(parser);
                        currentVersion = version;
                    }
                    else {
                        if (this._minimumSupportedApiVersion > version) {
                            DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", apiVersion);
                        }
                        skipTag(parser);
                    }
                }
                else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name);
                    skipTag(parser);
                }
            }
        }

        if (!Strings.isNullOrEmpty(serviceAuthUrl)) {
            // Both entries are written together, so the version entry exists whenever the URL
            // entry does.
            apis.put("external_signin", serviceAuthUrl);
            apis.put("external_signin_version", Integer.toString(currentVersion));
        }
        else {
            DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
        }

        return apis;
    }

    private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
        String host = null;
        String path = null;
        String authUrl = null;
        parser.require(XmlPullParser.START_TAG, null, "api");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();

                if (name.equals("serviceHost")) {
                    host = readXmlTextNoFail(parser);
                }
                else if (name.equals("servicePath")) {
                    path = readXmlTextNoFail(parser);
                }
                else if (name.equals("serviceAuthURL")) {
                    authUrl = readXmlTextNoFail(parser);
                }
                else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name);
                    skipTag(parser);
                }
            }
        }

        // An explicit serviceAuthURL takes precedence. Otherwise host and path are joined, with a
        // missing path treated as empty, and null is returned when there is no host either.
        if (Strings.isNullOrEmpty(authUrl)) {
            if (!Strings.isNullOrEmpty(host)) {
                authUrl = UriUtils.combinePathParts(host, Strings.nullToEmpty(path));
            }
        }

        return authUrl;
    }
}
