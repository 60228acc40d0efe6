/*
 * Orders preview loads first by the reason's declaration order, IN_VIEW before MEMORY_PRE_CACHE
 * before DISK_PRE_CACHE. Ties are broken by a sequence number drawn from one counter shared by
 * every generator, so within a reason earlier priorities sort first and no two generated
 * priorities compare equal.
 */
package pl.evdedex.kuchnia.google.play.library.preview;

import java.util.concurrent.atomic.AtomicLong;

public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    // Increasing sequence that orders priorities sharing the same reason; later ones sort after earlier ones.
    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);

    private final LoadReason _reason;
    private final Long _tiebreaker;

    public enum LoadReason {
        IN_VIEW,
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }

    /**
     * Example: (DISK_PRE_CACHE, 1) sorts after (IN_VIEW, 7) because the reason decides first, and
     * (IN_VIEW, 3) sorts before (IN_VIEW, 7). A null argument throws instead of being compared.
     */
    @Override
    public int compareTo(PreviewLoadPriority rhs) {
        int comparisonResult;
        if (rhs != null) {
            comparisonResult = _reason.compareTo(rhs._reason);
            if (comparisonResult == 0) {
                comparisonResult = _tiebreaker.compareTo(rhs._tiebreaker);
            }
        } else {
            throw new IllegalArgumentException("Cannot compare to null.");
        }

        return comparisonResult;
    }

    @Override
    public String toString() {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }

    PreviewLoadPriority(LoadReason reason, Long tiebreaker) {
        _reason = reason;
        _tiebreaker = tiebreaker;
    }

    private static Long getLowestPriorityTiebreaker() {
        return _lowestPriorityTieBreaker.incrementAndGet();
    }

    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason) {
            this._reason = reason;
        }

        /**
         * Each call takes the next counter value, and the first value is 1.
         */
        public synchronized PreviewLoadPriority getNext() {
            return new PreviewLoadPriority(this._reason, PreviewLoadPriority.getLowestPriorityTiebreaker());
        }
    }
}
