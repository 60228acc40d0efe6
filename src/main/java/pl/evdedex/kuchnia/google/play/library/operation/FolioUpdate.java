/*
 * Updates an installed folio section by section and stores its own state in the database through a
 * lazily made DAO. The base download decides, through shouldDownloadSection, which sections to
 * fetch. It hands each one to downloadSection, which starts a section update on the shared
 * executor. When such an update completes, onSectionDownloadDone removes the parts it replaced.
 * The track methods report start or resume, pause, errors, cancel and completion of the folio
 * download to the tracker.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioDownloadErrorType;
import pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioDownloadPathingState;
import pl.evdedex.kuchnia.google.play.analytics.PurchaseType;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.FolioPart;
import pl.evdedex.kuchnia.google.play.model.Section;
import pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache;

/**
 * Brings an installed folio to its current server version: every section that is not installed or
 * has changed is updated, and once a section's update has succeeded the parts it replaced are
 * dropped.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
    /**
     * Shared by all FolioUpdate instances; created on the first getDao call and reused after that.
     */
    private static Dao<FolioUpdate, String> _dao = null;

    public static Dao<FolioUpdate, String> getDao() throws SQLException
    {
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    public void postConstruct()
    {
        // An instance with an id is placed in the DAO's object cache before the base setup runs,
        // so a lookup by that id returns this object rather than a second copy.
        if(getId() != null)
        {
            try
            {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), FolioUpdate.this);
            }
            catch(SQLException e)
            {
                // A cache failure is only logged; setup still goes on through super.postConstruct.
                DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a FolioUpdate to the database cache");
            }
        }
        super.postConstruct();
    }

    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        // A section is fetched when it is missing or has a newer version: installed and unchanged
        // is skipped, while not installed is fetched whatever canUpdate says.
        return !section.isInstalled() || section.canUpdate();
    }

    @Override
    protected void downloadSection(Section section)
    {
        Operation sectionUpdateOperation = _operationFactory.createSectionUpdate(section);
        watchOperation(section);
        try
        {
            sectionUpdateOperation.start(_executor);
        }
        catch(DoubleStartException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    /**
     * After a successful section update, the parts it replaced leave the database. A replaced
     * article's files were overwritten in place; a replaced other part's files sit in its backup
     * folder, which goes with it.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
    {
        // Failed, cancelled or non-update operations keep every part, so the replaced parts stay
        // in place until an update has completed.
        if(!(operation instanceof SectionUpdate) || operation.getState() != OperationState.COMPLETED)
        {
            return;
        }
        for(FolioPart<?> part : ((SectionUpdate) operation).getSectionBackupInfo().getOrphanedParts())
        {
            try
            {
                if(part instanceof Article)
                {
                    part.unpersist();
                }
                else
                {
                    part.delete();
                }
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove the replaced part %s", part);
            }
        }
    }

    @Override
    protected void trackStartResume()
    {
        Folio folio = _getFolio();
        // Reported as a fresh start only when no section is active and no byte has been downloaded
        // yet; any earlier progress makes it a resume.
        if(_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0)
        {
            _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(),
                    PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
        }
        else
        {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete()
    {
        Folio folio = _getFolio();
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable e)
    {
        // Every failure is reported with the same error type, whatever the throwable was.
        _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
    }

    @Override
    protected void trackCancel()
    {
        _trackerService.trackFolioDownloadCancelled(_getFolio());
    }

    @Override
    protected void trackRecoverableError(Throwable error)
    {
        _trackerService.trackFolioDownloadRecoverableError(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
    }

    @Override
    protected void trackPaused()
    {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
