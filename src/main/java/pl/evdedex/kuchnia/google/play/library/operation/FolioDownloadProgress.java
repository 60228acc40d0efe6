/*
 * Download progress extended with the current folio download stage and a count of requested bytes.
 * Updates go through cloneForUpdate, which builds a new object and takes each value from its
 * argument, or from this object when that argument is null. equals and hashCode cover both added
 * fields on top of the base ones.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

public class FolioDownloadProgress extends DownloadProgress
{
    public enum State
    {
        QUOTA_PENDING, QUOTA, ENTITLEMENT, METADATA, DOWNLOADING, NONCE, COMPLETED;
    }

    /**
     * New progress starts at QUOTA_PENDING until an update passes another state.
     */
    private State _state = State.QUOTA_PENDING;

    private long _totalRequestedBytes = 0;

    public FolioDownloadProgress(long totalBytes)
    {
        super(totalBytes);
    }

    public State getState()
    {
        return _state;
    }

    public long getTotalRequestedBytes()
    {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // Folds the 64-bit count into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!super.equals(obj))
            return false;
        // Requires an exact class match, so a subclass instance never equals a
        // FolioDownloadProgress.
        if(getClass() != obj.getClass())
            return false;
        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if(_state != other._state)
            return false;
        if(_totalRequestedBytes != other._totalRequestedBytes)
            return false;
        return true;
    }

    public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long bytesDownloaded,
            Long bytesVerified, Long deletedBytes, State state)
    {
        FolioDownloadProgress folioDownloadProgress;
        // Example: cloneForUpdate(null, 500L, null, null, null, DOWNLOADING) keeps the current
        // total, sets requested bytes to 500 and the state to DOWNLOADING, and copies the
        // remaining base values.
        folioDownloadProgress = new FolioDownloadProgress(totalBytes != null ? totalBytes : getTotalBytes());
        // Base fields are filled by DownloadProgress.override first, then the two fields declared
        // here.
        super.override(folioDownloadProgress, totalBytes, bytesDownloaded, bytesVerified, deletedBytes);
        override(folioDownloadProgress, totalRequestedBytes, state);
        return folioDownloadProgress;
    }

    protected void override(FolioDownloadProgress target, Long totalRequestedBytes, State state)
    {
        // A null argument keeps this object's current value.
        target._totalRequestedBytes = totalRequestedBytes != null ? totalRequestedBytes :
                                      _totalRequestedBytes;
        target._state = state != null ? state : _state;
    }
}
