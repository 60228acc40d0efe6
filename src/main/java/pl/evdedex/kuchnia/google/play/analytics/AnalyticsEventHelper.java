package pl.evdedex.kuchnia.google.play.analytics;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.model.Article;

/**
 * Helper class for TrackerService.
 */
public class AnalyticsEventHelper {

    /**
     * Forms the product query for an {@link TrackEvent}. Use only for events that take
     * product information as parameter. This method will produce null for events other than
     * folio purchase start and folio purchase complete.
     *
     * @param trackEvent Given track event.
     * @return Properly formatted product query.
     */
    public static String getProductsString(TrackEvent trackEvent) {
        // Stays null for every event that is neither a purchase start nor a purchase complete.
        String products = null;

        if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) || trackEvent.eventTypes
                .contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            // Locale.US makes the format independent of the device locale. Example:
            // "purchaseType;productId".
            products = String.format(Locale.US, "%s;%s", trackEvent.purchaseType, trackEvent.productId);

            // Only add marketplace if it's not null/empty.
            if (trackEvent.marketplace != null && !Strings.isNullOrEmpty(trackEvent.marketplace.toString())) {
                // The marketplace is joined with a dot, not a semicolon, so the result reads
                // "type;product.market".
                products = String.format(Locale.US, "%s.%s", products, trackEvent.marketplace.toString());
            }

            if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                // Purchase Complete requires additional product information of price and quantity.
                products = String.format(Locale.US, "%s;%d;%s", products, trackEvent.units, Strings.nullToEmpty
                        (trackEvent.price));
            }
        }
        return products;
    }

    public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
        // Micros are millionths of the unit, so "4990000" gives 4.99. A non-numeric string throws
        // NumberFormatException.
        Double price = Double.parseDouble(priceAmountMicros) / 1000000;
        // Up to six fraction digits are kept and trailing zeros are dropped: 4.99 stays "4.99" and
        // 5.0 becomes "5". The separator follows the default locale.
        DecimalFormat formatter = new DecimalFormat("#.######");
        return formatter.format(price);
    }

    /**
     * Returns the locale of the localized price (for instance 4.99 USD),
     * for instance if the price is in US dollars, the locale of US will
     * be returned.
     *
     * @param localizedPrice A formatted price; may be null.
     * @return Locale matching the currency symbol, or the app's configured locale as fallback.
     */
    private static Locale getLocaleOfFormattedPrice(String localizedPrice) {
        // This locale is the fallback when the symbol matches no locale or the price is null.
        Locale locale = MainApplication.getAppContext().getResources().getConfiguration().locale;

        if (localizedPrice != null) {
            // Digits, dots, commas, whitespace and '+' are removed, so "4,99 zł" leaves "zł".
            String symbol = localizedPrice.replaceAll("[0-9.,\\s+]", "");

            for (Locale currentLocale : NumberFormat.getAvailableLocales()) {
                // Both the localized symbol and the default-locale symbol are compared. The first
                // matching locale wins, so a symbol shared by several currencies resolves by the
                // order of available locales.
                if (NumberFormat.getCurrencyInstance(currentLocale)
                        .getCurrency()
                        .getSymbol(currentLocale)
                        .equals(symbol) ||
                        NumberFormat.getCurrencyInstance(currentLocale)
                                .getCurrency()
                                .getSymbol()
                                .equals(symbol)) {
                    return currentLocale;
                }
            }

            // Logged only for a non-null price that matched no locale. A null price falls back
            // without logging.
            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "Could not detect locale of formatted price: %s; The following fallback locale " +
                            "will be used: %s.", localizedPrice, locale.toString());
        }
        return locale;
    }

    /**
     * Parses a formatted price such as 4.99 USD and returns the
     * ISO-4217 currency code for instance EUR for a format price for
     * a product purchase in Germany. Falls back to the currency of the
     * app's configured locale in case the currency cannot be parsed.
     *
     * @param localizedPrice A formatted price, for instance 4.99 USD.
     * @return Currency ISO-4217 currency code for the given localizedPrice.
     */
    public static String getCurrencyCodeFromFormattedPrice(String localizedPrice) {
        Locale locale = getLocaleOfFormattedPrice(localizedPrice);
        return NumberFormat
                .getCurrencyInstance(locale)
                .getCurrency()
                .getCurrencyCode();
    }

    /**
     * Given a localized price such as 4.99 United States dollars, it returns
     * only the pure price part such as 4.99.
     *
     * @param localizedPrice Localized price of the format 4.99 United States dollars.
     * @return Pure number format such as 4.99.
     */
    public static String getPriceFromFormattedPrice(String localizedPrice) {
        String price = null;
        if (localizedPrice != null) {
            localizedPrice = localizedPrice.trim();
            String currencySymbol = localizedPrice.replaceAll("[0-9.,\\s+]", "");
            // When the symbol is empty (a bare number), indexOf returns 0 and the whole trimmed
            // string is kept.
            int currencySymbolIndex = localizedPrice.indexOf(currencySymbol);
            if (currencySymbolIndex == 0) {
                // The symbol is in front, so the price follows it: "$4.99" gives "4.99".
                price = localizedPrice.substring(currencySymbol.length()).trim();
            } else {
                // The symbol follows the number: "4,99 zł" gives "4,99". The comma is then turned
                // into a dot.
                price = localizedPrice.substring(0, currencySymbolIndex).trim();
            }
            // Every comma becomes a dot, so "1,234.50" becomes "1.234.50".
            price = price.replaceAll(",", ".");
        }
        return price;
    }

    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioSupportedOrientations,
                                                              AnalyticsOrientation deviceOrientation) {
        // Folios with any other supported orientation keep the device orientation unchanged.
        AnalyticsOrientation folioOrientation = deviceOrientation;
        if (folioSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            // Only the flipped state of the device carries over; the axis is forced to the one the
            // folio supports.
            if (deviceOrientation.isFlipped()) {
                folioOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
            } else {
                folioOrientation = AnalyticsOrientation.LANDSCAPE;
            }
        } else if (folioSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            if (deviceOrientation.isFlipped()) {
                folioOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
            } else {
                folioOrientation = AnalyticsOrientation.PORTRAIT;
            }
        }
        return folioOrientation;
    }

    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedEvent, TrackEvent
            freshTrackEvent) {
        // The network status is updated for all cached events.
        cachedEvent.networkStatus = freshTrackEvent.networkStatus;

        // Only the first event type decides; an empty list throws.
        if (TrackEventType.isFolioRelatedEvent(cachedEvent.eventTypes.get(0))) {
            // For folio related events the orientation is adjusted to the folio's supported
            // orientations.
            cachedEvent.orientation = getOrientationForFolio(cachedEvent.folioSupportedOrientations,
                    freshTrackEvent.orientation);
        } else {
            // else for all other events, orientation is the current orientation
            cachedEvent.orientation = freshTrackEvent.orientation;
        }
    }

    public static String getOmniturePageName(TrackEvent event) {
        String pageName = event.getName();
        if (!Strings.isNullOrEmpty(event.folioName)) {
            // The stack is added only when a folio name exists; stackTitle takes precedence over
            // stackId.
            pageName = pageName + " | " + event.folioName;
            if (!Strings.isNullOrEmpty(event.stackTitle)) {
                pageName = pageName + " | " + event.stackTitle;
            } else if (!Strings.isNullOrEmpty(event.stackId)) {
                pageName = pageName + " | " + event.stackId;
            }
        }
        return pageName;
    }

    public static String getEventContext(TrackEvent event) {
        String eventContext = null;
        String eventShortName = event.eventTypes.get(0)
                .getShortEventName();
        if (eventShortName != null && eventShortName.length() > 0) {
            // Each part is cut to a fixed budget of UTF-8 bytes, not characters.
            eventContext = trim(eventShortName, 10);
            boolean showVerboseInformation = true;
            if (!Strings.isNullOrEmpty(event.folioName)) {
                eventContext = eventContext + " | " + trim(event.folioName, 27);
                if (!Strings.isNullOrEmpty(event.stackTitle)) {
                    eventContext = eventContext + " | " + trim(event.stackTitle, 25);
                } else if (!Strings.isNullOrEmpty(event.stackId)) {
                    eventContext = eventContext + " | " + trim(event.stackId, 25);
                } else {
                    // Without stack title or stack id, screen and overlay details are left out.
                    showVerboseInformation = false;
                }

                if (showVerboseInformation) {
                    if (!Strings.isNullOrEmpty(event.screenId)) {
                        // Screen ids are cut to 3 bytes, so longer ids are shortened.
                        eventContext = eventContext + " | " + trim(event.screenId, 3);
                    }
                    if (!Strings.isNullOrEmpty(event.overlayName)) {
                        eventContext = eventContext + " | " + trim(event.overlayName, 25);
                    }
                }
            }
        }
        return eventContext;
    }

    /**
     * Returns the longest prefix of s whose UTF-8 encoding fits in length bytes, and never splits
     * a character. It returns "" if UTF-8 is unavailable.
     */
    private static String trim(String s, int length) {
        String retVal = "";
        try {
            byte[] utf8 = s.getBytes("UTF-8");

            if (utf8.length > length) {
                int encodedLen = 0;
                int inputIndex = 0;
                do {
                    // The byte at encodedLen is taken as a lead byte, and its high bits give the
                    // size of the sequence added.
                    if ((utf8[encodedLen] & 0x80) == 0) {
                        encodedLen += 1;
                    } else if ((utf8[encodedLen] & 0xE0) == 0xC0) {
                        encodedLen += 2;
                    } else if ((utf8[encodedLen] & 0xF0) == 0xE0) {
                        encodedLen += 3;
                    } else {
                        encodedLen += 4;
                    }
                    // inputIndex is the UTF-16 index after the characters that fit in full, so a
                    // 4-byte character moves it two chars on in s.
                    if (encodedLen <= length) {
                        inputIndex = s.offsetByCodePoints(inputIndex, 1);
                    }
                } while (encodedLen <= length);

                retVal = s.substring(0, inputIndex);
            } else {
                retVal = s;
            }
        } catch (UnsupportedEncodingException e) {
        }
        return retVal;
    }

    /*
    This function tries to calculate if the applicationEventCode will result in saving any data to disk.
     */
    public static boolean isPersistedData(int applicationEventCode) {
        // Only these application event codes count as persisted.
        return applicationEventCode == 2 ||
                applicationEventCode == 30 ||
                applicationEventCode == 18 ||
                applicationEventCode == 3 ||
                applicationEventCode == 33 ||
                applicationEventCode == 42 ||
                applicationEventCode == 25;

    }

    /**
     * This function translates the screen index within an article, applying reverse indexing
     * of the article's tiles for right binding folios.
     *
     * @param orderIndex         screen index within the article.
     * @param article            given article.
     * @param isPortraitModality portrait/landscape modality.
     * @return layout index
     */
    public static int adjustScreenIndexForRightBinding(int orderIndex,
                                                       Article article,
                                                       boolean isPortraitModality) {
        int layoutIndex = orderIndex;
        if (isPortraitModality) {
            if (article.getPortraitTiles() != null) {
                // Mirrors the index: with 5 portrait tiles, index 0 becomes 4. Without tiles the
                // index is left as it is.
                layoutIndex = article.getPortraitTiles().size() - 1 - orderIndex;
            }
        } else {
            if (article.getLandscapeTiles() != null) {
                layoutIndex = article.getLandscapeTiles().size() - 1 - orderIndex;
            }
        }
        return layoutIndex;
    }
}
