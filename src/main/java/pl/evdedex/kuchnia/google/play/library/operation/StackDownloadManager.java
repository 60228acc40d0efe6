package pl.evdedex.kuchnia.google.play.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.LibraryActivity;
import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.library.FolioOpenController;
import pl.evdedex.kuchnia.google.play.library.model.Marketplace;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.NotificationHelper;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Keeps folio downloads in a stack: the most recently started download runs,
 * the others are paused and resumed once it is done.
 */
public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager
{
    
    @Inject
    BackgroundExecutor _executor;
    
    @Inject
    FolioOpenController _folioOpenController;
    
    private Notification.Builder _notificationBuilder = null;
    private int _notificationProgress = -1;
    private Folio _notificationFolio = null;
    
    private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;

    /**
     * Head of the deque is the one running download and the most recently started one. All others
     * are paused beneath it. Every read or write of the deque, _currentActivity and
     * _mostRecentlyDownloaded locks on this deque, including the lifecycle callbacks.
     */
    private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
    
    @Inject
    NotificationHelper _notificationHelper;
    
    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    SettingsService _settingsService;

    /**
     * Tracks the Owner of the most recently downloaded folio
     */
    private OperationOwner _mostRecentlyDownloaded = null;
    
    /**
     * Tracks the Activity visible in the foreground
     */
    private Activity _currentActivity = null;
    
    @Inject
    public StackDownloadManager(Context ctx)
    {
        //Get reference to injections
        ((MainApplication) ctx.getApplicationContext()).getApplicationGraph().inject(this);
        
        //Track the current activity in the foreground
        ((MainApplication) ctx.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        // Lifecycle callbacks only report activities resumed after registration, so the activity
        // already in front is read once here.
        _currentActivity = MainApplication.getCurrentActivity();
        
        //Keep resources and context for the notifications
        _resources = ctx.getResources();
        // Kept to build the FolioActivity intents and PendingIntents for the notification.
        _context = ctx;
    }

    //check Activity Lifecycle
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
    
    @Override
    public void onActivityPaused(Activity activity) {
        // Leaving any screen clears the auto-open target. A download started before navigating
        // away is never auto-opened later.
        synchronized (_downloadDeque) {
            _currentActivity = null;
            _mostRecentlyDownloaded = null;
        }
    }
    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (_downloadDeque) {
            // Clearing here too means any activity switch cancels auto-open. Only a download
            // started while this activity is in front can open itself.
            _currentActivity = activity;
            _mostRecentlyDownloaded = null;
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}


    /**
     * Tries to auto open the folio if conditions are satisfied
     * @param folio
     */
    private void tryOpenFolio(Folio folio) {
        // All four checks must hold. The folio is compared with an OperationOwner, so it matches
        // only when the owner is this same folio.
        if (
            folio.equals(_mostRecentlyDownloaded)
            &&
            _currentActivity instanceof LibraryActivity
            &&
            //All checks pass for open attemp
            _folioOpenController.canAutoOpenFolio(folio)
            &&  
            //This download was started from native
            isOperationStartedFromNative(folio.getCurrentStateChangingOperation())
            )
        {
            //Reset the most recent folio
            _mostRecentlyDownloaded = null;
            
            //Attempt to open the folio
            _folioOpenController.openFolio(folio);
        }
    }
    
    private boolean isOperationStartedFromNative(Operation<?> op)
    {
        // A null operation or id counts as not native. Only ids with the exact "Native-" prefix
        // qualify.
        return
            op != null
            &&
            op.getId() != null
            &&
            op.getId().startsWith("Native-")
            ;
    
    }

    /**
     * Updates the notification when a download is done and starts the next download in the deque.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @SuppressLint("NewApi")
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation)
        {
            // Captured before the deque is advanced and reused for the auto-open check at the end.
            OperationState completionState = operation.getState();
            Throwable throwable = operation.getThrowable();
            String folioName = ((BaseFolioDownload<?>)operation).getFolioName();

            // Check the operation's isCompleted state
            if (operation.getState().equals(OperationState.COMPLETED))
            {
                Folio folio = (Folio) operation.getOwner();
              //Don't show the open activity for Samsung
                if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
                    //Create the open notification handler
                    Intent downloadComplete = new Intent(_context,
                            FolioActivity.class);
                    // CLEAR_TOP reuses an existing FolioActivity. The folioId extra picks the
                    // folio to show.
                    downloadComplete.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    downloadComplete.putExtra("folioId", folio.getId());
                    _notificationBuilder.setSmallIcon(2130837545);
                    _notificationBuilder.setContentText(_resources.getString(2131296306));
                    _notificationBuilder.setProgress(0, 0, false);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setOngoing(false);
                    _notificationBuilder.setTicker(_resources.getString(2131296306));
                    // Request code 0 with FLAG_UPDATE_CURRENT means every download shares one
                    // PendingIntent, and its extras are overwritten with this folio's id.
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0,
                            downloadComplete, PendingIntent.FLAG_UPDATE_CURRENT));
                    _notificationBuilder.setAutoCancel(true);

                    // Notification.Builder.build() exists from API 16. Older devices use the
                    // deprecated getNotification().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Notification id 0 is shared by all downloads, so only one download
                        // notification is ever shown.
                        _notificationHelper.managerNotify(0, _notificationBuilder.build());
                    } else {
                        //noinspection deprecation
                        _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                    }
                }

                //1000 represents a completed progress
                sendSamsungBroadcast((BaseFolioDownload)operation, 1000);

            } else {
                //The download did not complete. Cancel the notification
                _notificationHelper.managerCancel(0);
                // Broadcasts the last progress sent to the notification. If none was sent it is
                // -1, which is broadcast as -0.1.
                sendSamsungBroadcast((BaseFolioDownload)operation, _notificationProgress);
            }


            if (throwable == null)
            {
                DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", completionState, folioName);
            }
            else
            {
                DpsLog.d(LOG_CAT,  throwable, "[FolioDownload - %9s] Folio=[%s]", completionState, folioName);
            }

            // Remove the completed operation from the deque
            synchronized (_downloadDeque)
            {
                // Only the head's completion advances the stack. A done signal from any other
                // operation leaves the deque unchanged.
                if (operation.equals(_downloadDeque.peek())) {
                    BaseFolioDownload<?> finished = _downloadDeque.poll();
                    // Detached so any later signals from the finished operation no longer touch
                    // the shared notification.
                    removeSignalHandlers(finished);
                    //Start the next download, dropping those that cannot be started
                    while (!internalStart(_downloadDeque.peek())
                            &&
                            (_downloadDeque.poll()) != null) ; //continue executing loop
                }

            }

            // If downloaded by the native signal, try auto open it
            if (completionState.equals(OperationState.COMPLETED)) {
                Folio folio = (Folio) operation.getOwner();

                DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
                // Called after the lock is released.
                tryOpenFolio(folio);
            }
        }
    };

    /**
     * Updates the download notification as the progress changes.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        // One handler instance serves every operation, so this value is shared. It suppresses
        // repeat updates within the same tenth of a percent.
        private int _lastProgress = -1;

        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation)
        {
            FolioDownloadProgress progressObject = operation.getProgress();
            // Progress in thousandths: 2,500,000 of 10,000,000 bytes gives 250. A total of 0
            // divides as double, giving Integer.MAX_VALUE (or 0 when nothing is downloaded yet).
            int progress = (int) (progressObject.getBytesDownloaded() * 1000.0 / progressObject.getTotalBytes());
            if (progress != _lastProgress)
            {
                _lastProgress = progress;
                Folio folio = (Folio) operation.getOwner();

                if (folio != null && folio.isViewable()) {
                    //Let the notification open the folio
                    Intent number_one = new Intent(_context,
                            FolioActivity.class);
                    number_one.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    number_one.putExtra("folioId", folio.getId());

                    _notificationBuilder.setTicker(_resources.getString(2131296305));
                    _notificationBuilder.setContentText(_resources.getString(2131296305));
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0,
                            number_one, PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(2131296278));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(2130837538);
                }

                // Integer division: 999 shows as "99%". 1000 shows as "100%".
                _notificationBuilder.setContentInfo(progress/10 + "%");
                // preload makes the bar indeterminate while the download state is still before
                // DOWNLOADING.
                sendNotification((Folio)operation.getOwner(), progress, progressObject.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
            }
        }
    };
    
    /**
     * Listens and responds to state changes of download operations Add this
     * progress handler to each download operation
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation)
        {
            // remove the state change listener if the operation is done
            // otherwise, respond to the operation in the block below
            if (operation.isDone())
            {
                // A done operation needs no more state handling, so the handler detaches itself.
                operation.getStateChangeSignal().remove(_stateChangeHandler);
            }
            else
            {
                OperationState operationState = operation.getState();
                String folioName = ((BaseFolioDownload<?>)operation).getFolioName();

                if (operation.isActive())
                {
                    synchronized (_downloadDeque)
                    {
                        BaseFolioDownload<?> currentOp = _downloadDeque.peek();
                        
                        // The head becoming active is the normal case and is only logged.
                        if (operation.equals(_downloadDeque.peek()))
                        {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", operationState, folioName);
                        }
                        else
                        {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", operationState, folioName);

                            // Another operation became active on its own. The head is paused and
                            // this one is moved to the front, so only one download runs.
                            internalPause(currentOp);

                            //Delete the current instance of the deque
                            if (_downloadDeque.contains((BaseFolioDownload<?>)operation)) {
                                // Removed first so the operation appears in the deque only once
                                // after addFirst.
                                _downloadDeque.remove((BaseFolioDownload<?>)operation);
                            }

                            _downloadDeque.addFirst((BaseFolioDownload<?>) operation);

                            // add back on the signal handlers
                            addSignalHandlers((BaseFolioDownload<?>) operation);
                            
                            //Mark the owner of the folio most recently downloaded
                            _mostRecentlyDownloaded = operation.getOwner();
                        }
                    }
                }
                else if (operation.isPaused())
                {
                    DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", operationState, folioName);
                    // Reference comparison. The shared notification is cancelled only when the
                    // paused operation's folio is the one it shows.
                    if (_notificationFolio == operation.getOwner()) {
                        _notificationHelper.managerCancel(0);
                        sendSamsungBroadcast((BaseFolioDownload)operation, _notificationProgress);
                    }
                }
            }
        }
    };

	private Resources _resources;

    private Context _context;

    /**
     * Pauses the given operation and removes its signal handlers
     */
    private boolean internalPause(BaseFolioDownload<?> op) {
        boolean result = false;
        if (op != null) {
            // Marks why the operation is paused before pausing it.
            op.trackPausedByAnotherDownload();
            // Detached before pausing so the paused download stops updating the shared
            // notification.
            removeSignalHandlers(op);
            result = op.pause();
        }
        return result;
    }

    /**
     * Starts the given operation and adds its signal handlers
     */
    private boolean internalStart(BaseFolioDownload<?> op) {
        boolean result = false;
        if (op != null) {
            addSignalHandlers(op);
            // Paused operations resume and unstarted ones start on the executor. A cancelled one
            // whose run is still ending is reported as started so it stays at the head until its
            // done signal advances the stack; one whose run already ended is dropped.
            if (op.isPaused()){
                result = op.resume();
            } else if (op.isCancelled()){
                result = op._started.get();
            } else {
                try {
                    op.start(_executor);
                    result = true;
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(LOG_CAT, e, "Unexpected double start");
                }
            }
            if (!result){
                // A failed start leaves no handlers attached.
                removeSignalHandlers(op);
            }
        }
        return result;
    }

    /**
     * Adds the base signal handlers
     */
    private void addSignalHandlers(BaseFolioDownload<?> op) {
        op.getWorkDoneSignal().add(_doneHandler);
        op.getProgressSignal().add(_progressHandler);
        ((Folio)op.getOwner()).getChangedSignal().add(_changeHandler);


    }

    /**
     * Removes the base signal handlers
     */
    private void removeSignalHandlers(BaseFolioDownload<?> op) {
        op.getWorkDoneSignal().remove(_doneHandler);
        op.getProgressSignal().remove(_progressHandler);
        ((Folio)op.getOwner()).getChangedSignal().remove(_changeHandler);

    }

    /**
     * Initiates monitoring of a download operation
     */
    @Override
    public void monitor(BaseFolioDownload<?> op)
    {
        // Done operations are ignored entirely.
        if (!op.isDone())
        {
            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", op.getState(), op.getFolioName());
            //Add the state change handler to the operation
            op.getStateChangeSignal().add(_stateChangeHandler);
        // Only an active operation is pushed now. Otherwise it keeps just the state handler and is
        // pushed by _stateChangeHandler once it becomes active.
        if (op.isActive())
            {
                synchronized (_downloadDeque)
                {
                    //Pause the current download
                    BaseFolioDownload<?> currentOp = _downloadDeque.peek();
                    // On an empty deque the head is null and internalPause does nothing.
                    internalPause(currentOp);

                    //Start the initial notification
                    _notificationProgress = -1;
                    Folio folio = op.getFolio();
                    _notificationFolio = folio;

                    //Prepare the notification builder
                    _notificationBuilder = _notificationHelper.getNewBuilder();
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(2131296278));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(2130837538);

                    sendNotification(folio,
                            (int) (op.getProgress().getBytesDownloaded() * 1000.0 / op.getProgress()
                                    .getTotalBytes()),
                            op.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());

                    // Pushed only after the previous head is paused, keeping a single running
                    // download.
                    _downloadDeque.addFirst(op);
                    addSignalHandlers(op);
                    //Note this operation is most recently downloaded
                    _mostRecentlyDownloaded = op.getOwner();
                }
            }
        }
    }

    @Override
    public void informOfArchive(Folio folio) {
        // Reference comparison. Archiving the folio in the notification removes the notification.
        if (folio == _notificationFolio){
            _notificationHelper.managerCancel(0);
        }
    }

    /**
     * Removes all downloads except the top one from the queue
     */
    @Override
    public void clearDownloadQueueExceptTop()
    {
        synchronized (_downloadDeque)
        {
            // Removes from the tail until the deque is empty or its first and last entries are the
            // same. The dropped downloads are only detached here, not paused or cancelled.
            while (_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast())
            {
                BaseFolioDownload<?> op = _downloadDeque.removeLast();
                removeSignalHandlers(op);
            }
        }
    }

    @SuppressLint("NewApi")
    private synchronized void sendNotification(Folio folio, int progress, boolean preload) {
        // An unchanged value skips both the notification and the broadcast.
        if (progress != _notificationProgress) {
            // Switching to another folio updates the title to its magazine title and number.
            if (_notificationFolio != folio){
                _notificationFolio = folio;
                _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
            }
            // With Marketplace.SAMSUNG no notification is posted and _notificationProgress is not
            // updated. The check above then passes on every call, and the unclamped value is
            // broadcast.
            if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
              _notificationProgress = progress;
              // The raw value is stored above before clamping. Out-of-range input still counts as
              // a change, but the bar is held to 0..1000.
              progress = Math.min(1000, Math.max(0, progress));

              //download progress (max 1000)
              _notificationBuilder.setProgress(1000, progress, preload);
              _notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources,
                              2130837521));

              //Show the notification
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                  _notificationHelper.managerNotify(0, _notificationBuilder.build());
              } else {
                  //noinspection deprecation
                  _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
              }
          }
          // Broadcasts for the notification folio's current operation. It is skipped inside when
          // there is none.
          sendSamsungBroadcast((BaseFolioDownload)_notificationFolio.getCurrentStateChangingOperation(), progress);
        }
    }

    /**
     * Broadcasts download progress to Samsung
     * @param op the download operation whose progress is to be broadcast
     * @param progress the progress passed in
     */
    private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> op, int progress) {
        // Sent only for Marketplace.SAMSUNG. A null operation sends nothing.
        if (op != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
            Folio magFolio = op.getFolio();
            //Broadcast the download progress
            Intent broadcast = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
            broadcast.putExtra("productId", magFolio.getProductId());
            broadcast.putExtra("state", op.getState().toString());
            // Thousandths to percent with one decimal: 437 becomes 43.7, and 1000 becomes 100.0.
            broadcast.putExtra("progress", (double)progress/10.0);
            MainApplication.getAppContext().sendBroadcast(broadcast);
        }
    }


    /**
     * Listens to changes in a Folio. Add this change handler to each download operation
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> folioChanges)
        {
            for (PropertyChange<Folio> folioChange : folioChanges)
            {
                // If this has to do with a viewability change, try to open the folio
                if (folioChange.getPropertyName().equals("isViewable")) {
                    Folio folio = (Folio) folioChange.getChangedObject();

                    DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
                    // Fires when a folio becomes viewable, which may come before its download
                    // completes.
                    tryOpenFolio(folio);
                }
            }
        }
    };

}
