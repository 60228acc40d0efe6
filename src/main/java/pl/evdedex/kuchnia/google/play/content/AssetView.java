/*
 * Shows one asset as a bitmap that an AbstractRenderer draws, loading and unloading it as the
 * anonymous ContentLifecycleDelegate reports NEAR, IN_VIEW, FAR, OUTSIDE and EXIT_FAR. Renders
 * start in loadContent, either synchronously on the main thread or through renderAsync, and every
 * result goes through postBitmap, which hops to the UI thread, stores it in _postedBitmap and
 * invalidates; onDraw then moves it into _canvasBitmap and draws it. Scaling calls from the folio
 * view update the renderer's factors and viewport and schedule re-renders through one shared
 * runnable, which postLoadContent either runs at once or delays. The render future, the two
 * bitmaps and the render flags are changed on the UI thread. Visibility stays blocked until the
 * ready state becomes FULL.
 */
package pl.evdedex.kuchnia.google.play.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.PdfAsset;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;
import pl.evdedex.kuchnia.google.play.utils.UiUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.CalledFromWrongThreadException;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    
    /**
     * MAIN makes loadContent call render() synchronously on the calling thread; BACKGROUND makes
     * it start renderAsync and return at once.
     */
    public enum ThreadPreference {
        MAIN,
        BACKGROUND
    }
    
    /**
     * Filled by the application graph in the constructor; the constructor reads _folioViewModel
     * and _bitmapUtils right after injecting, so the inject call must stay first.
     */
    @Inject ThreadUtils _threadUtils;
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;
    @Inject FolioViewModel _folioViewModel;
    
    /**
     * Latest viewport requested by scaling or scrolling, never null (empty means none); postBitmap
     * compares it with the viewport of each finished bitmap to decide whether another render is
     * needed.
     */
    protected final Rect _currentViewport = new Rect();
    
    /**
     * In-flight async render; a new async render only starts while this is null or done, and
     * postBitmap and cancelAndReset clear it.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;
    
    /**
     * Handed over by postBitmap but not drawn yet; onDraw moves it into _canvasBitmap, and each
     * reference is released when replaced or reset.
     */
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;
    
    /**
     * Current factor after the adjuster is applied; loadContent renders scalable content only
     * while it differs from _anchorScalingFactor, and onDraw draws a bitmap only if its own factor
     * equals this.
     */
    protected float _scalingFactor = 1.0f;
    /**
     * Multiplies both incoming factors in setScalingFactor; with 1.0 the factors pass through
     * unchanged.
     */
    protected float _scalingFactorAdjuster = 1.0f;
    protected float _anchorScalingFactor = 1.0f;
    /**
     * True while a scale gesture is still running, which stops setViewportWhenScaled from
     * scheduling loads.
     */
    private boolean _scaleActive = false;
    /**
     * Guards loadContent so a finished bitmap is not rendered again; set in postBitmap, cleared by
     * cancelAndReset and postLoadContent.
     */
    protected boolean _isBitmapRendered = false;

    // Pre-allocate bitmap canvas rect.
    protected final Rect _canvasBitmapRect = new Rect();
		
    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final LoadPriority.ContentType _contentType;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    
    /**
     * Fixed at construction, so later anchor-scale changes do not affect getMemoryEstimate.
     */
    private final int _memoryEstimate;
    
    /**
     * Throws IllegalArgumentException for a null renderer, asset or asset size, though injection
     * runs before these checks.
     */
    public AssetView(Context context, Asset asset, AbstractRenderer renderer, final LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        super(context);
        final MainApplication app = (MainApplication) context.getApplicationContext();
        app.getApplicationGraph().inject(this);

        if(renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }
        
        if(asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        
        if(asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }
        
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
        
        // PDF assets are estimated at the folio anchor scale; for example a 1000x800 asset at
        // anchor scale 1.5 is estimated as 1500x1200 pixels.
        float memoryScale = 1;
        if (_asset instanceof PdfAsset) {
            memoryScale = _folioViewModel.getCurrentFolioAnchorScale();
        }

        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        // Foreground tiles of PDF assets are estimated with the 16-bit RGB_565 config, and
        // everything else with ARGB_8888.
        if ((_asset instanceof PdfAsset) && (contentType == LoadPriority.ContentType.TILE_FOREGROUND)) {
            bitmapConfig = Bitmap.Config.RGB_565;
        }
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * memoryScale), Math.round(_asset.size.height * memoryScale), bitmapConfig);
        
        // Each callback calls super first, then sets the render priority and loads, or drops the
        // render and unloads; the choice per state matches what getMemoryEstimate reports for that
        // state.
        this._lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {

            @Override
            public void onNear(int contentVisibilityIndex, WindowLocation location) {
                super.onNear(contentVisibilityIndex, location);
                // The priority carries the content type, the state and the visibility index, which
                // the renderer can use to order pending renders.
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, contentVisibilityIndex));
                // Removes any delayed load or unload runnable posted earlier so it cannot run
                // after this immediate decision and load twice or reset.
                cancelLoadAndUnloadRunnable();
                // Read by the delayed runnable when it runs, so a later run still follows the
                // latest lifecycle decision.
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
                // Cancel the load and unload runnable - we're in view and should load immediately.
                cancelLoadAndUnloadRunnable();
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(int contentVisibilityIndex, WindowLocation location) {
                super.onFar(contentVisibilityIndex, location);
                // If the view is a background tile and it's FAR, set the LoadPriority.
                switch(contentType) {
                case OVERLAY_BACKGROUND:
                case TILE_BACKGROUND:
                    _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, contentVisibilityIndex));
                    // Cancel the load and unload runnable - trigger immediate loading.
                    cancelLoadAndUnloadRunnable();
                    _shouldRenderAsset = true;
                    loadContent(ThreadPreference.BACKGROUND);
                    break;

                default:
                    // Cancel the load and unload runnable - trigger immediate unloading.
                    cancelLoadAndUnloadRunnable();
                    _shouldRenderAsset = false;
                    unloadInternal();
                    break;
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                // Cancel the load and unload runnable - trigger immediate unloading.
                cancelLoadAndUnloadRunnable();
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                // Cancel the load and unload runnable - trigger immediate unloading.
                cancelLoadAndUnloadRunnable();
                _shouldRenderAsset = false;
                unloadInternal();
            }
        };
        
        // Set this instance as the visibility blocker.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return this._lifecycleDelegate;
    }
    
    @Override
    public void onImmediateScreenEnter() {
        // Background types render synchronously on the main thread so something is shown as the
        // screen appears; the other types wait for the lifecycle delegate's background load.
        switch(_contentType) {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                loadContent(ThreadPreference.MAIN);
                break;
            case OVERLAY_VIEWPORT:
            case TILE_VIEWPORT:
            case TILE_FOREGROUND:
            default:
                break;
        }
    }

    @Override
    public void onImmediateScreenExit() {
        /*
         * Nothing to do here, as load and unload are handled by the lifecycle delegate.
         */
    }
    
    /**
     * Set by the lifecycle callbacks; the delayed runnable loads when true and calls
     * cancelAndReset when false.
     */
    private boolean _shouldRenderAsset = false;
    /**
     * True when no load runnable is pending; the non-forced path of postLoadContent only posts
     * while this is true, so repeated requests within 500 ms collapse into one run.
     */
    private boolean _loadRunnableCompleted = true;
    /**
     * Shared runnable posted by postLoadContent and removed by cancelLoadAndUnloadRunnable; its
     * finally block marks it done even if the load throws.
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if(_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                }
                else {
                    cancelAndReset();
                }
            }
            finally {
                _loadRunnableCompleted = true;
            }
        }
    };

    /**
     * A removed runnable never reaches its finally block, so its pending flag is cleared here.
     */
    private void cancelLoadAndUnloadRunnable() {
        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
        _loadRunnableCompleted = true;
    }

    /**
     * Post a load content runnable to the UI thread.
     */
    private void postLoadContent(boolean force) {
        // Only allowed on the UI thread, so we're safe to set the boolean member variables here: _isBitmapRendered, and _loadRunnableCompleted.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }
        // Forced requests cancel the in-flight render and post with no delay; for example
        // setViewportWhenScaled forces one while scaling is not complete.
        if(force) {
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            // Cancelling leads renderAsync to report a CancellationException, which the failure
            // callback does not log.
            if (_future != null) {
                // If we have a render going, there is no point in letting this keep going.
                _future.cancel(true);
            }
            // Immediately trigger the runnable.
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        }
        else if(_loadRunnableCompleted) {
            // Clearing the flag here lets loadContent render again when the runnable fires 500 ms
            // later.
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }
    }
    
    private void loadContent(final ThreadPreference thread) {
        // Returns without work once a bitmap has been posted, until a reset or a new
        // postLoadContent clears the flag.
        if ( !_isBitmapRendered ) {

            // Non-scalable content is always rendered at the anchor size. Scalable content
            // renders at the current size, once that differs from the anchor size.
            if ( !_renderer.isViewportScalable() || (_scalingFactor != _anchorScalingFactor) ) {
                // For example a non-scalable background tile entering the screen takes this path
                // through onImmediateScreenEnter.
                if(thread == ThreadPreference.MAIN) {
                    
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());
    
                    // Cancels any async render first so its later result cannot replace the bitmap
                    // posted here.
                    if (_future != null)
                        _future.cancel(true);
    
                    try {
                        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", this.getClass().getSimpleName(), this.hashCode(),  _contentType, _asset.uri);
                        RefCountedBitmap bitmap = _renderer.render();
                        postBitmap(bitmap);
                    }
                    catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
                        cancelAndReset();
                    }
                    catch (ExecutionException e) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
                        cancelAndReset();
                    }
                    catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                        cancelAndReset();
                        _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                    }
                }
                else {
    
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(), _asset.uri);
                    // A pending render is left to finish rather than restarted, and nothing starts
                    // once the delegate reports OUTSIDE.
                    if((_future == null || _future.isDone()) && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
                        _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
    
                            @Override
                            public void onSuccess(RefCountedBitmap bitmap) {
                                // postBitmap hands the bitmap to the UI thread whether or not this
                                // callback runs on it.
                                postBitmap(bitmap);
                            }
    
                            @Override
                            public void onFailure(Throwable e) {
                                // Memory errors go to the memory manager with the current
                                // lifecycle state; cancellations come from this view's own cancel
                                // calls and are not logged.
                                if (e instanceof OutOfMemoryError) {
                                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                                }
                                else if (!(e instanceof CancellationException))
                                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, e, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Always return false; the layer type is never set.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }
    
    /**
     * Reports the bitmap memory held in each state: for example a TILE_VIEWPORT in NEAR gives 0, a
     * TILE_BACKGROUND in FAR gives _memoryEstimate, OUTSIDE and EXIT_FAR give 0, and any other
     * state throws.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {

        int bitmapMemoryEstimate = 0;

        switch(state) {
            case IN_VIEW:
                bitmapMemoryEstimate = _memoryEstimate;
                break;
            case NEAR:
                switch(_contentType) {
                case OVERLAY_VIEWPORT:
                case TILE_VIEWPORT:
                    break;

                default:
                    bitmapMemoryEstimate = _memoryEstimate;
                    break;
                }
                break;
            case FAR:
                switch(_contentType) {
                case OVERLAY_BACKGROUND:
                case TILE_BACKGROUND:
                    bitmapMemoryEstimate = _memoryEstimate;
                    break;
                default:
                    break;
                }
                break;
            case OUTSIDE:
            case EXIT_FAR:
                break;
            default:
                throw new IllegalArgumentException("Unhandled state: " + state);
        }

        return bitmapMemoryEstimate;
    }
    
    /**
     * Example with adjuster 1.0, anchor 1.0, scale 2.0, scalingComplete true on scalable content:
     * the renderer gets (1.0, 2.0), any render is cancelled, and since 2.0 differs from 1.0 a
     * forced load follows if the viewport overlaps the view and the state is IN_VIEW.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean scalingComplete) {
        
        scalingFactor = scalingFactor * _scalingFactorAdjuster;
        anchorScalingFactor = _scalingFactorAdjuster * anchorScalingFactor;
        _anchorScalingFactor = anchorScalingFactor;
        _scaleActive = !scalingComplete;
        
        if (this._renderer.isViewportScalable()) {
            
            /*
             * If dealing with scalable content, set the renderer's scaling factor and
             * viewport to prepare it for rendering.
             */
            if (scalingFactor <= 0) {
                // Checked after the adjuster is applied, so a zero adjuster fails here too.
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }
            if(scalingFactor != _scalingFactor) {
                _scalingFactor = scalingFactor;
                _renderer.setScalingFactor(anchorScalingFactor, _scalingFactor);
            }
            
            // Rect.equals(null) is false, so a null viewport always empties _currentViewport and
            // passes null to the renderer.
            if(!_currentViewport.equals(viewport)) {
                // Set bounds based on viewport.
                if(viewport != null) {
                    _currentViewport.set(viewport);
                }
                else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }
            
            if(scalingComplete) {
                // Always cancel any in flight load request since we're finished scaling..
                cancelAndReset();
                if (_scalingFactor == _anchorScalingFactor) {
                    // Back at the anchor scale: block visibility until content is ready again.
                    _lifecycleDelegate.addVisibilityBlocker(this);
                }
                else {
                    // The forced render only starts while the viewport overlaps this view and the
                    // view is IN_VIEW.
                    if (isRelativeRectInViewBounds(viewport) && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                        postLoadContent(true);
                    }
                }
            }
        } else {
            
            /*
             * If dealing with non-scalable content, render at the anchor scaling factor.
             */
            _scalingFactor = scalingFactor;
            // The renderer gets the anchor for both factors, so non-scalable content always
            // renders at anchor size while _scalingFactor still tracks the real scale.
            _renderer.setScalingFactor(anchorScalingFactor, anchorScalingFactor);
        }
    }

    /**
     * Skipped for non-scalable content and for a finished scale that repeats the current viewport.
     */
    @Override
    public void setViewportWhenScaled(Rect rect, boolean scalingComplete) {
        if (_renderer.isViewportScalable() && !(_currentViewport.equals(rect) && scalingComplete)) {
            // Set bounds based on viewport.
            if (rect != null) {
                _currentViewport.set(rect);
            }
            else {
                _currentViewport.setEmpty();
            }
            // The renderer's viewport is only changed while no render is in flight; otherwise only
            // _currentViewport is updated, and postBitmap later notices the mismatch and asks for
            // another render.
            if (_future == null || _future.isDone()) {
                _renderer.setViewport(rect);
                // If we're not on top of the asset, do not load yet.
                if(!_scaleActive && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW && isRelativeRectInViewBounds(rect)) {
                    // An unfinished change forces an immediate render, while a finished one uses
                    // the 500 ms delayed path.
                    postLoadContent(!scalingComplete);
                }
                else {
                    // Not in view, still scaling or off the view, so any partial render and
                    // bitmaps are dropped instead.
                    cancelAndReset();
                }
            }
        }
    }

    /**
     * Hand the rendered bitmap over on the UI thread and invalidate.
     */
    private void postBitmap(final RefCountedBitmap bitmap) {
        // Reposts itself to the UI thread with no delay so that all bitmap and flag changes happen
        // there.
        if(!_threadUtils.isMainThread()) {
            _threadUtils.postOnUiThread(new Runnable() {

                @Override
                public void run() {
                    postBitmap(bitmap);
                }
            }, 0, false);
        }
        else {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());
            _isBitmapRendered = true;
            _future = null;
            // The same reference posted again only marks the content ready; releasing it here
            // would drop the bitmap still in use.
            if(_postedBitmap == bitmap) {
                setReadyState(IContentLifecycle.ReadyState.FULL);
            }
            else if(bitmap != null ) {
                // An older bitmap that onDraw never took is released before it is replaced.
                if ( _postedBitmap != null ) {
                    _postedBitmap.release();
                    _postedBitmap = null;
                }
                _postedBitmap = bitmap;
                setReadyState(IContentLifecycle.ReadyState.FULL);
                UiUtils.postInvalidateWithCompatibility(this);
                
                // If asset is scalable, check if it's viewport matches the current one.
                // If they don't, fire another request in lieu of the old one.
                boolean outerViewportMissing = (_renderer.getViewport() == null || _renderer.getViewport().isEmpty());
                boolean innerViewportMissing = (_currentViewport == null || _currentViewport.isEmpty());
                if (_renderer.isViewportScalable() && !outerViewportMissing && !innerViewportMissing
                        && !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
                    _renderer.setViewport(_currentViewport);
                    postLoadContent(false);
                }
            }
        }
    }
    
    /**
     * Checks that a viewport in view coordinates overlaps the view; with an 800x600 view,
     * (-100,-50,50,40) overlaps, while (800,0,900,100) does not because left must be below 800.
     */
    protected boolean isRelativeRectInViewBounds(Rect viewport) {
        return viewport != null && !viewport.isEmpty() && viewport.right > 0 && viewport.bottom > 0 && viewport.left < getWidth() && viewport.top < getHeight();
    }

    /**
     * Drops the render, the pending and drawn bitmaps and the ready state, which also blocks
     * visibility again through setReadyState.
     */
    private void cancelAndReset() {
        _isBitmapRendered = false;
        // Immediately set the state to NONE - we've been cancelled, so any drawing/computing kinds of states are false now.
        setReadyState(IContentLifecycle.ReadyState.NONE);
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }

        _renderer.cancel();
        
        if(_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        if(_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
            // Clear the background and toggle visibility to force a redraw.
            setBackgroundColor(Color.TRANSPARENT);
            if (getVisibility() == View.VISIBLE) {
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The reset comes first so the bitmaps are released and renders cancelled before the renderer
     * unloads its own resources.
     */
    private void unloadInternal() {
        // Cancel any pending requests.
        cancelAndReset();
        
        // Delegate unload to underlying renderer.
        _renderer.unload();
    }
    
    /**
     * Keeps the visibility blocker in step with the ready state: FULL removes it and any other
     * state adds it.
     */
    private void setReadyState(IContentLifecycle.ReadyState state) {
        
        this._lifecycleDelegate.setReadyState(state);
        
        // Visibility should be blocked whenever we don't have a complete representation on screen.
        if(state == IContentLifecycle.ReadyState.FULL) {
            this._lifecycleDelegate.removeVisibilityBlocker(this);
        }
        else {
            this._lifecycleDelegate.addVisibilityBlocker(this);
        }
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + " - " + _asset.uri;
    }
	
    /**
     * Differences of up to 2 pixels count as equal because the test is strictly below 3; size is
     * compared through width and height, not through right and bottom.
     */
    private boolean equalRectWithinThreshold(Rect viewport1, Rect viewport2) {
        int threshold = 3;
        return (Math.abs(viewport1.left - viewport2.left) < threshold &&
                Math.abs(viewport1.top - viewport2.top) < threshold &&
                Math.abs(viewport1.width() - viewport2.width()) < threshold && 
                Math.abs(viewport1.height() - viewport2.height()) < threshold);
    }
    
    /**
     * Every draw first takes over a newly posted bitmap, so a bitmap is released only when its
     * successor is about to be drawn or on reset.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Move a newly posted bitmap into the canvas bitmap, releasing the previous one.
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }
        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            /*
             * Scalable content draws into its viewport; everything else is stretched to
             * fill the entire view.
             */
            if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
                // A bitmap rendered for a scale other than the current one is not drawn, so during
                // a gesture no stale detail shows at the wrong size.
                if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
                    DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getViewport(), _asset.uri);
                }
                else {
                    /*
                     * If the bitmap that WAS posted does not match the scaling factor
                     * currently being set, don't draw anything since the bitmap isn't
                     * for what is being displayed.
                     */
                    canvas.drawColor(Color.TRANSPARENT);
                    DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                }
            }
            else {
                int width = getWidth();
                int height = getHeight();
                // Non-scalable content is stretched to the view size without regard to the
                // bitmap's own aspect ratio.
                _canvasBitmapRect.set(0, 0, width, height );
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
            }
        }
        else {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }
    }
}
