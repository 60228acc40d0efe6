/*
 * Keeps one readable part of a folio: its manifest metadata, its reading state (scroll position
 * and viewed pages) and, once parsed, its tiles and layout policies. FolioFactory builds an
 * instance from an ArticleDescriptor. updateWith merges later descriptors, records a
 * PropertyChange for each field that differs, and dispatches the whole batch after the write lock
 * is released. updateWith is also where tiles arrive, and that marks the article manifest as
 * loaded. A completed part download, or postConstruct of an installed article, starts a parse
 * operation. Every field access goes through the base class's read/write locks, and every write
 * clears the persisted flag so the row is saved again.
 */
package pl.evdedex.kuchnia.google.play.model;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.foliomodel.Tile;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.OperationFactory;
import pl.evdedex.kuchnia.google.play.library.operation.OperationState;
import pl.evdedex.kuchnia.google.play.library.operation.PartDownload;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleInstallationDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.signal.ChangeSignalMessage;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ModificationKey;
import pl.evdedex.kuchnia.google.play.utils.Version;

/**
 * A readable part of a folio. Its metadata comes from the folio manifest; its pages (tiles, layout)
 * come from its own Folio.xml, which is parsed once the part is installed: after its download, or
 * when an installed article is loaded from the database.
 */
@DatabaseTable(tableName = "article")
public class Article extends FolioPart<Article> {
/*
 Fields
 ======
*/
    static Dao<Article, String> _dao = null;

    /**
     * Set by Dagger static injection. getDao needs it before its first call.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Builds the parse operation that startParse runs.
     */
    @Inject OperationFactory _operationFactory;

    /**
     * Stored serialized. A new article starts at the beginning, and only setScrollPosition moves
     * it.
     */
    @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
    @DatabaseField(columnName = "orientations")
    private SupportedOrientations _orientations;
    @DatabaseField(columnName = "title")
    private String _title;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description;
    @DatabaseField(columnName = "author")
    private String _author;
    @DatabaseField(columnName = "kicker")
    private String _kicker;
    @DatabaseField(columnName = "isAdvertisement")
    private boolean _isAdvertisement;
    @DatabaseField(columnName = "hideFromToc")
    private boolean _hideFromToc;
    /**
     * -1 until a descriptor supplies a count; change never writes a null back, so a later
     * descriptor without the count keeps the known value.
     */
    @DatabaseField(columnName = "portraitPages")
    private int _portraitPages = -1;
    @DatabaseField(columnName = "landscapePages")
    private int _landscapePages = -1;
    @DatabaseField(columnName = "portraitSmoothScrolling")
    private boolean _isPortraitSmoothscrolling;
    @DatabaseField(columnName = "landscapeSmoothScrolling")
    private boolean _isLandscapeSmoothscrolling;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion;
    @DatabaseField(columnName = "tocThumbnail")
    private String _tocThumbnail;
    @DatabaseField(columnName = "lastUpdated", dataType = DataType.DATE_STRING)
    private Date _lastUpdated;
    /**
     * -1 until a descriptor supplies it. Folio sorts its article list by this value, and it builds
     * a non-article part for any descriptor that has no index.
     */
    @DatabaseField(columnName = "index")
    private int _index = -1;
    @DatabaseField(columnName = "isTrustedContent")
    private boolean _isTrustedContent;
    /**
     * Stored serialized as one value. getPagesViewed hands out this same BitSet, so edits to it
     * reach the database only after the persisted flag is cleared.
     */
    @DatabaseField(columnName = "pagesViewed", dataType = DataType.SERIALIZABLE)
    private BitSet _pagesViewed = new BitSet();

    /**
     * Filled from the article's own Folio.xml; not stored.
     */
    private List<Tile> _portraitTiles;
    private List<Tile> _landscapeTiles;
    private LayoutType _portraitLayoutPolicy;
    private LayoutType _landscapeLayoutPolicy;
    /**
     * Not stored, so an article loaded from the database reports false until tiles reach it again
     * through updateWith. It only ever flips from false to true.
     */
    private boolean _isArticleManifestLoaded = false;
    private String _namedAnchor;

    /**
     * Created in postConstruct and null before it, so setScrollPosition needs a constructed and
     * injected article.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

/*
 Methods
 =======
*/
    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class);
        }
        return _dao;
    }

    /**
     * Necessary for ORMLite
     */
    Article() {
    }

    /**
     * An Article should be created by the FolioFactory
     */
    Article(ArticleDescriptor articleDescriptor, Folio folio) {
        super(NEW_INSTANCE);

        _folio = folio;
        _id = articleDescriptor.id;
        _serverId = articleDescriptor.serverId;
        _currentServerVersion = safeAssign(articleDescriptor.serverVersion);
        _downloadSize = safeAssign(articleDescriptor.downloadSize);
        _uncompressedSize = safeAssign(articleDescriptor.uncompressedSize);
        _md5 = articleDescriptor.md5;
        if (articleDescriptor.downloadPriority != null) {
            _downloadPriority = articleDescriptor.downloadPriority;
        }
        // The change list is thrown away because the article is new and has no listeners; every
        // non-null descriptor field is still copied.
        applyMetadata(articleDescriptor, new ArrayList<PropertyChange<Article>>());

        // An article with no section goes to the default section, named by the empty string.
        // Folio.updateParts creates that section before it builds such an article, so this lookup
        // finds it.
        if (articleDescriptor.section != null) {
            associateSection(_folio.getSections().get(articleDescriptor.section), true);
        } else {
            associateSection(_folio.getSections().get(""), true);
        }
    }

    @Override
    public void postConstruct() {
        addToCache(Article.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
        // An installed article loaded from the database has its pages read again.
        if (isInstalled()) {
            startParse();
        }
    }

    /**
     * Once its download has completed, the article's own Folio.xml is read.
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        super.operationComplete(operation);
        // Only a PartDownload in the COMPLETED state that left the article installed starts a
        // parse. Downloads in any other state, and other operations, start none.
        if (operation instanceof PartDownload && operation.getState() == OperationState.COMPLETED && isInstalled()) {
            startParse();
        }
    }

    private void startParse() {
        try {
            // The folio's binding direction goes to the parse. Any exception from creating or
            // starting the operation is logged and swallowed, so the caller goes on and the tiles
            // stay as they were.
            _operationFactory.createArticleParse(this, _getFolio().isRightBinding()).start(_executor);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Unable to parse %s", this);
        }
    }

    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // The id keys the article in the folio's parts map and in its row, so it is never changed
        // here.
        if (!_id.equals(articleDescriptor.id)) {
            throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
        }

        // Read before the write lock. "" stands for no section, so a descriptor naming "" for an
        // article with no section causes no move.
        Section section = _getSection();
        String sectionName = section == null ? "" : section.getName();
        Section oldSection = null;
        final List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        _writeLock.lock();
        try {
            // Captured before any field changes, so getCalculatedChanges can report what the
            // calculated values moved from.
            Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();
            // Each change call keeps the old value when the descriptor's value is null or equal.
            // Example: stored md5 "a1" with descriptor md5 null stays "a1" and records nothing;
            // with descriptor md5 "b2" it records a1 to b2.
            _serverId = change(changes, "serverId", _serverId, articleDescriptor.serverId);
            _currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, articleDescriptor.serverVersion);
            _downloadSize = change(changes, "downloadSize", _downloadSize, articleDescriptor.downloadSize);
            _uncompressedSize = change(changes, "uncompressedSize", _uncompressedSize, articleDescriptor.uncompressedSize);
            _md5 = change(changes, "md5", _md5, articleDescriptor.md5);
            _downloadPriority = change(changes, "downloadPriority", _downloadPriority, articleDescriptor.downloadPriority);
            applyMetadata(articleDescriptor, changes);

            // Tiles come only from the article's own Folio.xml; with them the manifest is loaded.
            if (articleDescriptor.portraitTiles != null || articleDescriptor.landscapeTiles != null) {
                // Both lists and both policies are replaced together, so a descriptor with only
                // portrait tiles leaves the landscape tiles null.
                _portraitTiles = articleDescriptor.portraitTiles;
                _landscapeTiles = articleDescriptor.landscapeTiles;
                _portraitLayoutPolicy = articleDescriptor.portraitLayoutPolicy;
                _landscapeLayoutPolicy = articleDescriptor.landscapeLayoutPolicy;
                if (!_isArticleManifestLoaded) {
                    _isArticleManifestLoaded = true;
                    changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", false, true));
                }
            }

            // A null section in the descriptor keeps the current one; only a different name moves
            // the article.
            if (articleDescriptor.section != null && !sectionName.equals(articleDescriptor.section)) {
                Section newSection = _getFolio().getSections().get(articleDescriptor.section);
                oldSection = section;
                associateSection(newSection, false);
                changes.add(new PropertyChange<Article>(this, "section", oldSection, newSection));
            }

            if (!changes.isEmpty()) {
                // Only a real change marks the row unsaved and adds the calculated-property
                // changes.
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(calculatedPropertyValues));
            }
        } finally {
            _writeLock.unlock();
            // Runs after unlocking, so the old section's parts are updated, and listeners run,
            // without this article's write lock held.
            if (oldSection != null) {
                updateSectionParts(oldSection);
            }
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
        // True when any field, the manifest flag or the section changed.
        return !changes.isEmpty();
    }

    private void applyMetadata(ArticleDescriptor d, List<PropertyChange<Article>> changes) {
        // Shared by the constructor and updateWith. Example: _portraitPages -1 with descriptor
        // value 12 records a change and stores 12; a null descriptor value leaves the field
        // untouched.
        _index = change(changes, "index", _index, d.index);
        _orientations = change(changes, "orientations", _orientations, d.orientations);
        _title = change(changes, "title", _title, d.title);
        _description = change(changes, "description", _description, d.description);
        _author = change(changes, "author", _author, d.author);
        _kicker = change(changes, "kicker", _kicker, d.kicker);
        _isAdvertisement = change(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement);
        _hideFromToc = change(changes, "hideFromToc", _hideFromToc, d.hideFromToc);
        _portraitPages = change(changes, "portraitPages", _portraitPages, d.portraitPages);
        _landscapePages = change(changes, "landscapePages", _landscapePages, d.landscapePages);
        _isPortraitSmoothscrolling = change(changes, "isPortraitSmoothscrolling", _isPortraitSmoothscrolling, d.isPortraitSmoothscrolling);
        _isLandscapeSmoothscrolling = change(changes, "isLandscapeSmoothscrolling", _isLandscapeSmoothscrolling, d.isLandscapeSmoothscrolling);
        _targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
        _targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        _tocThumbnail = change(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail);
        _lastUpdated = change(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
        _isTrustedContent = change(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent);
    }

    private <V> V change(List<PropertyChange<Article>> changes, String name, V oldValue, V newValue) {
        // equals is called on the new value, so the old value may be null. Primitive fields take
        // part boxed, and the caller assigns the returned value back to the field.
        if (newValue != null && !newValue.equals(oldValue)) {
            changes.add(new PropertyChange<Article>(this, name, oldValue, newValue));
            return newValue;
        }
        return oldValue;
    }

    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallation) {
        // Looked up before the read lock. A missing section gives a null section name here, not
        // the "" that updateWith uses.
        Section section = _getSection();
        String folioSectionName = section == null ? null : section.getName();

        ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
        _readLock.lock();
        try {
            descriptor.id = _id;
            descriptor.serverId = _serverId;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.downloadSize = _downloadSize;
            descriptor.uncompressedSize = _uncompressedSize;
            descriptor.md5 = _md5;
            descriptor.downloadPriority = _downloadPriority;
            descriptor.section = folioSectionName;
            descriptor.index = _index;
            descriptor.title = _title;
            descriptor.description = _description;
            descriptor.author = _author;
            descriptor.kicker = _kicker;
            descriptor.isAdvertisement = _isAdvertisement;
            descriptor.hideFromToc = _hideFromToc;
            descriptor.tocThumbnail = _tocThumbnail;
            // Without includeInstallation only manifest data is copied; root, installed version,
            // installed flag and storage id are left unset.
            if (includeInstallation) {
                descriptor.root = _root;
                descriptor.installedVersion = _installedVersion;
                descriptor.isInstalled = _isInstalled;
                descriptor.localStorageId = _localStorageId;
            }
        } finally {
            _readLock.unlock();
        }
        return descriptor;
    }

    /**
     * The article's files sit in a folder named by its id inside the folio's folder.
     */
    @Override
    public File getRoot() {
        // Derived on first use and cached, without taking the lock.
        if (_root == null) {
            final File folioRoot = _getFolio().getRoot();
            // Nothing is cached when the folio has no root, so a later call can still derive the
            // path once the folio gets one.
            if (folioRoot == null) {
                return null;
            }
            // Example: folio root /data/f1 and id a7 give /data/f1/a7.
            _root = _fileUtils.createFile(folioRoot, getId());
        }
        return _root;
    }

    public void setRoot(ModificationKey modificationKey, File root) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // Replaces any derived root; the new value is saved at the next persist.
            _root = root;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String getVolumeId() {
        // Articles have no volume of their own and use the folio's.
        return getFolio().getVolumeId();
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Moves within the article and tells the listeners, who see the sender.
     */
    public void setScrollPosition(ScrollPosition position, Object sender, boolean fromNavigation) {
        ScrollPosition oldPosition;
        _writeLock.lock();
        try {
            oldPosition = _scrollPosition;
            _scrollPosition = position;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // Sent after the lock is released, and sent even when the position did not change.
        _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    /**
     * The article's own bitset of viewed pages; changes made to it are reported through
     * pagesViewedWasModified.
     */
    public BitSet getPagesViewed() {
        // Returned without the lock and without a copy.
        return _pagesViewed;
    }

    public void pagesViewedWasModified() {
        // Only clears the persisted flag so the changed bits are written at the next persist; no
        // event is dispatched.
        _persisted.set(false);
    }

    /**
     * A named anchor to show when the article's HTML is next loaded; reading it clears it.
     */
    public void setNamedAnchor(String namedAnchor) {
        // Neither locked nor stored.
        _namedAnchor = namedAnchor;
    }

    public String getAndResetNamedAnchor() {
        // Returns null when no anchor is pending; a second call returns null until setNamedAnchor
        // runs again.
        String anchor = _namedAnchor;
        _namedAnchor = null;
        return anchor;
    }

    public Uri getTocThumbnail() {
        String thumbnail = getTocThumbnailPath();
        if (thumbnail == null) {
            return null;
        }
        File root = getRoot();
        return Uri.fromFile(root == null ? new File(thumbnail) : new File(root, thumbnail));
    }

    private String getTocThumbnailPath() {
        _readLock.lock();
        try {
            return _tocThumbnail;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        // Lets the base class persist and delete through the shared static DAO.
        return getDao();
    }

    /**
     * Each getter waits for any updateWith that holds the write lock.
     */
    public String getTitle() { _readLock.lock(); try { return _title; } finally { _readLock.unlock(); } }
    public String getKicker() { _readLock.lock(); try { return _kicker; } finally { _readLock.unlock(); } }
    public String getAuthor() { _readLock.lock(); try { return _author; } finally { _readLock.unlock(); } }
    public String getDescription() { _readLock.lock(); try { return _description; } finally { _readLock.unlock(); } }
    public int getIndex() { _readLock.lock(); try { return _index; } finally { _readLock.unlock(); } }
    public boolean hideFromToc() { _readLock.lock(); try { return _hideFromToc; } finally { _readLock.unlock(); } }
    public boolean isAdvertisement() { _readLock.lock(); try { return _isAdvertisement; } finally { _readLock.unlock(); } }
    public boolean isArticleManifestLoaded() { _readLock.lock(); try { return _isArticleManifestLoaded; } finally { _readLock.unlock(); } }
    public boolean isTrustedContent() { _readLock.lock(); try { return _isTrustedContent; } finally { _readLock.unlock(); } }
    public LayoutType getPortraitLayoutPolicy() { _readLock.lock(); try { return _portraitLayoutPolicy; } finally { _readLock.unlock(); } }
    public LayoutType getLandscapeLayoutPolicy() { _readLock.lock(); try { return _landscapeLayoutPolicy; } finally { _readLock.unlock(); } }
    public int getPortraitPages() { _readLock.lock(); try { return _portraitPages; } finally { _readLock.unlock(); } }
    public int getLandscapePages() { _readLock.lock(); try { return _landscapePages; } finally { _readLock.unlock(); } }
    /**
     * The tile lists are returned as they are and stay null until the article manifest is loaded.
     */
    public List<Tile> getPortraitTiles() { _readLock.lock(); try { return _portraitTiles; } finally { _readLock.unlock(); } }
    public List<Tile> getLandscapeTiles() { _readLock.lock(); try { return _landscapeTiles; } finally { _readLock.unlock(); } }
    public boolean isPortraitSmoothscrolling() { _readLock.lock(); try { return _isPortraitSmoothscrolling; } finally { _readLock.unlock(); } }
    public boolean isLandscapeSmoothscrolling() { _readLock.lock(); try { return _isLandscapeSmoothscrolling; } finally { _readLock.unlock(); } }
    public TargetDimension getTargetDimensions() { _readLock.lock(); try { return _targetDimensions; } finally { _readLock.unlock(); } }

    @Override
    public String toString() {
        return "[Article " + this.getId() + "]";
    }
}
