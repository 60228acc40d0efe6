/*
 * Holds one folio: the issue metadata merged from server descriptors, its reading position, its
 * install and entitlement state, and the sections, parts and ordered article list of its manifest.
 * A folio built by FolioFactory starts with those collections marked loaded and fills them in
 * postConstruct. A folio read by ORMLite starts empty and loads them from the section, article and
 * other-part tables on first access. updateWith merges a later descriptor field by field, then
 * adds or updates sections and parts, and dispatches one batch of PropertyChanges. Downloading,
 * updating, archiving and purchasing run as operations on the shared executor, and reset undoes an
 * installation.
 */
package pl.evdedex.kuchnia.google.play.model;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.BaseFolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioPurchase;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.OperationFactory;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.SectionDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingActivity;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory;
import pl.evdedex.kuchnia.google.play.signal.ChangeSignalMessage;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingArrayList;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingHashMap;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;
import pl.evdedex.kuchnia.google.play.utils.ModificationKey;
import pl.evdedex.kuchnia.google.play.utils.Version;

/**
 * One issue of the publication. Its metadata comes from the distribution server's descriptors;
 * its sections and parts (articles and other parts) come from the folio manifest. For a folio
 * loaded from the database, they are loaded from their tables on first access.
 */
@DatabaseTable(tableName = "folio")
public class Folio extends ContentImpl<Folio> {
/*
 Fields
 ======
*/
    static Dao<Folio, String> _dao = null;

    /**
     * Set by Dagger static injection. getDao needs it before its first call.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Injected, but the factory constructor also assigns it directly so it is set before
     * injection.
     */
    @Inject FolioFactory _folioFactory;
    /**
     * When it has not been injected, validateKey accepts only the folio's own key.
     */
    @Inject LibraryModel _libraryModel;
    @Inject OperationFactory _operationFactory;
    /**
     * canPurchase requires a purchasing service from this factory.
     */
    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    @DatabaseField(columnName = "id")
    private String _id;
    @DatabaseField(columnName = "productId")
    private String _productId;
    @DatabaseField(columnName = "issueId")
    private String _issueId;
    @DatabaseField(columnName = "magazineTitle")
    private String _magazineTitle;
    @DatabaseField(columnName = "folioNumber")
    private String _folioNumber;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description;
    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
    private String _storeDescription;
    @DatabaseField(columnName = "issueTitle")
    private String _issueTitle;
    @DatabaseField(columnName = "subpath")
    private String _subpath;
    @DatabaseField(columnName = "filter")
    private String _filter;
    @DatabaseField(columnName = "price")
    private String _price;
    @DatabaseField(columnName = "priceAmountMicros")
    private String _priceAmountMicros;
    @DatabaseField(columnName = "priceCurrencyCode")
    private String _priceCurrencyCode;
    /**
     * Null or empty means not entitled; applyDescriptor stores an empty value as null.
     */
    @DatabaseField(columnName = "entitlementType")
    private String _entitlementType;
    /**
     * Only setDownloadEntitlementType sets it and only reset clears it; descriptors never touch
     * it.
     */
    @DatabaseField(columnName = "downloadEntitlementType")
    private String _downloadEntitlementType;
    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId;
    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType;
    @DatabaseField(columnName = "isFree")
    private boolean _isFree = false;
    /**
     * The column name differs from the field: the row stores this flag as isInstantViewable. Only
     * setViewable and reset change it.
     */
    @DatabaseField(columnName = "isInstantViewable")
    private boolean _isViewable = false;
    @DatabaseField(columnName = "isRightBinding")
    private boolean _isRightBinding = false;
    @DatabaseField(columnName = "hasSections")
    private boolean _hasSections = false;
    @DatabaseField(columnName = "date")
    private Date _date;
    @DatabaseField(columnName = "coverDate")
    private Date _coverDate;
    @DatabaseField(columnName = "lastUpdated")
    private Date _lastUpdated;
    /**
     * -1 until a descriptor supplies a size.
     */
    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize = -1;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;
    @DatabaseField(columnName = "orientation")
    private SupportedOrientations _orientation;
    @DatabaseField(columnName = "distributionState")
    private DistributionState _distributionState;
    /**
     * Both preview versions stay -1 until a descriptor supplies them.
     */
    @DatabaseField(columnName = "landscapePreviewVersion")
    private int _landscapePreviewVersion = -1;
    @DatabaseField(columnName = "portraitPreviewVersion")
    private int _portraitPreviewVersion = -1;
    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Neither stored nor locked.
     */
    private Dimension _scaleHtmlArticlesToFillDimension;
    /**
     * Created in postConstruct and null before it.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    /**
     * Sections by name ("" is the default section), parts by id, and the articles in display
     * order. They are filled from the database on first access for a folio loaded from there.
     */
    private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
    /**
     * Holds parts of both kinds by id. The monitor of this map also guards the one-time load from
     * the database.
     */
    private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();
    /**
     * Articles only. The list is sorted with ArticleComparatorByIndex after a load or after a
     * batch that added articles.
     */
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();
    /**
     * False for a folio built by ORMLite, so its first access loads from the database. The factory
     * constructor sets it true.
     */
    private boolean _havePartsLoaded = false;

/*
 Methods
 =======
*/
    public static Dao<Folio, String> getDao() throws SQLException {
        // Created on the first call, then the same DAO serves every folio and getInternalDao.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Folio.class);
        }
        return _dao;
    }

    /**
     * Necessary for ORMLite
     */
    Folio() {
    }

    /**
     * A Folio should be created by the FolioFactory. The metadata is copied here; the sections and
     * parts of the descriptor are built in postConstruct, once the folio is injected.
     */
    Folio(FolioDescriptor folioDescriptor, FolioFactory folioFactory) {
        super(NEW_INSTANCE);
        _folioFactory = folioFactory;
        // Set before updateParts can run, so getSections and getPartsMap never query the database
        // for a folio that has no rows yet.
        _havePartsLoaded = true;
        _id = folioDescriptor.id;
        // An unpacked folio opened from its folder keeps its files there.
        _root = folioDescriptor.root;
        // The change list is thrown away because a new folio has no listeners to tell.
        applyDescriptor(folioDescriptor, new ArrayList<PropertyChange<Folio>>());
        // postConstruct clears it after one use, so the parts are built only once.
        _pendingDescriptor = folioDescriptor;
    }

    /**
     * Non-null only between the factory constructor and postConstruct.
     */
    private FolioDescriptor _pendingDescriptor;

    @Override
    public void postConstruct() {
        addToCache(Folio.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
        // Null for a folio loaded by ORMLite, whose parts come from the database.
        if (_pendingDescriptor != null) {
            updateParts(_pendingDescriptor);
            _pendingDescriptor = null;
        }
    }

    /**
     * Accepts the folio's own key, and the key of the library's current operation (a library
     * update, folio info or sign-out changes folios it owns).
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // The library check is skipped when _libraryModel has not been injected.
        return super.validateKey(key) || (_libraryModel != null && _libraryModel.validateKey(key));
    }

    /**
     * Copies the descriptor's non-null fields, adds its sections and parts, and dispatches a
     * PropertyChange per changed field.
     * @return whether anything changed
     */
    public boolean updateWith(ModificationKey key, FolioDescriptor descriptor) {
        // The key is checked before the null test, so a bad key throws even when the descriptor is
        // null.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        if (descriptor == null) {
            return false;
        }
        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        // Captured before the field changes and before the parts are merged, and compared only
        // after updateParts, so the comparison covers the effect of both steps.
        Queue<Object> oldValues = getCalculatedPropertyValues();
        _writeLock.lock();
        try {
            applyDescriptor(descriptor, changes);
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        // Parts are merged after the folio's write lock is released.
        boolean partsChanged = updateParts(descriptor);
        // Events go out only for field changes. A change to parts alone returns true without any
        // folio PropertyChange.
        if (!changes.isEmpty()) {
            changes.addAll(getCalculatedChanges(oldValues));
            _changedSignal.dispatch(changes);
        }
        return partsChanged || !changes.isEmpty();
    }

    private void applyDescriptor(FolioDescriptor d, List<PropertyChange<Folio>> changes) {
        // Every field here goes through change, so a null descriptor value leaves it as it is. The
        // id, the viewable flag, the download entitlement and the root are never set here.
        _productId = change(changes, "productId", _productId, d.productId);
        _issueId = change(changes, "issueId", _issueId, d.issueId);
        _magazineTitle = change(changes, "magazineTitle", _magazineTitle, d.magazineTitle);
        _folioNumber = change(changes, "folioNumber", _folioNumber, d.folioNumber);
        _description = change(changes, "description", _description, d.description);
        _storeDescription = change(changes, "storeDescription", _storeDescription, d.storeDescription);
        _issueTitle = change(changes, "issueTitle", _issueTitle, d.issueTitle);
        _subpath = change(changes, "subpath", _subpath, d.subpath);
        _filter = change(changes, "filter", _filter, d.filter);
        _price = change(changes, "price", _price, d.price);
        _priceAmountMicros = change(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
        _priceCurrencyCode = change(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
        // An empty entitlement type clears the entitlement.
        if (d.entitlementType != null) {
            String entitlementType = d.entitlementType.isEmpty() ? null : d.entitlementType;
            // Objects.equal treats two nulls as equal, so clearing an entitlement that is already
            // empty records nothing.
            if (!com.google.common.base.Objects.equal(entitlementType, _entitlementType)) {
                changes.add(new PropertyChange<Folio>(this, "entitlementType", _entitlementType, entitlementType));
                _entitlementType = entitlementType;
            }
        }
        _subscriberId = change(changes, "subscriberId", _subscriberId, d.subscriberId);
        _subscriberType = change(changes, "subscriberType", _subscriberType, d.subscriberType);
        _isFree = change(changes, "isFree", _isFree, d.isFree);
        _isRightBinding = change(changes, "isRightBinding", _isRightBinding, d.isRightBinding);
        _hasSections = change(changes, "hasSections", _hasSections, d.hasSections);
        _date = change(changes, "date", _date, d.date);
        _coverDate = change(changes, "coverDate", _coverDate, d.coverDate);
        _lastUpdated = change(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
        _downloadSize = change(changes, "downloadSize", _downloadSize, d.downloadSize);
        _formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
        _targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        _targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _orientation = change(changes, "orientation", _orientation, d.orientation);
        _distributionState = change(changes, "distributionState", _distributionState, d.distributionState);
        // The descriptor's serverVersion becomes the base class's current server version.
        _currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
        _landscapePreviewVersion = change(changes, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion);
        _portraitPreviewVersion = change(changes, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion);
    }

    private <V> V change(List<PropertyChange<Folio>> changes, String name, V oldValue, V newValue) {
        // equals is called on the new value, so the old value may be null; primitive fields take
        // part boxed.
        if (newValue != null && !newValue.equals(oldValue)) {
            changes.add(new PropertyChange<Folio>(this, name, oldValue, newValue));
            return newValue;
        }
        return oldValue;
    }

    /**
     * Adds the descriptor's sections, then its parts: a descriptor with a reading index becomes an
     * Article, any other an OtherFolioPart. Known parts are updated in place.
     */
    private boolean updateParts(FolioDescriptor descriptor) {
        boolean changed = false;
        // This is the live map, so sections added below are found by later lookups in the same
        // call.
        SignalingMap<String, Section> sections = getSections();
        for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors) {
            // A null name and "" both mean the default section; the descriptor's name is rewritten
            // to "" before the section is built.
            String name = Strings.nullToEmpty(sectionDescriptor.name);
            Section section = sections.get(name);
            if (section == null) {
                sectionDescriptor.name = name;
                addSection(_folioFactory.createSection(sectionDescriptor, this));
                changed = true;
            } else {
                // An existing section merges the descriptor using its own key.
                changed |= section.updateWith(section.modificationKey, sectionDescriptor);
            }
        }
        boolean articlesAdded = false;
        for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
            // The default section is created the first time a section-less article needs it,
            // before that article is built, because the Article constructor looks it up by "". It
            // takes the folio's server version.
            if (articleDescriptor.section == null && sections.get("") == null) {
                SectionDescriptor defaultSection = new SectionDescriptor();
                defaultSection.name = "";
                defaultSection.serverVersion = descriptor.serverVersion;
                addSection(_folioFactory.createSection(defaultSection, this));
            }
            // Parts are matched by id across both kinds. A known id is updated as the part it
            // already is, whatever the descriptor's index now says.
            FolioPart<?> part = getPartsMap().get(articleDescriptor.id);
            if (part == null) {
                if (articleDescriptor.index != null) {
                    _folioFactory.createArticle(articleDescriptor, this).associateFolio(this);
                    articlesAdded = true;
                } else {
                    _folioFactory.createOtherFolioPart(articleDescriptor, this).associateFolio(this);
                }
                changed = true;
            } else {
                changed |= part.updateWith(part.modificationKey, articleDescriptor);
            }
        }
        // The list is re-sorted only when a new article arrived; index changes to existing
        // articles alone do not re-sort it.
        if (articlesAdded) {
            Collections.sort(_articles, new ArticleComparatorByIndex(isRightBinding()));
        }
        return changed;
    }

    private void addSection(Section section) {
        // A section with a name already in the map replaces the old entry.
        _sections.put(section.getName(), section);
    }

    /**
     * Loads the sections and parts of a folio that came from the database.
     */
    private void loadPartsIfNeeded() {
        // The lock on _parts makes concurrent first accesses load only once.
        synchronized (_parts) {
            if (_havePartsLoaded) {
                return;
            }
            // Set before the queries run. A nested call on the same thread gets past the reentrant
            // monitor and returns at once, and a failed load is never retried.
            _havePartsLoaded = true;
            try {
                // Rows are matched on folioId equal to this folio's local storage id, and each
                // section is given this folio as its owner.
                for (Section section : Section.getDao().queryForEq("folioId", getLocalStorageId())) {
                    section._folio = this;
                    _sections.put(section.getName(), section);
                }
                List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
                parts.addAll(Article.getDao().queryForEq("folioId", getLocalStorageId()));
                parts.addAll(OtherFolioPart.getDao().queryForEq("folioId", getLocalStorageId()));
                // Each part goes into the map and into its section's part list. Articles also go
                // into the list, which is sorted once at the end.
                for (FolioPart<?> part : parts) {
                    _parts.put(part.getId(), part);
                    if (part instanceof Article) {
                        _articles.add((Article) part);
                    }
                    Section section = part.getSection();
                    if (section != null) {
                        section.addPart(part);
                    }
                }
                Collections.sort(_articles, new ArticleComparatorByIndex(_isRightBinding));
            } catch (SQLException e) {
                // Whatever was read before the failure stays loaded; the error is only logged.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the sections and parts of [%s]", this);
            }
        }
    }

    public SignalingMap<String, Section> getSections() {
        // Each accessor loads on first use and returns the live signaling collection, not a copy.
        loadPartsIfNeeded();
        return _sections;
    }

    public SignalingArrayList<Article> getArticles() {
        loadPartsIfNeeded();
        return _articles;
    }

    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        loadPartsIfNeeded();
        return _parts;
    }

    public void addPart(FolioPart<?> part) {
        loadPartsIfNeeded();
        // Adding an article twice keeps only one list entry; the list is not re-sorted here.
        _parts.put(part.getId(), part);
        if (part instanceof Article && !_articles.contains(part)) {
            _articles.add((Article) part);
        }
    }

    public void removePart(FolioPart<?> part) {
        loadPartsIfNeeded();
        // The id mapping is removed only while it still points to this same part, so a newer part
        // with the same id stays. The article list is always cleaned.
        if (_parts.get(part.getId()) == part) {
            _parts.remove(part.getId());
        }
        _articles.remove(part);
    }

    /**
     * Deletes the folio's files, parts and sections and returns it to "not downloaded".
     */
    public void reset(ModificationKey key) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // Iterates copies, so the loops are not disturbed if a delete alters the live collections.
        // A failed delete is logged, and the remaining parts and sections are still processed.
        for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
            try {
                part.delete();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to delete [%s]", part);
            }
        }
        for (Section section : new ArrayList<Section>(getSections().values())) {
            try {
                section.unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to delete [%s]", section);
            }
        }
        // Cleared even when some deletes failed.
        _parts.clear();
        _articles.clear();
        _sections.clear();

        // The root is read here, before _root is cleared below.
        File root = getRoot();
        if (root != null && root.exists()) {
            _fileUtils.recursiveDelete(root, null);
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        Queue<Object> oldValues = getCalculatedPropertyValues();
        _writeLock.lock();
        try {
            // Only flags that were actually set produce events. The download entitlement, scroll
            // position, root and volume id are reset without one.
            if (_isInstalled) {
                changes.add(new PropertyChange<Folio>(this, "isInstalled", true, false));
            }
            if (_isViewable) {
                changes.add(new PropertyChange<Folio>(this, "isViewable", true, false));
            }
            // -1 means no installed version.
            if (_installedVersion != -1) {
                changes.add(new PropertyChange<Folio>(this, "installedVersion", _installedVersion, -1));
            }
            _isInstalled = false;
            _isViewable = false;
            _installedVersion = -1;
            _downloadEntitlementType = null;
            _scrollPosition = ScrollPosition.BEGINNING;
            _root = null;
            _volumeId = null;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        changes.addAll(getCalculatedChanges(oldValues));
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
        try {
            // Saved at once; a failure is only logged.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s]", this);
        }
    }

    public void setViewable(ModificationKey key, boolean isViewable) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        boolean oldValue;
        _writeLock.lock();
        try {
            oldValue = _isViewable;
            _isViewable = isViewable;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // The persisted flag is cleared even when nothing changed, but an event goes out only for
        // a real change.
        if (oldValue != isViewable) {
            _changedSignal.dispatch(PropertyChange.createList(this, "isViewable", oldValue, isViewable));
        }
    }

    public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // No event is dispatched for this field.
            _downloadEntitlementType = downloadEntitlementType;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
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
     * Moves the folio and tells the listeners, who see the sender; fromNavigation marks a move made
     * by navigation (back stack, links) rather than by the reader's own scrolling.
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

    public void setScaleHtmlArticlesToFillDimension(Dimension dimension) {
        _scaleHtmlArticlesToFillDimension = dimension;
    }

    public Dimension getScaleHtmlArticlesToFillDimension() {
        return _scaleHtmlArticlesToFillDimension;
    }

    public void download() {
        // Each of these creates its operation and starts it on the shared executor; startOperation
        // logs start failures and does not rethrow them.
        startOperation(_operationFactory.createFolioDownload(this));
    }

    public void update() {
        startOperation(_operationFactory.createFolioUpdate(this));
    }

    public void archive() {
        startOperation(_operationFactory.createFolioArchive(this));
    }

    /**
     * Buys the folio through the store; done hears when the purchase operation is removed.
     */
    public void purchase(PurchasingActivity activity, Signal.Handler<Operation<Void>> done) {
        FolioPurchase purchase = _operationFactory.createFolioPurchase(this, activity);
        // The handler is attached before the operation starts.
        if (done != null) {
            purchase.getRemovedSignal().add(done);
        }
        startOperation(purchase);
    }

    private void startOperation(Operation<?> operation) {
        try {
            operation.start(_executor);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unable to start %s for [%s]", operation, this);
        }
    }

    /**
     * Entitled through a purchase, a subscription or an integrator: any entitlement type counts.
     */
    private boolean isEntitled() {
        return !Strings.isNullOrEmpty(getEntitlementType());
    }

    @Override
    public boolean canDownload() {
        // Example: a paid folio with no entitlement type cannot download, whatever the base class
        // allows.
        return super.canDownload() && (isFree() || isEntitled());
    }

    public boolean canPurchase() {
        // All of these must hold: not free, no entitlement, not installed, a product id, a new
        // state-changing operation allowed, and a purchasing service available.
        return !isFree() && !isEntitled() && !isInstalled() && !Strings.isNullOrEmpty(getProductId())
                && isNewStateChangingOperationAllowed() && _purchasingServiceFactory.getPurchasingService() != null;
    }

    public boolean isCompatible() {
        Version target = getTargetViewerVersion();
        // A folio with no target version counts as compatible. Example: a target equal to the
        // viewer version gives compareTo 0 and is compatible; a newer target is not.
        return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
    }

    public boolean isDownloading() {
        // Any BaseFolioDownload subclass counts.
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }

    public boolean isStage() {
        // True for any non-empty subpath.
        return !Strings.isNullOrEmpty(getSubpath());
    }

    @Override
    public long getDownloadSize() {
        _readLock.lock();
        try {
            return _downloadSize;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException {
        // Lets the base class persist and delete through the shared static DAO.
        return getDao();
    }

    /**
     * Each getter waits for any write that holds the write lock.
     */
    public String getId() { _readLock.lock(); try { return _id; } finally { _readLock.unlock(); } }
    public String getProductId() { _readLock.lock(); try { return _productId; } finally { _readLock.unlock(); } }
    public String getIssueId() { _readLock.lock(); try { return _issueId; } finally { _readLock.unlock(); } }
    public String getMagazineTitle() { _readLock.lock(); try { return _magazineTitle; } finally { _readLock.unlock(); } }
    public String getFolioNumber() { _readLock.lock(); try { return _folioNumber; } finally { _readLock.unlock(); } }
    public String getDescription() { _readLock.lock(); try { return _description; } finally { _readLock.unlock(); } }
    public String getStoreDescription() { _readLock.lock(); try { return _storeDescription; } finally { _readLock.unlock(); } }
    public String getSubpath() { _readLock.lock(); try { return _subpath; } finally { _readLock.unlock(); } }
    public String getFilter() { _readLock.lock(); try { return _filter; } finally { _readLock.unlock(); } }
    public String getPrice() { _readLock.lock(); try { return _price; } finally { _readLock.unlock(); } }
    public String getEntitlementType() { _readLock.lock(); try { return _entitlementType; } finally { _readLock.unlock(); } }
    public String getDownloadEntitlementType() { _readLock.lock(); try { return _downloadEntitlementType; } finally { _readLock.unlock(); } }
    public String getSubscriberId() { _readLock.lock(); try { return _subscriberId; } finally { _readLock.unlock(); } }
    public String getSubscriberType() { _readLock.lock(); try { return _subscriberType; } finally { _readLock.unlock(); } }
    public Date getDate() { _readLock.lock(); try { return _date; } finally { _readLock.unlock(); } }
    public Version getFormatVersion() { _readLock.lock(); try { return _formatVersion; } finally { _readLock.unlock(); } }
    public Version getTargetViewerVersion() { _readLock.lock(); try { return _targetViewerVersion; } finally { _readLock.unlock(); } }
    public TargetDimension getTargetDimensions() { _readLock.lock(); try { return _targetDimensions; } finally { _readLock.unlock(); } }
    public SupportedOrientations getSupportedOrientations() { _readLock.lock(); try { return _orientation; } finally { _readLock.unlock(); } }
    public int getPortraitPreviewVersion() { _readLock.lock(); try { return _portraitPreviewVersion; } finally { _readLock.unlock(); } }
    public int getLandscapePreviewVersion() { _readLock.lock(); try { return _landscapePreviewVersion; } finally { _readLock.unlock(); } }
    public boolean isFree() { _readLock.lock(); try { return _isFree; } finally { _readLock.unlock(); } }
    public boolean isViewable() { _readLock.lock(); try { return _isViewable; } finally { _readLock.unlock(); } }
    public boolean isRightBinding() { _readLock.lock(); try { return _isRightBinding; } finally { _readLock.unlock(); } }

    @Override
    public String toString() {
        return "[Folio " + _id + "]";
    }

    /**
     * Orders articles by reading index; a right-bound folio is displayed from its last article to
     * its first.
     */
    public static class ArticleComparatorByIndex implements Comparator<Article> {
        private final boolean _rightBinding;

        public ArticleComparatorByIndex(boolean rightBinding) {
            _rightBinding = rightBinding;
        }

        @Override
        public int compare(Article lhs, Article rhs) {
            // A three-way compare rather than subtraction. Example: indices 2 and 5 give -1, so 2
            // sorts first; with right binding the sign flips and 5 comes first.
            int result = lhs.getIndex() < rhs.getIndex() ? -1 : (lhs.getIndex() == rhs.getIndex() ? 0 : 1);
            return _rightBinding ? -result : result;
        }
    }
}
