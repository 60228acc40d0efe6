/*
 * Holds an immutable, serializable scroll position of four ints plus a flag that sets the
 * BEGINNING marker apart from a real position at zero. Equality, hashing and the text form all
 * take that flag into account.
 */
package pl.evdedex.kuchnia.google.play.model;

import java.io.Serializable;

/**
 * Where a folio or an article is scrolled to: the x offset and the first, last and focused item
 * indices. BEGINNING marks a position that was never placed; it reads as index 0 but is not equal
 * to a real position at index 0, so a right-bound folio can tell "not yet placed" from "at the
 * first display index".
 */
public class ScrollPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only instance with the flag set, since the constructor that sets it is private.
     * It equals no position built through the public constructor, not even ScrollPosition(0, 0, 0,
     * 0).
     */
    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0, true);

    private final int _x;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;
    private final boolean _isBeginning;

    public ScrollPosition(int x, int firstIndex, int lastIndex, int focusIndex) {
        this(x, firstIndex, lastIndex, focusIndex, false);
    }

    private ScrollPosition(int x, int firstIndex, int lastIndex, int focusIndex, boolean isBeginning) {
        _x = x;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
        _isBeginning = isBeginning;
    }

    public int getX() {
        return _x;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScrollPosition)) {
            return false;
        }
        ScrollPosition other = (ScrollPosition) o;
        // The flag is compared too, so BEGINNING and new ScrollPosition(0, 0, 0, 0) are unequal
        // although every getter returns 0 for both.
        return _x == other._x && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex
                && _focusIndex == other._focusIndex && _isBeginning == other._isBeginning;
    }

    @Override
    public int hashCode() {
        // Folds the four ints with the usual 31 multiplier and then adds 1 for the flag. BEGINNING
        // hashes to 1, while a real all-zero position hashes to 0.
        return ((_x * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex + (_isBeginning ? 1 : 0);
    }

    @Override
    public String toString() {
        // BEGINNING prints without numbers, since all of its numbers are zero.
        return _isBeginning ? "[ScrollPosition BEGINNING]"
                : "[ScrollPosition x=" + _x + " first=" + _firstIndex + " last=" + _lastIndex + " focus=" + _focusIndex + "]";
    }
}
