/*
 * Maps purchase kinds between an analytics label, returned by toString, and the notation the
 * viewer uses for entitlements. Lookups scan values() in declaration order and return the first
 * match. UNKNOWN, whose two strings are null, stands for an unmatched viewer notation.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import pl.evdedex.kuchnia.google.play.model.Folio;

public enum PurchaseType
{
    SINGLE("single", "receipt"),
    SUBSCRIPTION("subscription", "subscription"),
    FREE("free", "free"),
    EXTERNAL("external", "integrator"),
    PROMOTION("promotion", "promotion"),
    OTHER("other", "other"),
    UNKNOWN(null, null);

    String _purchaseType;
    String _viewerPurchaseTypeNotation;

    PurchaseType(String purchaseType, String viewerPurchaseTypeNotation)
    {
        _purchaseType = purchaseType;
        _viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
    }

    @Override
    public String toString()
    {
        return _purchaseType;
    }

    public String getViewerPurchaseTypeNotation()
    {
        return _viewerPurchaseTypeNotation;
    }

    public static PurchaseType calculateDownloadEntitlementType(Folio folio)
    {
        // A free folio counts as FREE whatever its entitlement string. Otherwise the entitlement
        // string is looked up, so "receipt" maps to SINGLE and an unlisted string maps to UNKNOWN.
        return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
    }

    public static PurchaseType getPurchaseType(String viewerNotation)
    {
        for (PurchaseType ptEnum : PurchaseType.values())
        {
            // UNKNOWN is checked first because its notation is null, and calling equals on it
            // would throw.
            if ((ptEnum != UNKNOWN) && ptEnum.getViewerPurchaseTypeNotation().equals(viewerNotation))
            {
                return ptEnum;
            }
        }

        return UNKNOWN;
    }

    public static PurchaseType fromString(final String aType)
    {
        PurchaseType retValue = null;
        String normalizedType = aType.trim();

        if (normalizedType != null)
        {
            for(PurchaseType type : PurchaseType.values())
            {
                // The match ignores case, so " Single " is trimmed and matches SINGLE. UNKNOWN's
                // null label never matches, so an unmatched string leaves retValue null.
                if (normalizedType.equalsIgnoreCase(type.toString()))
                {
                    retValue = type;
                    break;
                }
            }
        }

        return retValue;
    }
}
