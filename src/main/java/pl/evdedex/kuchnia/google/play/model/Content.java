package pl.evdedex.kuchnia.google.play.model;

import pl.evdedex.kuchnia.google.play.library.operation.OperationOwner;
import pl.evdedex.kuchnia.google.play.persistence.Persistable;

/**
 * This represents a basic Content interface
 */
public interface Content<T> extends OperationOwner, Persistable {

    /**
     * The file size of this Content object.
     */
    public long getDownloadSize();

    /**
     * Identifier used as the database primary key for this content; for new instances it is a
     * random UUID string.
     */
    public String getLocalStorageId();
}
