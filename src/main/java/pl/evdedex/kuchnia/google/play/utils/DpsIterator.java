/*
 * Iterates a list from a starting index outward, alternating steps above and below it so items
 * nearest the start come first. next returns the item at the current index and then moves on:
 * within the initial block it steps up by one, and past the block getNextIndex alternates between
 * a backward and a forward counter by the parity of the outward step count. Without wrapping, a
 * side that leaves the list gives its turn to the other side; with wrapping, the index folds back
 * into range. After as many outward steps as there are items outside the block, the index becomes
 * -1 and hasNext turns false.
 */
package pl.evdedex.kuchnia.google.play.utils;

import java.util.Iterator;
import java.util.List;

public class DpsIterator<T> implements Iterator<T> {
    public enum TraversalType {
        OUTWARD_HIGH_INDEX_FIRST,   // <initial index>, +1, -1, +2, -2, ...
        OUTWARD_LOW_INDEX_FIRST     // <initial index>, -1, +1, -2, +2, ...
    }

    private final List<T> _list;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    private final int _firstInitialIndex;
    private final int _lastInitialIndex;

    private int _currentIndex = 0;
    /**
     * Lowest and highest index reached so far; each outward step moves one of them one place
     * further from the block.
     */
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;
    /**
     * Number of outward steps taken; its parity picks the side, and next compares it with the
     * count of items outside the block to end the iteration.
     */
    private int _numIterations = 0;

    private DpsIterator(final List<T> list,
                        final int firstIndex,
                        final int lastIndex,
                        final TraversalType traversalType,
                        final boolean wrapsAround) {

        if (null == list) {
            throw new IllegalArgumentException("List must not be null");
        }

        // An empty list skips the range checks; with an initial index of 0, hasNext is false at
        // once because 0 is not below size 0.
        if (!list.isEmpty()) {

            if (firstIndex < 0 || firstIndex >= list.size()) {
                throw new IllegalArgumentException("First index " + firstIndex + " is not contained within the list size "
                        + list.size());
            }

            if (lastIndex < 0 || lastIndex >= list.size()) {
                throw new IllegalArgumentException("Last index " + lastIndex + " is not contained within the list size " +
                        list.size());
            }

            if (lastIndex < firstIndex) {
                throw new IllegalArgumentException("Last index " + lastIndex + " must be greater than or equal to " +
                        "first index " + firstIndex);
            }
        }

        _firstInitialIndex = firstIndex;
        _lastInitialIndex = lastIndex;
        _list = list;
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    /**
     * Starts a traversal whose block is just initialIndex; for example size 5, initial 2,
     * OUTWARD_HIGH_INDEX_FIRST without wrap gives 2, 3, 1, 4, 0.
     */
    public DpsIterator(final List<T> list, final int initialIndex, final TraversalType traversalType, final boolean wrapsAround) {
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    @Override
    public boolean hasNext() {
        return (_currentIndex >= 0 && _currentIndex < _list.size());
    }

    @Override
    public T next() {
        // Callers must check hasNext first; after the end the index is -1 and is passed to get as
        // it stands.
        T item = _list.get(_currentIndex);

        // Need to process all items within our initial range as a block, before traversing
        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {
            ++_currentIndex;
        }
        else {
            switch (_traversalType) {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // Once a step has been taken for every item outside the initial block, -1 ends the iteration.
                    // This bounds a wrapping traversal, which would otherwise cycle forever.
                    _currentIndex = _numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1)
                            ? -1 : getNextIndex();
                    break;

                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return item;
    }

    private int getNextIndex() {
        int index;

        switch (_traversalType) {
            case OUTWARD_LOW_INDEX_FIRST:
                if ((_numIterations++ % 2) == 0) {
                    index = --_backwardCounter;
                } else {
                    index = ++_forwardCounter;
                }
                break;

            case OUTWARD_HIGH_INDEX_FIRST:
                // Even steps go up and odd steps go down, which is why this order visits index+1
                // before index-1.
                if ((_numIterations++ % 2) == 0) {
                    index = ++_forwardCounter;
                } else {
                    index = --_backwardCounter;
                }
                break;

            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        if (index < 0) {
            // Without wrap, the forward counter takes the failed backward turn: size 3, initial 0,
            // high first gives 0, 1, then -1 is replaced by 2.
            if (_wrapsAround) {
                // With wrap, size 3, initial 0, OUTWARD_LOW_INDEX_FIRST turns -1 into 2, giving 0,
                // 2, 1.
                index += _list.size();
            }
            else {
                // Don't wrap around; resume iterating forward
                index = ++_forwardCounter;
            }
        }
        else if (index >= _list.size()) {
            // Past the end: wrap around, or else resume iterating backward
            if (_wrapsAround) {
                index = index % _list.size();
            }
            else {
                index = --_backwardCounter;
            }
        }

        return index;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * Query the index that will be returned on the next call to {@link #next()}
     * @return The next index, if another item is available, or -1 otherwise
     */
    public int getIndexOfNextItem() {
        return (hasNext() ? _currentIndex : -1);
    }
}
