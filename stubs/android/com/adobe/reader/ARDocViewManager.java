/*
 * Stand-in for the second PDF engine's document view manager; the app only passes it along.
 */
package com.adobe.reader;

public class ARDocViewManager {
}
