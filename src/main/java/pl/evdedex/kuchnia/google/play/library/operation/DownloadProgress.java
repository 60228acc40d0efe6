/*
 * Holds four byte counters for a download as a value object, with equals and hashCode covering all
 * four. The total is set by the constructor and the downloaded count by a protected setter. The
 * validated and extracted counts change only through override, so they stay 0 unless a caller uses
 * it.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

public class DownloadProgress
{    
    private long _totalBytes = 0;
    private long _bytesDownloaded = 0;
    private long _bytesValidated = 0;
    private long _bytesExtracted = 0;
    
    public DownloadProgress(long totalBytes)
    {
        this._totalBytes = totalBytes;
    }

    protected void setBytesDownloaded(long bytesDownloaded)
    {
        this._bytesDownloaded = bytesDownloaded;
    }

    public long getTotalBytes()
    {
        return _totalBytes;
    }
    
    public long getBytesDownloaded()
    {
        return _bytesDownloaded;
    }
    
    public long getBytesValidated()
    {
        return _bytesValidated;
    }
    
    public long getBytesExtracted()
    {
        return _bytesExtracted;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        
        // Folds each 64-bit count into 32 bits by XORing its upper and lower halves.
        result = prime * result + (int)(_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = prime * result + (int)(_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = prime * result + (int)(_bytesValidated ^ (_bytesValidated >>> 32));
        result = prime * result + (int)(_totalBytes ^ (_totalBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        
        if (obj == null)
        {
            return false;
        }
        else if (getClass() != obj.getClass())
        {
            return false;
        }
        
        DownloadProgress other = (DownloadProgress)obj;
        
        if (_bytesDownloaded != other._bytesDownloaded)
        {
            return false;
        }
        else if (_bytesExtracted != other._bytesExtracted)
        {
            return false;
        }
        else if (_bytesValidated != other._bytesValidated)
        {
            return false;
        }
        else if (_totalBytes != other._totalBytes)
        {
            return false;
        }
        
        return true;
    }

    /**
     * Writes into objectToUpdate, where each null argument keeps this object's own value. Calling
     * a.override(b, null, 500L, null, null) sets b's downloaded count to 500 and copies a's other
     * three counts into b. Note that the parameters list extracted before validated.
     */
    protected void override(DownloadProgress objectToUpdate, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
    {
        objectToUpdate._totalBytes = totalBytes != null ? totalBytes : this._totalBytes;
        objectToUpdate._bytesDownloaded = bytesDownloaded != null ? bytesDownloaded : this._bytesDownloaded;
        objectToUpdate._bytesValidated = bytesValidated != null ? bytesValidated : this._bytesValidated;
        objectToUpdate._bytesExtracted = bytesExtracted != null ? bytesExtracted : this._bytesExtracted;
    }
}
