/*
 * A folio part stored in its own ORMLite table beside Articles and built from an ArticleDescriptor
 * by FolioFactory. Its DAO is created lazily through a statically injected PersistenceManager, so
 * the static injection must run before any query or save. updateWith merges newer descriptor
 * values field by field and collects a PropertyChange for each difference. After releasing the
 * write lock, it moves the part between sections and dispatches those changes. The root directory
 * sits under the folio's root and is named by the part's id, and in download order the part sorts
 * ahead of an Article of equal priority.
 */
package pl.evdedex.kuchnia.google.play.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleInstallationDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;
import pl.evdedex.kuchnia.google.play.utils.ModificationKey;

@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

/*
 Fields
 ======
*/
    static Dao<OtherFolioPart, String> _dao = null;

    /**
     * A static field filled by the static injection. It is shared by every instance and is used
     * only to create the shared _dao.
     */
    @Inject static PersistenceManager _persistenceManager;

/*
 Methods
 =======
*/
    public static Dao<OtherFolioPart, String> getDao() throws SQLException {
        // Creates the shared DAO on the first call and reuses it afterwards. If creation throws,
        // _dao stays null and the next call tries again.
        if(_dao == null) {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }

        return _dao;
    }

    /**
     * Necessary for ORMLite
     */
    OtherFolioPart() {
    }

    /**
     * An Other Folio Part should be created by the FolioFactory
     */
    OtherFolioPart(ArticleDescriptor articleDescriptor, Folio folio) {
        // NEW_INSTANCE marks the folio and section as already loaded, so _getFolio and _getSection
        // skip their database fetch.
        super(NEW_INSTANCE);

        // The folio is assigned directly rather than through associateFolio, so this constructor
        // does not add the part to the folio's part map.
        _folio = folio;
        _id = articleDescriptor.id;
        _serverId = articleDescriptor.serverId;
        _currentServerVersion = safeAssign(articleDescriptor.serverVersion);
        _downloadSize = safeAssign(articleDescriptor.downloadSize);
        _uncompressedSize = safeAssign(articleDescriptor.uncompressedSize);
        _md5 = articleDescriptor.md5;
        _downloadPriority = articleDescriptor.downloadPriority;

        // A descriptor without a section name falls back to the section keyed by the empty string.
        // If the folio has no section under that name, the lookup yields null and associateSection
        // leaves the part without one. With setParts true, the part also joins the found section's
        // part map.
        if(articleDescriptor.section != null) {
            associateSection(_folio.getSections().get(articleDescriptor.section), true);
        }
        else {
            associateSection(_folio.getSections().get(""), true);
        }
    }

    /**
     * Registers the object in the cache for this class before the inherited post-construction
     * runs.
     */
    @Override
    public void postConstruct() {
        addToCache(OtherFolioPart.class);
        super.postConstruct();
    }

    /**
     * Returns true when any field changed. It throws when the key is not accepted or when the
     * descriptor's id differs from this part's id. A null descriptor field never overwrites a
     * stored value.
     */
    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor) {
        if(!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // The current section, its name and the folio's section map are read before the write lock
        // is taken. A part with no section uses the empty name, so a descriptor naming the empty
        // section counts as no change.
        Section oldSection = null;
        Section section = _getSection();
        String sectionName = section == null ? "" : section.getName();
        SignalingMap<String, Section> folioSections = _getFolio().getSections();

        _writeLock.lock();
        final List<PropertyChange<OtherFolioPart>> changes = new ArrayList<PropertyChange<OtherFolioPart>>();
        try {
            // A snapshot of derived values taken before any field changes. It is handed to
            // getCalculatedChanges only when at least one field changed.
            Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();
            if(!_id.equals(articleDescriptor.id)) { //This action in not allowed in order to maintain data consistency
                throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
            }

            // For example, a serverId of "s2" against a stored "s1" records one change from "s1"
            // to "s2" and assigns the new value. Each check below follows the same pattern.
            if((articleDescriptor.serverId != null) && ((_serverId == null) || (!_serverId.equals(articleDescriptor.serverId)))) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "serverId", _serverId, articleDescriptor.serverId));
                _serverId = articleDescriptor.serverId;
            }

            if((articleDescriptor.serverVersion != null) && (_currentServerVersion != articleDescriptor.serverVersion)) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "currentServerVersion", _currentServerVersion, articleDescriptor.serverVersion));
                _currentServerVersion = articleDescriptor.serverVersion;
            }

            if((articleDescriptor.downloadSize != null) && (_downloadSize != articleDescriptor.downloadSize)) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "downloadSize", _downloadSize, articleDescriptor.downloadSize));
                _downloadSize = articleDescriptor.downloadSize;
            }

            if((articleDescriptor.uncompressedSize != null) && (_uncompressedSize != articleDescriptor.uncompressedSize)) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "uncompressedSize", _uncompressedSize, articleDescriptor.uncompressedSize));
                _uncompressedSize = articleDescriptor.uncompressedSize;
            }

            if((articleDescriptor.md5 != null) && ((_md5 == null) || (!_md5.equals(articleDescriptor.md5)))) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "md5", _md5, articleDescriptor.md5));
                _md5 = articleDescriptor.md5;
            }

            if((articleDescriptor.downloadPriority != null) &&
               ((_downloadPriority == null) || (!_downloadPriority.equals(articleDescriptor.downloadPriority)))) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "downloadPriority", _downloadPriority, articleDescriptor.downloadPriority));
                _downloadPriority = articleDescriptor.downloadPriority;
            }

            // A section change only relinks the reference here, with setParts false. Moving the
            // part between the sections' part maps waits until after the write lock is released.
            if((articleDescriptor.section != null) && (!sectionName.equals(articleDescriptor.section))) {
                /*
                 * If we are changing the Section, we remove the downloadable
                 * from the existing Section's list of update files.
                 */
                Section newSection  = folioSections.get(articleDescriptor.section);

                oldSection = section;
                associateSection(newSection, false);

                changes.add(new PropertyChange<OtherFolioPart>(this, "section", oldSection, newSection));
            }

            // Any recorded change marks the row unpersisted and appends the derived changes before
            // returning true. The finally block still runs, so the signal also fires on this path.
            if(!changes.isEmpty()) {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(calculatedPropertyValues));
                return true;
            }
        } finally {
            _writeLock.unlock();

            // When a previous section was recorded, the part leaves it and joins the current
            // section's part map, outside the write lock.
            if (oldSection != null) {

                /*
                * Update the Section after unlocking the folio write lock.
                */
                updateSectionParts(oldSection);
            }
            if(!changes.isEmpty()) {
                // Listeners receive the change list only after the lock is released, so they can
                // read this part without waiting on the writer.
                _changedSignal.dispatch(changes);
            }
        }

        return false;
    }

    /**
     * Copies the current fields into a new descriptor under the read lock. The section name is
     * looked up before the lock and is null for a part without a section. The root, installed
     * version, installed flag and local storage id are added only when includeInstallation is
     * true. A null id throws.
     */
    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallation) {
        Section section = _getSection();
        String folioSectionName = section == null ? null : section.getName();

        ArticleInstallationDescriptor articleInstallationDescriptor = null;
        _readLock.lock();
        try {
            if(_id == null) {
                throw new IllegalArgumentException("Invalid OtherFolioPart because its ID is null");
            }

            articleInstallationDescriptor = new ArticleInstallationDescriptor();
            articleInstallationDescriptor.id = _id;
            articleInstallationDescriptor.serverId = _serverId;
            articleInstallationDescriptor.serverVersion = _currentServerVersion;
            articleInstallationDescriptor.downloadSize = _downloadSize;
            articleInstallationDescriptor.uncompressedSize = _uncompressedSize;
            articleInstallationDescriptor.md5 = _md5;
            articleInstallationDescriptor.downloadPriority = _downloadPriority;
            articleInstallationDescriptor.section = folioSectionName;

            if(includeInstallation) {
                articleInstallationDescriptor.root = _root;
                articleInstallationDescriptor.installedVersion = _installedVersion;
                articleInstallationDescriptor.isInstalled = _isInstalled;
                articleInstallationDescriptor.localStorageId = _localStorageId;
            }
        } finally {
            _readLock.unlock();
        }

        return articleInstallationDescriptor;
    }

    /**
     * On the first call, builds the root as a file named by the part's id inside the folio's root,
     * then returns the cached value. setRoot can replace it.
     */
    @Override
    public File getRoot() {
        if(_root == null) {
            final File folioRoot = _getFolio().getRoot();
            _root = _fileUtils.createFile(folioRoot, getId());
        }
        return _root;
    }

    /**
     * Delegates to the owning folio, so a part reports its folio's volume.
     */
    @Override
    public String getVolumeId() {
        return getFolio().getVolumeId();
    }

    /**
     * Throws unless validateKey accepts the key, which can be the part's own key or its section's
     * key. Setting the new root marks the row unpersisted.
     */
    public void setRoot(ModificationKey modificationKey, File root) {
        if(!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            _root = root;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Breaks a priority tie in favour of this part when o is an Article. Any other result from the
     * superclass stands.
     */
    @Override
    public int compareTo(FolioPart<?> o) {
        int superPriorityResult = super.compareTo(o);
        if((superPriorityResult == 0) && (o instanceof Article)) {
            return -1; //An OtherFolio comes before an Article
        }
        else {
            return superPriorityResult;
        }
    }

    /**
     * This text appears in log messages, for example when delete fails to unpersist.
     */
    @Override
    public String toString() {
        return "[OtherFolioPart " + this.getId() + "]";
    }
}
