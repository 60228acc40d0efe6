/*
 * Reads settings built into a raw XML resource into a map keyed by slash-joined element paths.
 * getSettings opens the resource and passes it, with an empty map, to the nested parser. That
 * parser finds the Android element and walks its descendants recursively: elements with text
 * become string entries, Marketplace children record the store named, and Rendition elements under
 * SupportedRenditions add to a shared collection. Failures are logged, and entries added before a
 * failure are kept.
 */
package pl.evdedex.kuchnia.google.play.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.utils.BaseXmlParser;

/**
 * LocalSettingsReader is used to fetch the build-time encoding of app
 * settings from the application-settings.xml resource.
 */
@Singleton
class LocalSettingsReader {
    private Context _context;

    /**
     * Create a new LocalSettingsReader service using the specified context.
     * @param context The context to use internally to read app settings data.
     */
    @Inject public LocalSettingsReader(Context context) {
        this._context = context;
    }

    /**
     * Get the application settings that have been encoded at build time.
     * @return A dictionary of the settings that have been encoded at
     * build time. This dictionary will never be null (if an error occurs,
     * it will be empty), however it may only be partially populated if
     * the underlying settings resource cannot be fully parsed.
     */
    public Map<String, Object> getSettings() {
        // The parser fills this same map in place, so entries added before an exception are still
        // returned.
        Map<String, Object> settings = new HashMap<String, Object>();

        try {
            // Raw resource id of application-settings.xml.
            InputStream appSettingsStream = this._context.getResources().openRawResource(2131034112);
            AppSettingsXmlParser.parseAppSettingsXml(appSettingsStream, settings);
        }
        catch (Resources.NotFoundException nfe) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", nfe);
        }
        catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }
        catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }

        return settings;
    }

    private static class AppSettingsXmlParser extends BaseXmlParser {
        /**
         * The stream is closed once the walk ends, even if the walk throws.
         */
        public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings) throws XmlPullParserException, IOException {
            // Get the parser from the base class.
            XmlPullParser parser = createParser(in);

            parser.nextTag();

            try {
                int eventType = parser.getEventType();

                // The root Settings element is passed over without action, so its children are
                // visited in turn. The loop ends at the first end tag, which is the root's own
                // because each child handler consumes its own end tag.
                while (eventType != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        // Gets the start tag.
                        String name = parser.getName();

                        if (!"Settings".equals(name)) {
                            if ("Android".equals(name)) {
                                processAndroidTag(parser, settings);
                            } else {
                                skipTag(parser);
                            }
                        }
                    }
                    eventType = parser.next();
                }
            }
            finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                }
                catch (Exception e) {
                    // Close failures are ignored.
                }
            }
        }

        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
            // Moves off the Android start tag so the sub-tag loop begins on its first child rather
            // than on Android itself; keys under Android get no prefix.
            parser.next();
            processSubTag(parser, settings, "");
        }

        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String parent) throws XmlPullParserException, IOException {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    if (parent.startsWith("SupportedRenditions") && name.equals("Rendition")) {
                        // Attributes are readable only while the parser sits on the start tag, so
                        // the rendition is read before the text read below moves on.
                        processRenditionTag(parser, settings);
                    }

                    String text = readXmlTextNoFail(parser).trim();

                    if (parent.startsWith("Marketplace") && (name.equals("GooglePlay") || name.equals("Amazon") || name.equals("Samsung"))) {
                        // For example, a GooglePlay element under Marketplace stores Marketplace =
                        // GooglePlay, in addition to any text entry for the element itself.
                        settings.put("Marketplace", name);
                    }

                    if (!Strings.isNullOrEmpty(text)) {
                        // Example: with parent Display/ and an element Width holding 768, the key
                        // is Display/Width and the value is the trimmed string 768.
                        settings.put(parent.concat(name), text);
                    } else {
                        // An element without text is treated as a group, and its children are read
                        // with its name and a slash appended to the prefix.
                        processSubTag(parser, settings, parent.concat(name + "/"));
                    }
                }
                eventType = parser.next();
            }
        }

        @SuppressWarnings("unchecked")
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
            String shortEdgeString = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeString = parser.getAttributeValue(null, "LongEdge");

            if ((shortEdgeString != null) && (longEdgeString != null)) {
                // tryParse returns null rather than throwing, so a non-numeric edge skips the
                // rendition quietly.
                Integer shortEdge = Ints.tryParse(shortEdgeString);
                Integer longEdge = Ints.tryParse(longEdgeString);
                if ((shortEdge != null) && (longEdge != null)) {
                    // SupportedRenditions holds the only non-string value in the map and is
                    // created on the first valid rendition. The cast holds only while no text
                    // setting is stored under that same key.
                    Collection<TargetDimension> supportedRenditions = (Collection<TargetDimension>) settings.get("SupportedRenditions");
                    if (supportedRenditions == null) {
                        supportedRenditions = new ArrayList<TargetDimension>();
                        settings.put("SupportedRenditions", supportedRenditions);
                    }

                    try {
                        // The long edge is passed first. A dimension the constructor rejects is
                        // logged and left out, and parsing carries on.
                        supportedRenditions.add(new TargetDimension(longEdge, shortEdge));
                    } catch (IllegalArgumentException ex) {
                        DpsLog.e(DpsLogCategory.SETTINGS, ex);
                    }
                }
            }
        }
    }
}
