/*
 * Static collection helpers. The one shown copies a SparseArray's values into an insertion-ordered
 * set.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.util.SparseArray;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for collections.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A new, mutable set of the array's values, in key order.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
        // LinkedHashSet keeps key order. A value stored under two keys appears once, at its first
        // position.
        Set<T> result = new LinkedHashSet<T>();
        for (int i = 0; i < array.size(); i++) {
            result.add(array.valueAt(i));
        }
        return result;
    }
}
