/*
 * Persists, through ORMLite, a named section tied to a folio, and keeps an in-memory signaling map
 * of its parts keyed by part id. A section is built from a descriptor and cached by postConstruct.
 * Later, updateWith refreshes its server version, marks it unsaved and dispatches the change
 * outside the write lock. Name and folio are read under the read lock, while the parts map has no
 * database column and is not guarded by these locks. Sections sort by name, with a null name
 * treated as empty.
 */
package pl.evdedex.kuchnia.google.play.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.model.vo.SectionDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingHashMap;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;
import pl.evdedex.kuchnia.google.play.utils.ModificationKey;

/**
 * A named group of a folio's parts that is downloaded and updated as one. Its parts are not stored
 * with it: the folio hands them back when it loads its parts.
 */
@DatabaseTable(tableName = "section")
public class Section extends ContentImpl<Section> implements Comparable<Section> {
/*
 Fields
 ======
*/
    static Dao<Section, String> _dao = null;

    /**
     * Set by Dagger static injection. getDao needs it before its first call.
     */
    @Inject static PersistenceManager _persistenceManager;

    @DatabaseField(columnName = "name")
    private String _name;

    @DatabaseField(columnName = "folioId", foreign = true)
    Folio _folio;

    private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();

/*
 Methods
 =======
*/
    public static Dao<Section, String> getDao() throws SQLException {
        // The DAO is created on the first call and reused afterwards. _persistenceManager must
        // already be injected by then, or this line throws a NullPointerException.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Section.class);
        }
        return _dao;
    }

    /**
     * Necessary for ORMLite
     */
    Section() {
    }

    /**
     * A Section should be created by the FolioFactory
     */
    Section(SectionDescriptor sectionDescriptor, Folio folio) {
        super(NEW_INSTANCE);
        _name = sectionDescriptor.name;
        _folio = folio;
        _currentServerVersion = safeAssign(sectionDescriptor.serverVersion);
    }

    @Override
    public void postConstruct() {
        // Registers the section in the class cache before the superclass runs its own
        // post-construction work.
        addToCache(Section.class);
        super.postConstruct();
    }

    public boolean updateWith(ModificationKey key, SectionDescriptor sectionDescriptor) {
        // Only a holder of an accepted modification key may change the section. Any other key
        // throws an exception instead of being ignored.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // A descriptor with no server version, or with the one already held, leaves the section
        // untouched and returns false, so no change signal is sent.
        if (sectionDescriptor.serverVersion == null || sectionDescriptor.serverVersion == getCurrentServerVersion()) {
            return false;
        }
        // Changes are collected under the lock but dispatched after unlocking, so listeners that
        // read the section do not run while the write lock is held.
        List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
        _writeLock.lock();
        try {
            changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, sectionDescriptor.serverVersion));
            _currentServerVersion = sectionDescriptor.serverVersion;
            // Clearing the flag marks the section as not yet saved.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        _changedSignal.dispatch(changes);
        return true;
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    public Folio getFolio() {
        _readLock.lock();
        try {
            return _folio;
        } finally {
            _readLock.unlock();
        }
    }

    public void associateFolio(Folio folio) {
        // A null folio is ignored rather than clearing the association.
        if (folio == null) {
            return;
        }
        _writeLock.lock();
        try {
            // Only a different folio object marks the section unsaved. Associating the same folio
            // again leaves it as it was.
            if (_folio != folio) {
                _folio = folio;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        return _parts;
    }

    public void addPart(FolioPart<?> part) {
        // Parts are keyed by id, so adding a second part with the same id replaces the first.
        _parts.put(part.getId(), part);
    }

    public void removePart(FolioPart<?> part) {
        // Removes the entry only when it is this very object, so an older part cannot evict a
        // newer one registered under the same id.
        if (_parts.get(part.getId()) == part) {
            _parts.remove(part.getId());
        }
    }

    /**
     * The sum of its parts' download sizes.
     */
    @Override
    public long getDownloadSize() {
        long size = 0;
        for (FolioPart<?> part : _parts.values()) {
            // Negative part sizes count as 0. For example, parts of 100, -1 and 50 give 150, not
            // 149.
            size += Math.max(0, part.getDownloadSize());
        }
        return size;
    }

    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Sections are downloaded in name order; the default section ("") comes first.
     */
    @Override
    public int compareTo(Section other) {
        // Null names compare as empty, so a nameless section sorts before one named "a".
        String name = getName() == null ? "" : getName();
        String otherName = other.getName() == null ? "" : other.getName();
        return name.compareTo(otherName);
    }

    @Override
    public String toString() {
        return "[Section " + _name + "]";
    }
}
