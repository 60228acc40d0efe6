/*
 * Shared base for the pieces of a folio that are stored through ORMLite, with each read and write
 * guarded by the inherited read and write locks. Each part links to one Folio and, optionally, one
 * Section. associateFolio, associateSection and orphan keep those links and the parents' part maps
 * in step, and mark the object unpersisted when a link changes. Rows loaded from the database hold
 * only id stubs for their folio and section, so _getFolio and _getSection fetch the full objects
 * once, on first use. canUpdate, compareTo and updateInstallationWith drive update checks,
 * download ordering and installation bookkeeping.
 */
package pl.evdedex.kuchnia.google.play.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleInstallationDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.DownloadPriority;
import pl.evdedex.kuchnia.google.play.utils.ModificationKey;

public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>> {
/*
 Fields
 ======
*/
    @DatabaseField (columnName = "id")
    protected String _id = null;

    protected String _serverId = null;

    /**
     * Stays false until the folio stub has been replaced by the full row. Instances built by
     * ORMLite start false, while the NewInstanceKey constructor sets it true.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * As a foreign field, only the folio's id goes into the folioId column, so reads go through
     * _getFolio to reach the full object; _haveLoadedSection plays the same role for _section.
     */
    @DatabaseField (columnName = "folioId", foreign = true)
    protected Folio _folio = null;

    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

    @DatabaseField (columnName = "section", foreign = true)
    protected Section _section = null;

    /**
     * A value of -1 means the size is not known yet. The existing baselines start at the same
     * sentinel, so canUpdate compares -1 with -1 until either side is set.
     */
    @DatabaseField (columnName = "downloadSize")
    protected long _downloadSize = -1;

    @DatabaseField (columnName = "uncompressedSize")
    protected long _uncompressedSize = -1;

    @DatabaseField (columnName = "md5")
    protected String _md5 = null;

    @DatabaseField (columnName = "downloadPriority")
    protected DownloadPriority _downloadPriority = DownloadPriority.LOW;

    /**
     * Baselines that canUpdate compares against _downloadSize, _uncompressedSize and _md5. For
     * example, a _downloadSize of 500 against an existingDownloadSize of -1 makes canUpdate return
     * true.
     */
    protected long existingDownloadSize = -1;
    protected long existingUncompressedSize = -1;
    protected String existingMd5 = null;

/*
 Methods
 =======
*/
    FolioPart() {
    }

    /**
     * Both load flags are set true because a new instance receives real folio and section objects
     * rather than id stubs, so _getFolio and _getSection must not query for them.
     */
    public FolioPart(ContentImpl.NewInstanceKey key) {
        super(key);

        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
    }

    /**
     * Looks in the Article table first and falls back to the OtherFolioPart table, so an id
     * present in both resolves to the Article. Returns null when neither table has the id, and DAO
     * failures propagate as SQLException.
     */
    public static FolioPart<?> queryForId(String folioPartId) throws SQLException {
        FolioPart<?> folioPart = null;

        folioPart = Article.getDao().queryForId(folioPartId);

        if(folioPart == null) {
            folioPart = OtherFolioPart.getDao().queryForId(folioPartId);
        }

        return folioPart;
    }

    /**
     * Associate the FolioPart with a Section
     * @param section The Section
     * @param setParts Whether the parts of the section and folio should be updated as well.
     */
    public void associateSection(Section section, boolean setParts) {
        if(section != null) {
            Section oldSection = null;
            boolean updateSection = true;

            // A null section leaves everything unchanged. When the part already points at this
            // same section nothing is written, but with setParts the section's part map is still
            // checked. The previous section is remembered only when setParts is true, since only
            // updateSectionParts uses it.
            if(_section != null) {
                if(_getSection() != section) {
                    //The section has changed
                    if ((_getSection() != null) && setParts) {
                        oldSection = _getSection();
                    }
                } else {
                    updateSection = false;
                }
            }

            if(updateSection) {
                _writeLock.lock();
                try {
                    _section = section;
                    _persisted.set(false);
                } finally {
                    _writeLock.unlock();
                }
            }

            // Runs after the write lock is released. It moves the part out of the old section's
            // part map and into the new one if it is missing.
            if (setParts) {
                updateSectionParts(oldSection);
            }
        }
    }

    /**
     * Unlike associateSection, the folio's part map is always brought in step. The part leaves the
     * previous folio before the reference changes, and it joins the new folio unless it is already
     * there; the containsValue check prevents a duplicate entry, even when the folio was
     * unchanged. A null folio is ignored.
     */
    public void associateFolio(Folio folio) {
        if(folio != null) {
            boolean updateFolio = true;

            if(_folio != null) {
                if(_getFolio() != folio) {
                    //The folio has changed
                    if (_getFolio() != null) {
                        _getFolio().removePart(this);
                    }
                } else {
                    updateFolio = false;
                }
            }

            if(updateFolio) {
                _writeLock.lock();
                try {
                    _folio = folio;
                    _persisted.set(false);
                } finally {
                    _writeLock.unlock();
                }
            }

            if (!_getFolio().getPartsMap().containsValue(this)) {
                _getFolio().addPart(this);
            }
        }
    }

    /**
     * Returns true only when state-changing operations are allowed and at least one of these
     * differs: the installed version from the server version, the md5 from its baseline (skipped
     * when _md5 is null), or either size from its baseline.
     */
    @Override
    public boolean canUpdate() {
        boolean result = false;

        if(isNewStateChangingOperationAllowed()) {
            _readLock.lock();
            try {
                result = ( (_installedVersion != _currentServerVersion) ||
                           ((_md5 != null) && !_md5.equals(existingMd5)) ||
                           (_downloadSize != existingDownloadSize) ||
                           (_uncompressedSize != existingUncompressedSize)
                         );
            } finally {
                _readLock.unlock();
            }
        }

        return result;
    }

    public abstract ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallation);

    /**
     * Detaches the part from its section first and then from its folio. Each time it calls the
     * parent's removePart before clearing the reference under the write lock. A part with neither
     * link is left untouched.
     */
    public void orphan() {
        if(_getSection() != null) {
            _getSection().removePart(this);
            _writeLock.lock();
            try {
                _section = null;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }

        if(_getFolio() != null) {
            _getFolio().removePart(this);
            _writeLock.lock();
            try {
                _folio = null;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }
    }

    /**
     * Update the FolioPart with only the installation information
     * @param modificationKey The key that allows us modify this FolioPart
     * @param articleInstallationDescriptor The descriptor with the fields to copy in the FolioPart
     * @return Whether the objects is different than the one the model has
     */
    public boolean updateInstallationWith(ModificationKey modificationKey,
                                          ArticleInstallationDescriptor articleInstallationDescriptor) {
        if(!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if(articleInstallationDescriptor == null) {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        boolean isDifferent = false;
        _writeLock.lock();
        try {
            // Runs after the key is checked against validateKey and the descriptor against null.
            // updateWith copies the descriptor's content fields and sets the starting result, all
            // while this write lock is held.
            isDifferent = updateWith(modificationKey, articleInstallationDescriptor);

            // Each installation field is applied only when the descriptor carries a non-null value
            // that differs, so a null leaves the stored value as it is. Any applied field marks
            // the object unpersisted and makes the result true.
            if((articleInstallationDescriptor.installedVersion != null) &&
               (_installedVersion != articleInstallationDescriptor.installedVersion)) {
                _installedVersion = articleInstallationDescriptor.installedVersion;
                _persisted.set(false);
                isDifferent = true;
            }

            if((articleInstallationDescriptor.localStorageId != null) &&
               (_localStorageId != articleInstallationDescriptor.localStorageId)) {
                _localStorageId = articleInstallationDescriptor.localStorageId;
                _persisted.set(false);
                isDifferent = true;
            }

            if((articleInstallationDescriptor.isInstalled != null) &&
               (_isInstalled != articleInstallationDescriptor.isInstalled)) {
                _isInstalled = articleInstallationDescriptor.isInstalled;
                _persisted.set(false);
                isDifferent = true;
            }
        } finally {
            _writeLock.unlock();
        }

        return isDifferent;
    }

    /**
     *
     * @param modificationKey The key that allows us modify this FolioPart
     * @param articleDescriptor The descriptor with the fields to copy in the FolioPart
     * @return Whether the objects is different than the one the model has
     */
    public abstract boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor);

    /**
     * Each getter copies its field under the read lock, so the read waits for any thread holding
     * the write lock.
     */
    public String getId() {
        String value = null;
        _readLock.lock();
        try {
            value = _id;
        } finally {
            _readLock.unlock();
        }
        return value;
    }

    public String getServerId() {
        String value = null;
        _readLock.lock();
        try {
            value = _serverId;
        } finally {
            _readLock.unlock();
        }
        return value;
    }

    @Override
    public long getDownloadSize() {
        // The starting 0 is always overwritten; the returned value is still -1 while the size is
        // unknown.
        long value = 0;
        _readLock.lock();
        try {
            value = _downloadSize;
        } finally {
            _readLock.unlock();
        }
        return value;
    }

    public String getMd5() {
        String value = null;
        _readLock.lock();
        try {
            value = _md5;
        } finally {
            _readLock.unlock();
        }
        return value;
    }

    public Folio getFolio() {
        return _getFolio();
    }

    /**
     * On the first call for a database-loaded part, the id-only folio stub is swapped for the full
     * row from the Folio DAO. Synchronizing on the flag lets only one thread run the query.
     * getAndSet marks the load done before querying, so a SQLException is logged once and the stub
     * is kept without a retry.
     */
    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if(_haveLoadedFolio.getAndSet(true) == false) {
                try {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        Folio result = null;
        _readLock.lock();
        try {
            result = _folio;
        } finally {
            _readLock.unlock();
        }

        return result;
    }

    public Section getSection() {
        return _getSection();
    }

    /**
     * The same one-time load as _getFolio, except that a part with no section skips the query and
     * returns null.
     */
    protected Section _getSection() {
        synchronized (_haveLoadedSection) {
            if(_haveLoadedSection.getAndSet(true) == false && _section != null) {
                try {
                    _section = Section.getDao().queryForId(_section.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        Section result = null;
        _readLock.lock();
        try {
            result = _section;
        } finally {
            _readLock.unlock();
        }

        return result;
    }

    public DownloadPriority getDownloadPriority() {
        DownloadPriority value = null;
        _readLock.lock();
        try {
            value = _downloadPriority;
        } finally {
            _readLock.unlock();
        }
        return value;
    }

    /**
     * While holding the write lock, it collects the temp file and the root directory and removes
     * the database row. It deletes the files only after releasing the lock, so the recursive
     * delete does not block readers. A failed unpersist is logged, and the files are still
     * deleted.
     */
    public void delete() throws SQLException {
        final ArrayList<File> toDeleteList = new ArrayList<File>(2);

        _writeLock.lock();
        try {
            if (_tempFile != null && _tempFile.exists()) {
                toDeleteList.add(_tempFile);
            }
            if (_root != null && _root.exists()) {
                toDeleteList.add(_root);
            }
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
            }
        } finally {
            _writeLock.unlock();
        }
        for(File fileToDelete : toDeleteList) {
            _fileUtils.recursiveDelete(fileToDelete, null);
        }

    }

    /**
     * Sorts by descending download priority: o's priority is compared with this one, so the
     * greater priority in the enum's natural order comes first. A null o, or a null priority on o,
     * puts this part after it, unless this part's priority is also null, which gives 0. A null
     * priority here against a non-null one puts this part first.
     */
    @Override
    public int compareTo(FolioPart<?> o) {
        if((o == null) || (o.getDownloadPriority() == null)) {
            return _downloadPriority == null ? 0 : 1;
        }
        else {
            return _downloadPriority == null ? -1 : o.getDownloadPriority().compareTo(_downloadPriority);
        }
    }

    /**
     * Accepts either this object's own key or, when the part has a section, the section's key, so
     * a holder of a section's key can modify its parts.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        boolean result = false;

        _readLock.lock();
        try {
            Section section = _getSection();
            result = (super.validateKey(modificationKey) || (section != null && section.validateKey(modificationKey)));
        } finally {
            _readLock.unlock();
        }

        return result;
    }

    /**
     * Removes the part from the old section only if that section differs from the current one,
     * then adds it to the current section's part map if it is not already there. A null old
     * section skips the removal.
     */
    protected void updateSectionParts(Section oldSection) {
        if ((oldSection != null) && (oldSection != _getSection())) {
            oldSection.removePart(this);
        }
        if (_getSection() != null && !_getSection().getPartsMap().containsValue(FolioPart.this)) {
            _getSection().addPart(FolioPart.this);
        }
    }
}
