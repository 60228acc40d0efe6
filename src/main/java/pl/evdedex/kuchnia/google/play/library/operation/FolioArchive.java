/*
 * An operation that archives a folio. It records itself as a database row, tells the download and
 * playback managers about the archive, resets the folio, and in one settings and authentication
 * case removes the folio from the library. Rows go through an ORMLite DAO that is created lazily,
 * shared by all instances and built from the statically injected persistence manager. The row is
 * written when work begins and deleted on completion, unless the failure leaves the operation
 * non-terminally failed. The folio is kept as a foreign id column, and its full record is loaded
 * on first access.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.OperationException;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.persistence.Persistable;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable
{
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    SettingsService _settingsService;
    @Inject
    FileUtils _fileUtils;
    
    @Inject
    static PersistenceManager _persistenceManager;
    
    /**
     * Stored as the foreign column folioId; a copy read from the database carries only the id,
     * which is why _getFolio reloads the full record.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;

    /**
     * Becomes true once setFolio runs or _getFolio has tried a load; _getFolio also uses it as its
     * lock object.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    
    /**
     * Shared by every FolioArchive and created by getDao; it cannot be created before the static
     * persistence manager is injected.
     */
    private static Dao<FolioArchive, String> _dao = null;
    
    private final Object _persistenceLock = new Object();
    /**
     * Once unpersist sets this flag it is never cleared, so persist becomes a no-op and a deleted
     * row is never written again.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Returns the cached DAO, creating it on the first call; if creation throws, _dao stays null
     * and the next call tries again.
     */
    public static Dao<FolioArchive, String> getDao() throws SQLException
    {
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioArchive.class);
        }
        return _dao;
    }
    
    protected FolioArchive()
    {
        super(true);
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // An archive that is in the PAUSED state when it is set up resumes straight away.
        if(getState().equals(OperationState.PAUSED))
        {
            resume();
        }
    }

    /**
     * Setting the flag stops _getFolio from replacing this folio with a database copy; the folio
     * also becomes the operation's owner.
     */
    public void setFolio(Folio folio)
    {
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(_folio);
    }

    /**
     * createOrUpdate inserts the row on the first call and updates it afterwards, and it holds
     * _persistenceLock so that it cannot interleave with the delete in unpersist.
     */
    public void persist() throws SQLException
    {
        if(!_unpersisted.get())
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
            synchronized(_persistenceLock)
            {
                getDao().createOrUpdate(FolioArchive.this);
            }
        }
    }

    /**
     * getAndSet makes the delete happen at most once, even when several threads call this method.
     */
    public void unpersist() throws SQLException
    {
        if(!_unpersisted.getAndSet(true))
        {
            synchronized(_persistenceLock)
            {
                getDao().delete(FolioArchive.this);
            }
        }
    }
    
    /**
     * On the first call with the flag false, it sets the flag and reloads _folio by its local
     * storage id. A SQLException is logged and the id-only folio is returned, and later calls
     * return _folio without querying again.
     */
    protected Folio _getFolio()
    {
        synchronized(_haveLoadedFolio)
        {
            if(!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    // If no row matches, queryForId returns null, so _folio becomes null and is
                    // returned as null.
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch(SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // The row is written before the side effects below, so the archive is in the database
        // while it runs.
        persist();
        _downloadManager.informOfArchive(_folio);
        _mediaPlaybackManager.informOfArchive(_folio);
        _folio.reset(_key);

        // Only when the settings report the content-viewer mode and the user is not authenticated
        // is the folio removed from the library model, its own row deleted, and the model saved.
        if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated())
        {
            List<Folio> folios = new ArrayList<Folio>();
            folios.add(_folio);
            _libraryModel.removeFolios(_key,folios);
            _folio.unpersist();
            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(boolean success) throws OperationException
    {
        super.triggerCompletion(success);
        // a failed archive that is not terminal stays in the database
        if(success || getState() != OperationState.FAILED || isFailureTerminal())
        {
            try
            {
                unpersist();
            }
            catch(SQLException e)
            {
                // A failed delete is only logged, and completion has already been triggered above.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", FolioArchive.this);
            }
        }
    }
}
