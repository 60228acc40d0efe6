/*
 * Stand-in for the Amazon in-app purchasing SDK's Item: only its item types, which the app reads.
 */
package com.amazon.inapp.purchasing;

public class Item {
    public enum ItemType {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION
    }
}
