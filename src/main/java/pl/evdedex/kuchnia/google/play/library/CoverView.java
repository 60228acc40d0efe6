/*
 * A library grid cell that shows one Folio as a cover image, with a title and detail label, a
 * progress bar, a stage badge and an overflow menu. setFolio subscribes to the folio's change
 * signal and to the signals of its current download or archive operation. Those handlers run off
 * the UI thread and go through postIfAttached, which posts Runnables while the view is attached
 * and queues them otherwise; onAttachedToWindow drains that queue. The preview image is requested
 * from FolioPreviewProvider at the current cover width, and a reference-counted bitmap is retained
 * and later released under _previewLoadLock. Taps open, download, update, resume or purchase the
 * folio depending on its state, and _selectionEnabled can swallow touches while an operation is
 * running.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.library.operation.BaseFolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.DownloadManager;
import pl.evdedex.kuchnia.google.play.library.operation.FolioArchive;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownloadProgress;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.OperationState;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.library.preview.PreviewDescriptor;
import pl.evdedex.kuchnia.google.play.library.preview.PreviewLoadPriority;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingActivity;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.AlertUtils;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.StorageLocation;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;
import pl.evdedex.kuchnia.google.play.utils.UiUtils;

public class CoverView extends ViewGroup implements PopupMenu.OnMenuItemClickListener {
    /**
     * Filled by CoverView$$InjectAdapter during init, before any other setup. They stay
     * package-private because the adapter assigns them directly.
     */
    @Inject FolioPreviewProvider _folioPreviewProvider;
    @Inject NetworkUtils _networkUtils;
    @Inject FolioOpenController _folioOpenController;
    @Inject AlertUtils _alertUtils;
    @Inject StorageUtils _storageUtils;
    @Inject SettingsService _settingsService;
    @Inject DownloadManager _downloadManager;
    @Inject MediaPlaybackManager _mediaPlaybackManager;

    private Context _context;

    private ImageView _imageView;
    private Drawable _selector;
    private CoverTextView _title;
    private CoverTextView _detail;
    private ProgressBar _progressBar;
    private ImageButton _overflowButton;
    private PopupMenu _menuForDownloading;
    private PopupMenu _menuForInstalled;
    private ImageView _stageBadgeView;

    /**
     * When false, the touch listener installed in setFolio consumes every touch, so clicks never
     * reach _onClickListener. drawableStateChanged also stops showing the pressed highlight. The
     * operation handlers set it from the folio's viewability and clear it back to true when an
     * operation finishes, fails or pauses.
     */
    private boolean _selectionEnabled = true;

	/**
	 * Set from outside through setCoverWidth. The height is derived from the width and the folio's
	 * target dimensions. While the width is 0, no preview is requested.
	 */
	private int _coverWidth = 0;
	private int _coverHeight = 0;

    /**
     * _previewLoadLock guards _loadPreviewFuture, _previewBitmap and _updatePreviewTask, which are
     * touched both by provider callbacks and by UI code. _attachLock makes the check of
     * _isAttached and the post-or-queue choice in postIfAttached atomic with respect to attach and
     * detach.
     */
    private final Object _previewLoadLock = new Object();
    private final Object _attachLock = new Object();

    private Folio _folio;
    /**
     * Mirrors the visibility that setFolio posts through UiUtils.postVisibility. onMeasure reads
     * this field instead of getVisibility because the posted change may not have been applied yet.
     * It starts at 0, which is View.VISIBLE, but onMeasure also needs a folio before it measures
     * anything.
     */
    private int _visibility;
    private boolean _isAttached = false;

    private FutureTask<Void> _updatePreviewTask = null;
    private FolioPreviewProvider.RequestFuture _loadPreviewFuture = null;
    private RefCountedBitmap _previewBitmap = null;
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    /**
     * Runnables handed to postIfAttached while the view is detached wait here until
     * onAttachedToWindow posts them in arrival order. A concurrent queue is used because signal
     * handlers add to it from other threads.
     */
    private Queue<Runnable> _postQueue = new ConcurrentLinkedQueue<Runnable>();

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Updates the title and detail text, their size and colour, and the overflow button from the
     * folio's state. onMeasure also calls it directly so that visibilities are settled before the
     * children are measured. The branches are tried in order: a running download or archive first,
     * then an entitled but not installed folio, then an installed one, and otherwise a store
     * folio.
     */
    private final Runnable _updateTitleAndDetailRunnable = new Runnable() {
        @Override
        public void run() {
            if (_folio != null) {
                // The setting decides whether the title shows the publication name or the folio
                // number. Null values become empty strings, so an unset field clears the label
                // instead of throwing.
                if ("PublicationName".equals(_settingsService.getString("TitleDisplayProperty")))
                {
                    _title.setText(Strings.nullToEmpty(_folio.getMagazineTitle()));
                }
                else
                {
                    _title.setText(Strings.nullToEmpty(_folio.getFolioNumber()));
                }

                Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
                // Any download or archive takes priority, even for an installed folio. It shows a
                // highlighted status such as downloading or paused, together with the overflow
                // menu that offers cancel or archive.
                if (currentStateChangingOperation instanceof BaseFolioDownload ||
                    currentStateChangingOperation instanceof FolioArchive) {
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(13);
                    _detail.setHighlightColor();
                    _detail.setVisibility(VISIBLE);
                    _overflowButton.setVisibility(VISIBLE);

                    // requestLayout is needed here because the detail line now takes space, which
                    // changes where onLayout puts the title.
                    requestLayout();
                } else if (!Strings.isNullOrEmpty(_folio.getEntitlementType()) && !_folio.isInstalled()) {
                    // This is a library folio
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(13);
                    _detail.setDarkColor();
                    _detail.setVisibility(VISIBLE);
                    _overflowButton.setVisibility(INVISIBLE);
                } else if (_folio.isInstalled()) {
                    _title.setTextSize(16);
                    _detail.setVisibility(GONE);
                    // An installed folio shows the smaller title and a highlighted detail line
                    // only when an update is available. Otherwise the detail line is removed and
                    // the title grows to 16.
                    if (_folio.canUpdate()) {
                        _detail.setText(Strings.nullToEmpty(getDetailString()));
                        _title.setTextSize(13);
                        _detail.setHighlightColor();
                        _detail.setVisibility(VISIBLE);
                    } else {
                        _title.setTextSize(16);
                        _detail.setVisibility(GONE);
                    }
                    _overflowButton.setVisibility(VISIBLE);
                } else {
                    // This is a store folio
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(13);
                    _detail.setDefaultColor();
                    _detail.setVisibility(VISIBLE);
                    _overflowButton.setVisibility(INVISIBLE);
                    requestLayout();
                }
            }
        }
    };

    /**
     * Used whenever an operation is running but no byte count is usable yet, for example before
     * downloading starts or while a state later than downloading is in progress.
     */
    private final Runnable _showIndeterminateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            _progressBar.setIndeterminate(true);
            _progressBar.setVisibility(VISIBLE);
        }
    };

    private final Runnable _updateCoverRunnable = new Runnable() {
        @Override
        public void run() {
        	// With no width yet there is nothing to request. setCoverWidth loads the preview once
        	// a width arrives.
        	if (_coverWidth > 0) {
	            clearPreview();
	            loadPreview();
        	}
        }
    };

    /**
     * The bar only becomes determinate for an active download, or for a download that has already
     * received bytes, such as a paused download at 40%.
     */
    private final Runnable _showDeterminateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
            if (currentStateChangingOperation instanceof BaseFolioDownload) {
                BaseFolioDownload download = (BaseFolioDownload) currentStateChangingOperation;
                if (OperationState.ACTIVE.equals(download.getState()) ||
                        (download.getProgress() != null && download.getProgress().getBytesDownloaded() > 0)) {
                    setDeterminateProgress();
                    _progressBar.setVisibility(VISIBLE);
                }
            }
        }
    };

    /**
     * The bar uses a 0 to 1000 scale from normalizeProgress. Only values strictly between 0 and
     * 1000 switch it to determinate with the medium drawable. A value of 0 (nothing yet) or 1000
     * (done or overflowing) leaves it indeterminate.
     */
    private void setDeterminateProgress() {
        if (_folio != null) {
            Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
            if (currentStateChangingOperation instanceof BaseFolioDownload) {
                BaseFolioDownload download = (BaseFolioDownload) currentStateChangingOperation;
                int progress = normalizeProgress((FolioDownloadProgress) download.getProgress());
                if (progress > 0 && progress < 1000) {
                    _progressBar.setIndeterminate(false);
                    _progressBar.setProgressDrawable(_context.getResources().getDrawable(R.drawable.library_medium_progress));
                    _progressBar.setMax(1000);
                    _progressBar.setProgress(progress);
                } else {
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    }

    private final Runnable _hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            _progressBar.setVisibility(INVISIBLE);
            _progressBar.setProgress(0);
        }
    };

    /**
     * Shows the frozen progress of a paused or failed download with the gray drawable, rather than
     * hiding it. For example, 300 of 1200 bytes shows a gray bar at 250 of 1000.
     */
    private final Runnable _disableProgressRunnable = new Runnable() {
        @Override
        public void run() {
            Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
            if (currentStateChangingOperation instanceof BaseFolioDownload) {
                BaseFolioDownload download = (BaseFolioDownload) currentStateChangingOperation;
                int progress = normalizeProgress((FolioDownloadProgress) download.getProgress());
                _progressBar.setMax(1000);
                _progressBar.setIndeterminate(false);
                _progressBar.setProgress(progress);
                _progressBar.setProgressDrawable(_context.getResources().getDrawable(R.drawable.library_gray_progress));
                _progressBar.setVisibility(VISIBLE);
            }
        }
    };

    private final Runnable _setProgressRunnable = new Runnable() {
        @Override
        public void run() {
            setDeterminateProgress();
        }
    };

    /**
     * Runs when a preview request finishes. Only the future this view is still waiting for is
     * accepted, so a request cancelled by clearPreview cannot install an outdated image.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler =
            new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture finishedFuture) {
            synchronized (_previewLoadLock) {
	            if (finishedFuture == _loadPreviewFuture) {
	                try {
	                    _previewBitmap = _loadPreviewFuture.get();
	                    if (_previewBitmap != null) {
	                    	// The bitmap is reference counted. This view keeps its own reference
	                    	// until clearPreview releases it, so the provider can recycle the
	                    	// bitmap only after both sides let go.
	                    	_previewBitmap.retain();
	                    	attemptToUpdatePreview();
	                    }
	                } catch (Exception e) {
	                    DpsLog.w(DpsLogCategory.LIBRARY_VIEW,
	                             e, "Unable to retrieve preview image!");
	                }
	            }
	            _loadPreviewFuture = null;
            }
        }
    };

    /**
     * When connectivity returns and no preview has arrived and none is pending, the load is
     * retried. In every other case any bitmap already held is simply posted again.
     */
    private final Signal.Handler<NetworkInfo> _networkChangedHandler =
            new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(NetworkInfo networkInfo) {
            if (networkInfo != null) {
                if (networkInfo.isConnected() && _previewBitmap == null && _loadPreviewFuture == null) {
                    // we can now connect, but we didn't earlier. Try again...
                    loadPreview();
                } else {
                    attemptToUpdatePreview();
                }
            }
        }
    };

    /**
     * These three Runnables are handed to AlertUtils.warnUserIfMeteredConnectionBeforeDownload.
     * The first two run the folio's download or update, and the third trims the download manager's
     * queue down to its top entry.
     */
    private final Runnable _folioDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            _folio.download();
        }
    };

    private final Runnable _clearDownloadQueueRunnable = new Runnable() {
        @Override
        public void run() {
            _downloadManager.clearDownloadQueueExceptTop();
        }
    };

    private final Runnable _folioUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            _folio.update();
        }
    };

    /**
     * Maps folio property changes to UI work. Almost every change reposts the title and detail
     * update. A new current operation also subscribes this view to that operation's signals.
     * Preview version changes reload the cover image.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> propertyChanges) {
            String propertyName;
            for (PropertyChange<?> change : propertyChanges) {
                propertyName = change.getPropertyName();

                if (propertyName.equals("folioNumber") ||
                    change.getPropertyName().equals("magazineTitle")) {
                    // name changed. update accordingly
                    postIfAttached(_updateTitleAndDetailRunnable);
                } else if (propertyName.equals("isInstalled")) {
                    postIfAttached(_updateTitleAndDetailRunnable);
                } else {
                    if (propertyName.equals("price") ||
                        propertyName.equals("entitlementType") ||
                        propertyName.equals("isFree")) {
                        // price, entitlement type or isFree status changed
                        postIfAttached(_updateTitleAndDetailRunnable);
                    } else if (propertyName.equals("currentStateChangingOperation")) {
                        postIfAttached(_updateTitleAndDetailRunnable);

                        Operation<?> currentStateChangingOperation =
                                _folio.getCurrentStateChangingOperation();

                        // A new download gets the removed, progress and state-change handlers;
                        // each is unsubscribed by its own handler or by
                        // cleanUpRunnablesAndHandlers. Selection stays enabled only if the folio
                        // can already be opened while the download runs.
                        if (currentStateChangingOperation instanceof BaseFolioDownload) {
                            ((BaseFolioDownload) currentStateChangingOperation)
                                    .getRemovedSignal()
                                    .add(_downloadCompleteHandler);
                            ((BaseFolioDownload) currentStateChangingOperation)
                                    .getProgressSignal()
                                    .add(_folioProgressHandler);
                            ((BaseFolioDownload) currentStateChangingOperation)
                                    .getStateChangeSignal()
                                    .add(_downloadStateChangeHandler);
                            postIfAttached(_showIndeterminateProgressRunnable);
                            // a new current operation might have become available.
                            // If the folio was previously viewable, but now it is
                            // not, set selection to false until the op completes.
                            _selectionEnabled = _folio.isViewable();
                        } else if (currentStateChangingOperation instanceof FolioArchive) {
                            ((FolioArchive) currentStateChangingOperation)
                                    .getRemovedSignal()
                                    .add(_archiveDoneHandler);
                            postIfAttached(_showIndeterminateProgressRunnable);
                        }
                    } else if (propertyName.equals("currentServerVersion") ||
                               propertyName.equals("installedVersion")) {
                        postIfAttached(_updateTitleAndDetailRunnable);
                    } else if (propertyName.equals("isViewable")) {
                        // only re-enable selection here
                        _selectionEnabled = true;
                    } else if (propertyName.equals("portraitPreviewVersion") ||
                            propertyName.equals("landscapePreviewVersion")) {
                        postIfAttached(_updateCoverRunnable);
                    }
                }
            }
        }
    };

    /**
     * Runs from signal threads as well as the UI thread. Holding _attachLock means a runnable is
     * either posted to an attached view or queued before onAttachedToWindow drains the queue,
     * never lost in between.
     */
    private void postIfAttached(Runnable runnable) {
        synchronized (_attachLock) {
            if (_isAttached) {
                post(runnable);
            } else {
                _postQueue.add(runnable);
            }
        }
    }

    /**
     * Undoes what setFolio wires up for the current folio: the change handler, the three download
     * handlers and the touch and click listeners. Clearing the click listener is what lets
     * onAttachedToWindow detect, through hasOnClickListeners, that it must wire the folio again.
     * Only the progress and title runnables are removed from the message queue; others already
     * posted still run.
     */
    private void cleanUpRunnablesAndHandlers() {
        if (_folio != null) {
            _folio.getChangedSignal().remove(_changeHandler);

            Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
            if (currentStateChangingOperation instanceof BaseFolioDownload) {
                ((BaseFolioDownload) currentStateChangingOperation).getRemovedSignal()
                        .remove(_downloadCompleteHandler);
                ((BaseFolioDownload) currentStateChangingOperation).getProgressSignal()
                        .remove(_folioProgressHandler);
                ((BaseFolioDownload) currentStateChangingOperation).getStateChangeSignal()
                        .remove(_downloadStateChangeHandler);
            }

            setOnTouchListener(null);
            setOnClickListener(null);
        }
        removeCallbacks(_setProgressRunnable);
        removeCallbacks(_updateTitleAndDetailRunnable);
    }

    /**
     * Progress arrives far more often than the per-mille value changes. A setProgress post happens
     * only when the rounded value differs from the bar's current value, and any earlier pending
     * post is removed first, so at most one waits at a time.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioProgressHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> folio) {
            if (FolioDownloadProgress.State.DOWNLOADING.equals(folio.getProgress().getState())) {
                int progress = normalizeProgress(folio.getProgress());
                if (progress != _progressBar.getProgress()) {
                    removeCallbacks(_setProgressRunnable);
                    postIfAttached(_setProgressRunnable);
                }
            } else {
                // This relies on the declaration order of FolioDownloadProgress.State: any state
                // declared after DOWNLOADING, except COMPLETED, counts as post-download work and
                // shows an indeterminate bar.
                if (folio.getProgress().getState().ordinal() >
                        FolioDownloadProgress.State.DOWNLOADING.ordinal()
                        && !FolioDownloadProgress.State.COMPLETED.equals(folio.getProgress().getState())) {
                    // if we are past downloading, show indeterminate
                    postIfAttached(_showIndeterminateProgressRunnable);
                }
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            // A download that finished without failing unsubscribes this handler. A failed one
            // stays subscribed so that a later resume is still reported. The gray bar shows where
            // it stopped, and the cover becomes tappable again so a tap can resume it.
            if (operation.isDone()) {
                if (!operation.getState().equals(OperationState.FAILED)) {
                    operation.getStateChangeSignal().remove(_downloadStateChangeHandler);
                } else {
                    postIfAttached(_disableProgressRunnable);
                    _selectionEnabled = true;
                    postIfAttached(_updateTitleAndDetailRunnable);
                }
            } else {
                if (operation.isActive()) {
                    postIfAttached(_showIndeterminateProgressRunnable);
                    _selectionEnabled = _folio.isViewable();
                } else if (operation.isPaused()) {
                    postIfAttached(_disableProgressRunnable);
                    _selectionEnabled = true;
                }
                postIfAttached(_updateTitleAndDetailRunnable);
            }
        }
    };

    /**
     * A one-shot handler: it unsubscribes itself from the archive's removed signal, hides the
     * progress bar and re-enables selection.
     */
    private final Signal.Handler<Operation<Void>> _archiveDoneHandler =
            new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> folio) {
            folio.getRemovedSignal().remove(_archiveDoneHandler);
            postIfAttached(_hideProgressRunnable);
            _selectionEnabled = true;
            postIfAttached(_updateTitleAndDetailRunnable);
        }
    };

    /**
     * Also one-shot. Only a purchase that reached COMPLETED starts the download, after the metered
     * connection check; a failed or cancelled purchase does nothing further.
     */
    private final Signal.Handler<Operation<Void>> _purchaseDoneHandler =
            new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            operation.getRemovedSignal().remove(_purchaseDoneHandler);
            if (OperationState.COMPLETED.equals(operation.getState())) {
                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(
                        _folioDownloadRunnable,
                        _clearDownloadQueueRunnable
                );
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            // A failure that can still be retried keeps the handlers and shows the gray bar, so
            // the download can be resumed from the cover. Any other end hides the bar and drops
            // the removed and progress subscriptions. The state-change handler is left to
            // unsubscribe itself.
            if (operation.getState() == OperationState.FAILED && !operation.isFailureTerminal()) {
                removeCallbacks(_setProgressRunnable);
                postIfAttached(_disableProgressRunnable);
            } else {
                postIfAttached(_hideProgressRunnable);
                operation.getRemovedSignal().remove(_downloadCompleteHandler);
                operation.getProgressSignal().remove(_folioProgressHandler);
            }
            postIfAttached(_updateTitleAndDetailRunnable);
            _selectionEnabled = true;

            Throwable throwable = operation.getThrowable();
            if (throwable != null) {
                DpsLog.e(DpsLogCategory.LIBRARY_VIEW, throwable);
            }
            // The downloading menu offers cancel, which no longer applies once the download is
            // gone. Dismissing is posted because menu calls must happen on the UI thread.
            postIfAttached(new Runnable(){
                @Override
                public void run() {
                    if (_menuForDownloading != null) {
                        _menuForDownloading.dismiss();
                    }
                }
            });
        }
    };

    private final View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every tap first checks that the folio's storage is writable. If an error dialog was
            // shown, nothing else happens.
            if (errorIfStorageUnavailable()) {
                return;
            }

            final Operation<?> currentOp = _folio.getCurrentStateChangingOperation();
            if (currentOp instanceof BaseFolioDownload) {
                if ((currentOp.getState() == OperationState.PAUSED)
                        || (currentOp.getState() == OperationState.FAILED)) {
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The state is checked again inside the Runnable because the
                                    // user may answer the metered warning after the download has
                                    // changed state.
                                    if (currentOp instanceof BaseFolioDownload) {
                                        if ((currentOp.getState() == OperationState.PAUSED)
                                                || (currentOp.getState()
                                                        == OperationState.FAILED)) {
                                            currentOp.resume();
                                        }
                                    }

                                    // In both answers, a FolioDownload whose folio is already
                                    // viewable is opened as well, so a tap both resumes and opens.
                                    if (currentOp instanceof FolioDownload) {
                                        // a downloading folio can be opened once it is viewable
                                        if (_folio.isViewable()) {
                                            _folioOpenController.openFolio(_folio);
                                        }
                                    }
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    // keep only the top operation in the download queue
                                    _downloadManager.clearDownloadQueueExceptTop();
                                    if (currentOp instanceof FolioDownload) {
                                        if (_folio.isViewable()) {
                                            _folioOpenController.openFolio(_folio);
                                        }
                                    }
                                }
                            }
                    );
                } else {
	                if (currentOp instanceof FolioDownload) {
	                    if (_folio.isViewable()) {
                            _folioOpenController.openFolio(_folio);
                        }
	                }
                }

            } else if (_folio.isInstalled()) {
                // A null setting counts as false. An update is offered only when the folio can
                // update and the device is online; otherwise an installed folio simply opens.
                Boolean promptUser = _settingsService.getBoolean("PromptOnUpdatedFolios");
                // if we are installed and updateable, check with the user before updating
                boolean updateable = _folio.canUpdate() && _networkUtils.isOnline();

                if (updateable && promptUser != null && promptUser) {
                    final AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
                    // With no builder available, the tap does nothing. Choosing no or cancelling
                    // the dialog opens the current version instead of updating.
                    if (builder != null) {
                        builder.setMessage(R.string.update_available_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(
                                    _folioUpdateRunnable,
                                    _clearDownloadQueueRunnable);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _folioOpenController.openFolio(_folio);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                _folioOpenController.openFolio(_folio);
                            }
                        });

                        builder.show();
                    }
                } else if (updateable) {
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(
                            _folioUpdateRunnable,
                            _clearDownloadQueueRunnable
                    );
                } else {
                    _folioOpenController.openFolio(_folio);
                }

            } else if (_folio.canDownload()) {
                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(
                        _folioDownloadRunnable,
                        _clearDownloadQueueRunnable
                );
            } else if (_folio.canPurchase()) {
                // This cast requires the view's context to be a PurchasingActivity. Any other
                // context throws a ClassCastException here.
                _folio.purchase(((PurchasingActivity) _context), _purchaseDoneHandler);
            }
        }
    };

    private final OnClickListener _overflowButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both popup menus are built lazily on the first tap and reused afterwards, anchored
            // to the overflow button. A running download gets the downloading menu, and an
            // installed folio gets the installed menu.
            PopupMenu menu = null;
            Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
            if (currentStateChangingOperation instanceof BaseFolioDownload) {
                if (_menuForDownloading == null) {
                    _menuForDownloading = new PopupMenu(_context, _overflowButton);
                    _menuForDownloading.inflate(R.menu.folio_cover_view_context_downloading);
                    _menuForDownloading.setOnMenuItemClickListener(CoverView.this);
                }
                menu = _menuForDownloading;
            } else if (_folio != null && _folio.isInstalled()) {
                if (_menuForInstalled == null) {
                    _menuForInstalled = new PopupMenu(_context, _overflowButton);
                    _menuForInstalled.inflate(R.menu.folio_cover_view_context_installed);
                    _menuForInstalled.setOnMenuItemClickListener(CoverView.this);
                }
                menu = _menuForInstalled;
            } else if (currentStateChangingOperation instanceof BaseFolioDownload) {
                menu = _menuForDownloading;
            }
            if (menu != null) {
                menu.show();
            }
        }
    };

    /**
     * Returns true only when an error dialog was actually shown. A folio with a volume id is
     * checked against that volume; a folio without one is checked against the currently selected
     * default volume, with a different message. A missing location counts as unwritable. When no
     * builder is available, the method returns false and the click continues.
     */
    private boolean errorIfStorageUnavailable() {
        String volumeId = _folio.getVolumeId();
        StorageLocation location;
        int messageId;
        if (volumeId != null) {
            location = _storageUtils.getLocation(volumeId);
            messageId = R.string.storage_location_has_no_write_access;
        } else {
            // folio does not have volume, use default volume
            location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            messageId = R.string.folio_currently_on_read_only_storage;
        }

        if (location == null || !location.canWrite()) {
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            if (builder != null) {
                builder.setMessage(messageId);
                builder.setNegativeButton(R.string.ok, null);
                builder.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Injection must come first because _networkUtils, used on the last line, is one of the
     * injected fields. The application context must be a MainApplication.
     */
    private void init(Context context, AttributeSet attrs) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    	processAttributes(context, attrs);
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        _context = context;
        // The selector drawable defaults to R.drawable.pressed_state when the layout gives none.
        // The TypedArray is recycled straight after the single read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        _selector = _context.getResources().getDrawable(
                a.getResourceId(R.styleable.CoverView_selector, R.drawable.pressed_state));
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        // The callback, together with verifyDrawable, lets the selector's state animations
        // invalidate this view.
        _selector.setCallback(this);

        _imageView = (ImageView) findViewById(R.id.cover_preview_view);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress_view);
        _title = (CoverTextView) findViewById(R.id.cover_title);
        _detail = (CoverTextView) findViewById(R.id.cover_detail);
        _overflowButton = (ImageButton) findViewById(R.id.overflow_button);

        // The overflow button starts hidden, and _updateTitleAndDetailRunnable decides later
        // whether it shows.
        _overflowButton.setVisibility(INVISIBLE);
        _stageBadgeView = (ImageView) findViewById(R.id.stage_badge_view);

        _overflowButton.setOnClickListener(_overflowButtonOnClickListener);
    }

	/**
	 * Keeps the folio's aspect ratio at the current cover width. For example, target dimensions
	 * 768 by 1024 at width 300 give a scale of 2.56 and a height of 400. Without target
	 * dimensions, 300 becomes (int) 533.33 = 533.
	 */
	private int calculateCoverHeight() {
		int coverHeight;
		final TargetDimension targetDimensions = _folio.getTargetDimensions();
		if (targetDimensions != null)
		{
			double scaleFactor = (double) targetDimensions.narrowDimension / _coverWidth;
            coverHeight = (int) (targetDimensions.wideDimension / scaleFactor);
		}
		else
		{
			// If we don't have target dimensions yet make a guess.
			coverHeight  = (int)(_coverWidth * (16 / 9.0)); // aspect ratio 16:9
		}

		return coverHeight;
	}

	/**
	 * Does nothing unless the width changes. With a folio, the height is recomputed and the
	 * preview is cancelled and requested again at the new width. Without one, the height is
	 * guessed from the width alone, for example 300 times 1.777 gives 533.
	 */
	public synchronized void setCoverWidth(int width) {
		if (_coverWidth != width) {
			_coverWidth = width;
			if (_folio != null) {
				_coverHeight = calculateCoverHeight();
			    clearPreview();
			    loadPreview();
			}
            else {
                _coverHeight = (int)(width * 1.777);
            }
		}
	}

    /**
     * Must be set before any preview loads, because loadPreview asks it for the next priority on
     * every request.
     */
    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator) {
        _loadPriorityGenerator = loadPriorityGenerator;
    }

    /**
     * Ignores a folio that is already set. Otherwise it first unhooks the old folio, then changes
     * visibility through posts while mirroring the value in _visibility for onMeasure. It then
     * subscribes to the new folio and to its current operation, posts the matching progress state,
     * and reloads the preview. Calling it with null hides the view and drops its preview.
     */
    public synchronized void setFolio(Folio folio) {
        if (folio != _folio) {
            cleanUpRunnablesAndHandlers();
            _folio = folio;

            int currentVisibility = getVisibility();
            if (_folio == null) {
                if (currentVisibility != View.INVISIBLE) {
                    // set our visibility to invisible so we don't draw anything
                    _visibility = View.INVISIBLE;
                    UiUtils.postVisibility(this, View.INVISIBLE);
                }
                clearPreview();
            } else if (currentVisibility != View.VISIBLE) {
                // we have a folio again, so become visible
                _visibility = View.VISIBLE;
                UiUtils.postVisibility(this, View.VISIBLE);
            }

            if (_folio != null) {
            	if (_coverWidth != 0) {
            		_coverHeight  = calculateCoverHeight();
            	}

                if (folio.isStage()) {
                    UiUtils.postVisibility(_stageBadgeView, View.VISIBLE);
                } else {
                    UiUtils.postVisibility(_stageBadgeView, View.INVISIBLE);
                }

                invalidate();
                requestLayout();

                // we need to start listening to signals
                _folio.getChangedSignal().add(_changeHandler);

                // Returning true consumes the touch, so while _selectionEnabled is false neither
                // the press highlight nor _onClickListener is triggered.
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // consume touches while selection is disabled
                        return !_selectionEnabled;
                    }
                });

                setOnClickListener(_onClickListener);

                Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
                if (currentStateChangingOperation instanceof BaseFolioDownload) {
                    BaseFolioDownload download = (BaseFolioDownload) currentStateChangingOperation;
                    download.getProgressSignal().add(_folioProgressHandler);
                    download.getStateChangeSignal().add(_downloadStateChangeHandler);
                    download.getRemovedSignal().add(_downloadCompleteHandler);
                    // An already active download shows a determinate bar if bytes are flowing and
                    // an indeterminate bar for its other phases. A paused or failed one shows the
                    // gray bar and stays tappable.
                    if (OperationState.ACTIVE.equals(download.getState())) {
                        if (FolioDownloadProgress.State.DOWNLOADING
                                .equals(download.getProgress().getState())) {
                            DpsLog.d(DpsLogCategory.DOWNLOAD,
                                    "found downloading progress, so posting determinate");
                            postIfAttached(_showDeterminateProgressRunnable);
                        } else {
                            DpsLog.d(DpsLogCategory.DOWNLOAD,
                                    "found nondownloading progress [%s], so posting indeterminate",
                                    ((BaseFolioDownload) currentStateChangingOperation).getProgress().getState());
                            postIfAttached(_showIndeterminateProgressRunnable);
                        }
                        _selectionEnabled = _folio.isViewable();
                    } else {
                        postIfAttached(_disableProgressRunnable);
                        _selectionEnabled = true;
                    }
                } else if (currentStateChangingOperation instanceof FolioArchive) {
                    ((FolioArchive) currentStateChangingOperation).getRemovedSignal().add(_archiveDoneHandler);
                    postIfAttached(_showIndeterminateProgressRunnable);
                    _selectionEnabled = false;
                } else {
                    postIfAttached(_hideProgressRunnable);
                    _selectionEnabled = true;
                }
                postIfAttached(_updateTitleAndDetailRunnable);

                // Clearing first releases any bitmap from the previous folio. A new load is only
                // possible once a cover width is known.
                clearPreview();
                if (_coverWidth > 0)
                    loadPreview();
            }
        }
    }

    @Override
    public String getContentDescription() {
        // Joins the magazine title, folio number and detail string with single spaces, skipping
        // null or empty parts. For example, a title of Kitchen, no number and a detail of Free
        // give "Kitchen Free".
        StringBuilder content = new StringBuilder();
        if (_folio != null) {
            String[] names = { _folio.getMagazineTitle(),
                               _folio.getFolioNumber(),
                               getDetailString() };
            for (String name : names) {
                if (!Strings.isNullOrEmpty(name)) {
                    if (!content.toString().isEmpty()) {
                        content.append(' ');
                    }
                    content.append(name);
                }
            }
        }
        return content.toString();
    }

    /**
     * Returns null when there is nothing to show, for example an installed folio with no update,
     * or a download that is neither running, initialized, paused nor failed. A failed download
     * reads as paused because it can be resumed. For a priced store folio, the result is whatever
     * getPrice returns.
     */
    private String getDetailString() {
        String result = null;
        if (_folio != null) {
            Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
            Resources resources = getContext().getResources();
            if (currentStateChangingOperation instanceof BaseFolioDownload) {
                if (currentStateChangingOperation.isActive() ||
                        currentStateChangingOperation.getState() == OperationState.INITIALIZED) {
                    result = resources.getString(R.string.downloading);
                } else if (currentStateChangingOperation.isPaused() ||
                        currentStateChangingOperation.getState() == OperationState.FAILED) {
                    result = resources.getString(R.string.paused);
                }
            } else if (currentStateChangingOperation instanceof FolioArchive) {
                result = resources.getString(R.string.backing_up);
            } else if (_folio.isInstalled()) {
                if (_folio.canUpdate()) {
                    result = resources.getString(R.string.update_available);
                }
            } else {
                // not installed: free, already in the library, or the price
                if (_folio.isFree()) {
                    result = resources.getString(R.string.free);
                } else if (!Strings.isNullOrEmpty(_folio.getEntitlementType())) {
                    result = resources.getString(R.string.in_library);
                } else {
                    result = _folio.getPrice();
                }
            }
        }
        return result;
    }

    /**
     * Converts bytes to a per-mille value. For example, 250 of 1000 bytes gives 250. With zero
     * total bytes, 0 downloaded gives NaN, which casts to 0, and more than 0 gives infinity, which
     * casts to Integer.MAX_VALUE; callers then treat both as outside 0 to 1000.
     */
    private int normalizeProgress(FolioDownloadProgress progress) {
        double totalBytes = progress.getTotalBytes();
        int result = (int) ((progress.getBytesDownloaded() / totalBytes) * 1000);
        return result;
    }

    private void attemptToUpdatePreview()
    {
    	synchronized (_previewLoadLock)
    	{
	        // All three conditions must hold. A bitmap that arrives while the view is detached
	        // waits until onAttachedToWindow or a focus change tries again.
	        if (_folio != null && _previewBitmap != null && _isAttached) {
	        	_updatePreviewTask = createUpdatePreviewTask();
	        	post(_updatePreviewTask);
	        }
    	}
    }

	/**
	 * A FutureTask is used instead of a plain Runnable so that clearPreview can cancel it and
	 * remove it from the message queue by identity. When it runs, the bitmap and attachment are
	 * checked again under the lock, because the bitmap may have been released between posting and
	 * running.
	 */
	private FutureTask<Void> createUpdatePreviewTask() {
		return new FutureTask<Void>(
				new Runnable() {
					@Override
					public void run() {
						synchronized (_previewLoadLock)
						{
				        	if (_previewBitmap != null && _isAttached) {
								BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), _previewBitmap.getBitmap());
				        		if (_imageView.getVisibility() != View.VISIBLE) {
				        			_imageView.setVisibility(View.VISIBLE);
				        		}
				        		_imageView.setImageDrawable(bitmapDrawable);
				        	}
						}
					}
				}, null);
	}

    /**
     * Cancels all pending preview operations and clears preview images.
     */
    private void clearPreview() {
    	synchronized (_previewLoadLock) {
    		if (_loadPreviewFuture != null) {
    			// The done handler is removed before cancelling, so a request that completes
    			// during the cancel cannot deliver its bitmap to this view.
    			_loadPreviewFuture.getDoneSignal().remove(_loadDoneHandler);
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Cover View] [%s] Cancelling task [%s].",
                        android.os.Process.myTid(),
                        _loadPreviewFuture.getDescriptor(),
                        System.identityHashCode(_loadPreviewFuture));
    			_loadPreviewFuture.cancel(true);
    			_loadPreviewFuture = null;
    		}
	    	if (_updatePreviewTask != null) {
	    		// Passing false does not interrupt a task already running on the UI thread.
	    		// Removing the callback drops it if it is still queued.
	    		_updatePreviewTask.cancel(false);
	    		removeCallbacks(_updatePreviewTask);
	    		_updatePreviewTask = null;
	    	}
	    	if (_previewBitmap != null) {
	    		// Releases this view's reference taken in _loadDoneHandler. After this the bitmap
	    		// may be recycled, which is why the update task checks _previewBitmap again.
	    		_previewBitmap.release();
	    		_previewBitmap = null;
	    	}
    	}

    	// Hiding the image view happens outside the lock because it only touches view state. It
    	// leaves the cover blank until the next preview arrives.
    	if (_imageView.getVisibility() != View.INVISIBLE)
    	{
    		_imageView.setVisibility(View.INVISIBLE);
    	}
    }

    /**
     * Always requests the portrait preview at the current cover width, so setCoverWidth must
     * reload whenever the width changes. The folio is checked again under the lock because
     * setFolio may have cleared it in the meantime.
     */
    private void loadPreview() {
		Orientation orientation = Orientation.PORTRAIT;

		if (_folio != null) {
	    	synchronized (_previewLoadLock) {
                if (_folio != null) {
                    _loadPreviewFuture = _folioPreviewProvider.getPreviewFuture(
                        new PreviewDescriptor(
                            _folio,
                            orientation,
                            _coverWidth),
                        _loadPriorityGenerator.getNext());
                    // The done handler is subscribed before the future is submitted, so a request
                    // that finishes immediately still reaches _loadDoneHandler.
                    _loadPreviewFuture.getDoneSignal().add(_loadDoneHandler);
                    DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Cover View] [%s] Requesting preview.",
                            android.os.Process.myTid(),
                            _loadPreviewFuture.getDescriptor());
                    _folioPreviewProvider.submit(_loadPreviewFuture);
                }
	    	}
		}
    }

    @Override
    protected void onAttachedToWindow() {
    	synchronized (_attachLock)
    	{
    		// The flag is set before the queue is drained, so a handler that calls postIfAttached
    		// at the same time posts directly rather than adding to a queue that has already been
    		// emptied.
    		_isAttached = true;
    	}
    	super.onAttachedToWindow();
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        // A cover attached again with its folio (the grid reattaches a row scrolled back into
        // view) hooks its listeners and folio handlers again, as setFolio does for a new folio.
        if (_folio != null && !hasOnClickListeners()) {
            Folio folio = _folio;
            // Clearing _folio makes setFolio's identity check pass, so the full wiring and a fresh
            // preview load run for the same folio.
            _folio = null;
            setFolio(folio);
        }
        // Queued Runnables are posted in the order they were queued. They are posted after
        // setFolio, so they follow its own posts.
        while (_postQueue.size() > 0) {
            Runnable runnable = _postQueue.poll();
            post(runnable);
        }
		attemptToUpdatePreview();
    }

    @Override
    protected void onDetachedFromWindow() {
    	// Clearing the preview releases the bitmap reference. Detaching also unhooks the folio
    	// handlers, which onAttachedToWindow hooks again.
    	super.onDetachedFromWindow();
    	_networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
    	// The preview is cleared before the handlers are unhooked. Both unhooking and clearing
    	// _isAttached happen under _attachLock, so no handler can post between them.
    	clearPreview();

    	synchronized (_attachLock)
    	{
	        cleanUpRunnablesAndHandlers();
	    	_isAttached = false;
    	}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus retries a preview that never arrived and has no pending request.
        // Otherwise it posts the bitmap again, which restores an image that may have been left
        // blank while the view lost focus.
        if (hasFocus) {
            if (_previewBitmap == null && _loadPreviewFuture == null) {
                loadPreview();
            } else {
                attemptToUpdatePreview();
            }
        }
    }

    // height of the title and detail area below the cover
    private int getLabelSize() {
        // The label area is a fixed 35sp high, converted to pixels for the current density.
        // onMeasure adds it below the cover.
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return UiUtils.spToPx(metrics, 35);
    }

    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

        // Children are placed from _coverWidth and _coverHeight, not from the l, t, r, b bounds.
        // The progress bar and the stage badge sit over the bottom edge of the image, with the
        // badge inset 3dp from the left and 2dp from the bottom.
        _imageView.layout(0, 0, _coverWidth, _coverHeight);

        // progress is at the bottom of the image
        _progressBar.layout(0, _coverHeight - _progressBar.getMeasuredHeight(), _coverWidth, _coverHeight);

        // badge is just above the bottom of the image
        int stageBadgeX = UiUtils.dpToPx(metrics, 3);
        int stageBadgeY = UiUtils.dpToPx(metrics, 2);
        _stageBadgeView.layout(stageBadgeX,
                _coverHeight - _stageBadgeView.getMeasuredHeight() - stageBadgeY,
                stageBadgeX + _stageBadgeView.getMeasuredWidth(),
                _coverHeight - stageBadgeY);

        int textAndButtonOffsetX;
        int labelSize = getLabelSize();
        int textAndButtonOffsetY;
        // The text block is centred vertically in the label area. For example, a label of 105px
        // with a 40px title and a 30px detail gives an offset of (105 - 40 - 30) / 2 = 17px; with
        // the detail hidden it is (105 - 40) / 2 = 32px.
        if (_detail.getVisibility() == View.VISIBLE) {
            textAndButtonOffsetY = (labelSize - _title.getMeasuredHeight() - _detail.getMeasuredHeight())/2;
            textAndButtonOffsetX = UiUtils.dpToPx(metrics, 5);
        } else {
            textAndButtonOffsetY = (labelSize - _title.getMeasuredHeight())/2;
            textAndButtonOffsetX = UiUtils.dpToPx(metrics, 6);
        }

        // A visible overflow button reserves its full width on the right. Otherwise the right
        // margin equals the left text inset.
        int rightOffset;
        if (_overflowButton.getVisibility() == View.VISIBLE) {
            rightOffset = _overflowButton.getMeasuredWidth();
        } else {
            rightOffset = textAndButtonOffsetX;
        }

        _title.layout(textAndButtonOffsetX,
                _coverHeight + textAndButtonOffsetY,
                _coverWidth - rightOffset,
                _coverHeight + textAndButtonOffsetY + _title.getMeasuredHeight());

        _detail.layout(textAndButtonOffsetX,
                _coverHeight + textAndButtonOffsetY + _title.getMeasuredHeight(),
                _coverWidth - rightOffset,
                _coverHeight + textAndButtonOffsetY + _title.getMeasuredHeight() + _detail.getMeasuredHeight());

        // The overflow button is centred in the label area on its own, independent of the text
        // offset, and sits against the right edge.
        textAndButtonOffsetY = (labelSize - _overflowButton.getMeasuredHeight()) / 2;

        _overflowButton.layout(_coverWidth - _overflowButton.getMeasuredWidth(),
                _coverHeight + textAndButtonOffsetY,
                _coverWidth,
                _coverHeight + textAndButtonOffsetY + _overflowButton.getMeasuredHeight());
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // don't do any work if not visible.
	    int widthSize;
	    int heightSize;

        // nothing to measure before a folio is set
        if (_folio == null || _visibility != View.VISIBLE) {
            widthSize = 0;
            heightSize = 0;
        } else {
            // Called directly rather than posted, so the text, detail visibility and overflow
            // visibility are current before the visibility checks below and before layout.
            _updateTitleAndDetailRunnable.run();

            DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

            int labelSize = getLabelSize();

            int textAndButtonOffsetX = (_detail.getVisibility() == View.VISIBLE)
                    ? UiUtils.dpToPx(metrics, 5) : UiUtils.dpToPx(metrics, 6);

            // The overflow button's width comes from its previous measure pass, because the button
            // itself is measured only further down.
            int rightOffset = (_overflowButton.getVisibility() == View.VISIBLE)
                    ? _overflowButton.getMeasuredWidth() : textAndButtonOffsetX;

            _imageView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_coverHeight, MeasureSpec.EXACTLY));
            _progressBar.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            _title.measure(
                    MeasureSpec.makeMeasureSpec(_coverWidth - textAndButtonOffsetX - rightOffset, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            _detail.measure(
                    MeasureSpec.makeMeasureSpec(_coverWidth - textAndButtonOffsetX - rightOffset, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            _overflowButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            _stageBadgeView.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(metrics, 43), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(metrics, 42), MeasureSpec.EXACTLY));

            // The view is exactly as wide as the cover and as tall as the cover plus the label
            // area. The parent's measure specs are not consulted.
            widthSize = _coverWidth;
            heightSize = _coverHeight + labelSize;
        }
	    setMeasuredDimension(widthSize, heightSize);
	}

    @Override
    protected void drawableStateChanged() {

        int[] state = getDrawableState();
        // While selection is disabled, a pressed state is not passed to the selector, so the
        // highlight never appears for a touch that is being swallowed. Every other state change
        // still reaches the selector.
        if (_selectionEnabled || !Ints.contains(state, android.R.attr.state_pressed)) {
            _selector.setState(state);
            UiUtils.postInvalidateWithCompatibility(this);
        }
        super.drawableStateChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Keeps the selector covering the whole view, image and label area alike.
        _selector.setBounds(0, 0, w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The selector is drawn after the children, so the pressed highlight lies over the cover
        // image and labels.
        _selector.setBounds(0, 0, getWidth(), getHeight());
        _selector.draw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        _selector.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this check, invalidations and state animations from the selector would be
        // ignored, because the selector is not a drawable of any child.
        return super.verifyDrawable(who) || (who == _selector);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Skips the selector's state transition animation whenever the framework jumps drawables
        // to their current state.
        _selector.jumpToCurrentState();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for archive and cancel, leaving other menu items to the default
        // handling.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.folio_context_archive:
                _folio.archive();
                break;
            case R.id.folio_context_cancel_download:
                cancelDownload();
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    private void cancelDownload() {
        final Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
        if (currentStateChangingOperation == null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD,
                "Cannot show cancel dialog because the current operation is null");
        } else {
        	// The active state is recorded before pausing, so that answering no or pressing back
        	// resumes only a download that was actually running.
        	final boolean wasActive = currentStateChangingOperation.getState() == OperationState.ACTIVE;
            // We launch a confirmation dialog so we need to make sure the operation is paused
            currentStateChangingOperation.pause();
            // The dialog is built on the application's current activity rather than on this view's
            // context. With no current activity, no dialog is shown and the operation stays
            // paused.
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity == null) {
                DpsLog.e(DpsLogCategory.ACTIVITY,
                    "Cannot show cancel dialog because the currentActivity is null");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setMessage(R.string.cancel_download_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// let media playback know the download is being cancelled
                    	_mediaPlaybackManager.informOfDownloadCancellation(_folio);

                        // User cancelled the download
                        Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
                        if (currentStateChangingOperation != null) {
                            currentStateChangingOperation.cancel();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User didn't cancel the download, so make sure it is still running
                        Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
                        if (currentStateChangingOperation != null && wasActive) {
                            currentStateChangingOperation.resume();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User pressed back, so make sure the download is still running
                        Operation<?> currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
                		if (currentStateChangingOperation != null && wasActive) {
                            currentStateChangingOperation.resume();
                        }
                    }
                });
                builder.show();
            }
        }
    }
}
