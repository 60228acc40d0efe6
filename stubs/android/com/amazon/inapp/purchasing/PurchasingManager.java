/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchasingManager, answering as a store that
 * sells nothing: no user is signed in, no receipt is owned and every purchase fails.
 */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.List;

public class PurchasingManager {

    private PurchasingManager() {
    }

    /** The signed-in store user, or null when none. */
    public static String getUserId() {
        return null;
    }

    public static List<Receipt> getReceipts() {
        return Collections.emptyList();
    }

    /** The receipt of a completed purchase, or null when the purchase failed. */
    public static Receipt purchase(String sku) {
        return null;
    }
}
