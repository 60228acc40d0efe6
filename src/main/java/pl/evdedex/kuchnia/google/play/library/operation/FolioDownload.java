/*
 * Downloads a folio by starting a section download for each section that is not yet installed, and
 * lets callers move particular articles ahead in that work. It overrides BaseFolioDownload hooks:
 * downloadSection creates and starts each SectionDownload, and watchOperation subscribes to that
 * download's priority-done signal, which marks the folio viewable and saves it on the executor.
 * Articles requested before the pre-download step finishes, or whose section has no active
 * SectionDownload, wait in a queue. preDownloadExtra hands that queue to the first active section.
 * The track methods turn start, resume, pause, cancel, completion and errors into tracker-service
 * calls.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioDownloadErrorType;
import pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioDownloadPathingState;
import pl.evdedex.kuchnia.google.play.analytics.PurchaseType;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.FolioDownloadException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.ManifestRetrievalFailedException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.MetadataRetrievalFailedException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.SectionDownloadException;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Section;
import pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache;
import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * Downloads the sections of a folio that are not installed yet.
 */
@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload>
{
    /**
     * Shared by every FolioDownload and created on the first getDao call from the static
     * persistence manager.
     */
    private static Dao<FolioDownload, String> _dao = null;
    /**
     * The article most recently handed to a section download; asking for it again returns true
     * with no further work.
     */
    private Article _lastPrioratized = null;
    /**
     * Articles waiting for an active section download, oldest first.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

    public static Dao<FolioDownload, String> getDao() throws SQLException
    {
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    public void postConstruct()
    {
        // The object cache is keyed by id, so an instance without an id yet is not registered.
        if(getId() != null)
        {
            try
            {
                //register this instance in the dao's object cache under its id
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), FolioDownload.this);
            }
            catch(SQLException e)
            {
                // The error is only logged; super.postConstruct still runs.
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
            }
        }

        super.postConstruct();
    }

    /**
     * Prioritizes an article. If the article's section is being downloaded by an
     * active section download, the article is prioritized there right away;
     * otherwise it is queued and prioritized once the download begins.
     * @param article
     * @return Whether article was successfully added to prioritization.
     */
    public boolean prioritizeArticle(Article article)
    {
        boolean canPrioritize = false;

        // A repeat request for the same article counts as success and does not touch the download
        // again.
        if(article == _lastPrioratized)
        {
            canPrioritize = true;
        }
        else if(_getFolio().isViewable())
        {
            // The direct path needs the pre-download step to be complete, the article's section to
            // be active, and that section's current operation to be a SectionDownload that is
            // still active; failing any of these, the request falls through to the queue.
            if(_preDownloadComplete)
            {
                Section section = article.getSection();
                if(_getActiveSections().contains(section))
                {
                    Operation currentOperation = section.getCurrentStateChangingOperation();
                    if (currentOperation instanceof SectionDownload && currentOperation.isActive())
                    {
                        _lastPrioratized = article;
                        ((SectionDownload) currentOperation).reprioritizeArticle(article);
                        return true;
                    }
                }
            }

            // Removing and then re-adding moves an existing entry to the tail, so the queue holds
            // no duplicates. Example: [A, B] plus A gives [B, A].
            _pendingPrioritizedArticleQueue.remove(article);
            _pendingPrioritizedArticleQueue.add(article);
            canPrioritize = true;
        }

        // Returns false only when the article is not the last one prioritized and the folio is not
        // viewable.
        return canPrioritize;
    }

    @Override
    protected void preDownloadExtra()
    {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        // Set before the queue is drained, so later prioritizeArticle calls can go straight to an
        // active section download.
        _preDownloadComplete = true;
        if(_getActiveSections().size() > 0)
        {
            // Only the first section in the active set's iteration order receives the queued
            // articles, through its current operation.
            prioritizePendingArticles((SectionDownload) ((Section)_getActiveSections()
                    .toArray()[0]).getCurrentStateChangingOperation());
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        // Installed sections are skipped, so only the missing sections are fetched.
        return !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section)
    {
        Operation sectionDownloadOperation = _operationFactory.createSectionDownload(section);
        // The watch is set up before start, so the priority-done handler is attached before the
        // section download runs.
        watchOperation(section);
        try
        {
            sectionDownloadOperation.start(_executor);
        }
        catch(DoubleStartException e)
        {
            // The error is logged and the folio download carries on.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void watchOperation(Section section)
    {
        super.watchOperation(section);

        // On top of the base watching, a SectionDownload gets a one-shot handler for its
        // priority-done signal.
        Operation operation = section.getCurrentStateChangingOperation();
        if(operation instanceof SectionDownload)
        {
            ((SectionDownload) operation).getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
        }
    }

    /**
     * Nothing extra happens per finished section.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
    {
    }

    /**
     * The first signal on a folio that is not yet viewable marks it viewable under _key and saves
     * it on the executor; later signals find it viewable and do nothing.
     */
    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void value)
        {
            if(!_getFolio().isViewable())
            {
                _getFolio().setViewable(_key, true);
                // Captured in a final local so the runnable saves this exact folio object.
                final Folio folioToPersist = _getFolio();

                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            folioToPersist.persist();
                        }
                        catch(SQLException e)
                        {
                            // A save failure is only logged; the in-memory viewable flag stays
                            // set.
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
                        }
                    }
                };
                _executor.execute(runnable);
            }
        }
    };

    private void prioritizePendingArticles(SectionDownload sectionDownload)
    {
        synchronized(_pendingPrioritizedArticleQueue)
        {
            // With an empty queue or a null download nothing is reprioritized, but the queue is
            // still cleared below, so pending requests are dropped.
            if(!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null)
            {
                for(Article article : _pendingPrioritizedArticleQueue)
                {
                    sectionDownload.reprioritizeArticle(article);
                }
                // The tail is the newest request, so remembering it makes a repeat request for
                // that article return true straight away.
                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }
            _pendingPrioritizedArticleQueue.clear();
        }
    }

    @Override
    protected void trackStartResume()
    {
        Folio folio = _getFolio();
        // A fresh start means no active sections and zero bytes downloaded. It computes the
        // entitlement type, stores it on the folio and tracks a start; anything else is tracked as
        // a resume.
        if(_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0)
        {
            PurchaseType downloadEntitlementType = PurchaseType.calculateDownloadEntitlementType(folio);
            folio.setDownloadEntitlementType(_key, downloadEntitlementType.getViewerPurchaseTypeNotation());
            _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), downloadEntitlementType,
                    folio.getSubscriberId(), folio.getSubscriberType());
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
        // Reads back the entitlement notation stored at start, so completion reports the same
        // purchase type.
        PurchaseType downloadEntitlementType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(), downloadEntitlementType,
                folio.getSubscriberId(), folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable e)
    {
        // Metadata and manifest failures are classified by code: NETWORK_UNAVAILABLE gives a
        // network error, INTERNAL_SERVER_ERROR or PARSE_ERROR give a fulfillment error, and
        // anything else gives a viewer error.
        if(e instanceof MetadataRetrievalFailedException || e instanceof ManifestRetrievalFailedException)
        {
            ViewerException viewerException = (ViewerException) e;
            ViewerExceptionCode errorCode = viewerException.getErrorCode();
            if(errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            }
            else if(errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR || errorCode == ViewerExceptionCode.PARSE_ERROR)
            {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            }
            else
            {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
            }
        }
        else
        {
            _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
    }

    @Override
    protected void trackCancel()
    {
        // A cancel is tracked only if the download had begun, meaning there are active sections or
        // some bytes downloaded.
        if(!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0)
        {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable error)
    {
        // Stays null for errors that are neither of the two exception types, and the fallback
        // below then turns it into VIEWER_ERROR.
        AnalyticsFolioDownloadErrorType errorType = null;
        if(error instanceof SectionDownloadException)
        {
            SectionDownloadException e = (SectionDownloadException) error;
            ViewerExceptionCode errorCode = e.getErrorCode();
            // Both disk codes map to DISK_ERROR, and any unlisted code maps to VIEWER_ERROR.
            switch(errorCode)
            {
                case NETWORK_UNAVAILABLE:
                    errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                default:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
            }
        }
        else if(error instanceof FolioDownloadException)
        {
            FolioDownloadException e = (FolioDownloadException) error;
            ViewerExceptionCode errorCode = e.getErrorCode();
            // DOWNLOAD_COMPLETE_NOT_ACCEPTED is the only folio download code reported, and it is
            // reported as a viewer error.
            if (errorCode == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED)
            {
                errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            }
            else
            {
                //other folio download errors are not tracked here
                return;
            }
        }
        // Covers the null case left by throwables that are not section or folio download
        // exceptions.
        errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
    }

    @Override
    protected void trackPaused()
    {
        // Both pause methods send the same event; the pathing state tells a pause by the user
        // apart from one caused by another download.
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
