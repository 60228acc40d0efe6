/*
 * Hands out XML pull parsers, preferring the platform's own parser and falling back to a factory
 * made once inside a lazily created, lock-guarded single instance.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {

    private XmlPullParserFactory _factory = null;

    private static PullParserFactory _instance = null;

    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // Factory creation failure becomes unchecked, so getInstance throws and leaves the
            // instance unset for a later retry.
            throw new RuntimeException(e);
        }
    }

    public static synchronized PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }

    public XmlPullParser buildParser() {
        XmlPullParser result = null;
        try {
            try {
                result = Xml.newPullParser();
            } catch (AssertionError err) {
                // ignore, just continue to the default implementation.
            }

            // Reached when the platform call threw an AssertionError; factory errors are rethrown
            // unchecked.
            if (result == null) {
                result = _factory.newPullParser();
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
