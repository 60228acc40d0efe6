/*
 * Static helpers that subclasses use to read XML with an XmlPullParser. createParser builds a
 * parser over a stream with namespace processing off. The readXml* and readTextAs* methods consume
 * the text of the element the parser currently sits on, and skipTag moves past a whole element.
 * The convert* helpers turn the possibly null text into numbers or booleans, using a fallback for
 * null. parseDateString turns timestamp strings into Dates through one shared formatter guarded by
 * a lock.
 */
package pl.evdedex.kuchnia.google.play.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
    /**
     * SimpleDateFormat is not thread-safe, so this single shared instance is used by one caller of
     * parseDateString at a time.
     */
    private static final DateFormat _dateParser;

    static {
        // The pattern's Z expects an RFC 822 offset such as +0200, so parse rewrites the input
        // before delegating. A trailing Z becomes GMT, e.g. "2014-05-01T10:00:00Z" becomes
        // "2014-05-01T10:00:00GMT", which Z also accepts when parsing. Otherwise a colon followed
        // by exactly two final digits is removed, e.g. "+02:00" becomes "+0200".
        _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
            @Override
            public Date parse(String dateString, ParsePosition pos) {
                if (dateString.endsWith("Z")) {
                    dateString = dateString.substring(0, dateString.length() - 1) + "GMT";
                    return super.parse(dateString, pos);
                } else {
                    dateString = dateString.replaceFirst(":(?=[0-9]{2}$)", "");
                    return super.parse(dateString, pos);
                }
            }
        };

    }

    /**
     * With namespaces off, element names come back exactly as written, including any prefix. The
     * null encoding lets the parser detect the encoding from the stream.
     */
    protected static XmlPullParser createParser(InputStream input) throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(input, null);
        return parser;
    }

    /**
     * Call with the parser on a START_TAG. If the next event is TEXT, that text is returned and
     * nextTag moves to the closing tag. For an empty element such as <a></a> the next event is
     * END_TAG, so the method returns null with the parser already on that end tag.
     */
    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = null;
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }

    /**
     * Same as readXmlText, but an empty element yields "" instead of null.
     */
    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = readXmlText(parser);
        if (text == null) {
            text = "";
        }
        return text;
    }

    /**
     * An empty element gives 0, while non-numeric text throws NumberFormatException from
     * Integer.parseInt.
     */
    protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToInt(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean fallback) throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser), fallback);
    }

    /**
     * Call with the parser on a START_TAG: the counter starts at 1 for that tag and reaches 0 on
     * its matching END_TAG. For <a><b/></a>, START b gives 2, END b gives 1 and END a gives 0.
     * Text and other events do not change the count.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int tagsToSkip = 1;
        while (tagsToSkip != 0) {
            switch (parser.next()) {
                case (XmlPullParser.START_TAG):
                    ++tagsToSkip;
                    break;
                case (XmlPullParser.END_TAG):
                    --tagsToSkip;
                    break;
            }
        }
    }

    /**
     * Only null yields the fallback; "" or non-numeric text throws NumberFormatException.
     */
    public static long convertToLong(String stringValue, long fallback) {
        return stringValue != null ? Long.parseLong(stringValue) : fallback;
    }

    public static int convertToInt(String stringValue, int fallback) {
        return stringValue != null ? Integer.parseInt(stringValue) : fallback;
    }

    public static int convertToInt(String stringValue) {
        return convertToInt(stringValue, 0);
    }

    public static boolean convertToBoolean(String stringValue) {
        return convertToBoolean(stringValue, false);
    }

    /**
     * Only the exact lowercase "true" is true, so "TRUE" or "1" give false. The fallback applies
     * only to null.
     */
    public static boolean convertToBoolean(String stringValue, boolean fallback) {
        return stringValue != null ? stringValue.equals("true") : fallback;
    }

    /**
     * null or "" returns null without touching the formatter. Otherwise the lock lets one thread
     * at a time use the shared formatter, and unparseable text throws ParseException.
     */
    public static Date parseDateString(String dateString) throws ParseException {
        if (dateString != null && !dateString.isEmpty()) {
            synchronized (_dateParser) {
                return _dateParser.parse(dateString);
            }
        }
        return null;
    }
}
