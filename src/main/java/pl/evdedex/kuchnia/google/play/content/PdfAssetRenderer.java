/*
 * Renders one page of a PDF asset into a ref-counted bitmap on a background thread. Setters store
 * the scaling factors, viewport, window size, justification and scaling behavior in fields, and
 * render() packs them into a PdfPageBitmapRequest whose source rectangle comes from
 * calculateSrcRect(). The request goes either to a synchronous MuPDF call or to an asynchronous
 * call whose answer arrives through the inner sink, with the calling thread blocked on a lock
 * until the callback, an interrupt or a 15 second timeout. Both paths share one lazily opened
 * PdfDocument, which unload() releases and a later render recreates. Status codes in the response
 * are turned into a bitmap or an exception for the caller.
 */
package pl.evdedex.kuchnia.google.play.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.HorizontalJustification;
import pl.evdedex.kuchnia.google.play.foliomodel.PdfAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.ScalingBehavior;
import pl.evdedex.kuchnia.google.play.foliomodel.VerticalJustification;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.image.RefCountedPdfBitmap;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.pdf.PdfDocument;
import pl.evdedex.kuchnia.google.play.pdf.PdfManager;
import pl.evdedex.kuchnia.google.play.pdf.PdfPageBitmapRequest;
import pl.evdedex.kuchnia.google.play.pdf.PdfPageBitmapResponse;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.PdfUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.PrioritizedTaskScheduler;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public class PdfAssetRenderer extends AbstractRenderer {

    private final PdfAsset _asset;

    /**
     * Viewport used by the last render; it stays empty until the first render and is then compared
     * against _viewportRect to keep non-scalable renderers on a single viewport.
     */
    private Rect _prevViewportRect = new Rect();
    /**
     * Current viewport, in the same coordinates as the scaled page rectangle it is intersected
     * with; while empty, calculateSrcRect() uses the whole scaled page.
     */
    private Rect _viewportRect = new Rect();
    /**
     * Becomes true once setScalingBehavior() is called and is never cleared; it switches
     * calculateSrcRect() to the overlay computation.
     */
    private boolean _isOverlay = false;
    private boolean _isViewportScalable = false;
    /**
     * _scalingFactor sizes the source rectangle and is stamped on the result, while
     * _anchorScalingFactor is sent as the anchor zoom; for non-scalable renderers the two are
     * always equal.
     */
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;

    private PdfManager _pdfManager;

    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;

    /**
     * Callback target of the current asynchronous request; a new one is created per request and
     * nulled once its result has been read.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Opened lazily by either fetch path and kept across renders; null again after unload().
     */
    private PdfDocument _pdfDoc = null;

    /**
     * Upper bound for the anchor factor of non-scalable renderers, computed once from the asset.
     */
    private final float _maxAnchorScalingFactor;

    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    public PdfAssetRenderer(Article article, PdfAsset asset, PrioritizedTaskScheduler<LoadPriority> scheduler, PdfManager pdfManager,
                            boolean isViewportScalable, FolioViewUtils folioViewUtils,
                            ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(scheduler);

        // The article is only checked here and not kept; a null article or a null folio rejects
        // construction.
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }
        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;

        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // Both fetch paths block the caller, the asynchronous one for about 15 seconds at worst,
        // so rendering must stay off the main thread.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // A non-scalable renderer may render only one viewport: the first render passes because
        // the previous rectangle is still empty, and any later render with a different viewport
        // fails. Scalable renderers skip the check.
        if ((!_prevViewportRect.isEmpty()) && (!_prevViewportRect.equals(_viewportRect)) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }

        // Copied with set() so later edits to _viewportRect don't change the recorded rectangle.
        _prevViewportRect.set(_viewportRect);

        String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // The asset's page index is taken as one-based: index 3 requests page 2, while 1, 0 or a
        // negative value all request page 0.
        int pageNum = Math.max(_asset.pageIndex - 1, 0);

        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = filePath;
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        // Computed before the fetch and reused below as the viewport stamped on the returned
        // bitmap.
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        RefCountedPdfBitmap refPdfBitmap = null;
        PdfPageBitmapResponse response = null;

        // A static switch picks the synchronous or the callback-based fetch; both fill a
        // PdfPageBitmapResponse with the same status codes.
        if (PdfUtils.enableMuPDF) {
            response = getPageBitmapViaMuPDF(request);
        } else {
            response = getPageBitmapViaTetra(request);
        }

        if (response != null) {
            // status 7: out of memory, 6: canceled, 5: timed out, 0: ok
            if (response.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (response.status == 6 ||
                    response.status == 5) {
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (response.status != 0 ||
                    response.refPdfBitmap == null) {
                // Any other non-zero status, such as 1 for a page-number mismatch, or a success
                // that carries no bitmap ends here.
                throw new IllegalStateException("getPageBitmap failed");
            }

            if (response.refPdfBitmap != null) {
                // The bitmap records the source rectangle, scale and crop box it was drawn with;
                // the crop box is null on the MuPDF path.
                response.refPdfBitmap.setViewport(request.srcRect);
                response.refPdfBitmap.setScalingFactor(_scalingFactor);
                response.refPdfBitmap.setCropBox(response.cropBox);

                refPdfBitmap = response.refPdfBitmap;
            }
        }

        return refPdfBitmap;
    }

    /**
     * Sends the request asynchronously and parks this thread on a private lock until the sink
     * reports, then converts the sink's fields into a response. Timeouts and out-of-memory answers
     * close and unload the document, so the next call starts from a fresh PdfDocument.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
        PdfPageBitmapResponse response = null;
        // Lazily get the PdfDocument instance.
        if (_pdfDoc == null) {
            // Created from the first request's path and reused afterwards; every request carries
            // the same path because it always comes from the final _asset.
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        // create the lock object for waiting the response.
        Object responseReadySignal = new Object();
        // create sync sink for callback
        _sink = new PdfDocumentAdviseSink(responseReadySignal);

        // Attached before the request is sent and detached again after the wait.
        _pdfDoc.attachSink(_sink);
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // measure the execution time of this method
        long startTime = System.currentTimeMillis();

        // call the async version of getPageBitmap
        _pdfDoc.getPageBitmapAsync(request);

        // wait for the response
        synchronized (responseReadySignal) {
            long loopTime = 0;
            // Looping on the status rather than on the notify covers both a callback that lands
            // before the wait starts and a wake that carries no result.
            while (_sink._status == -1) {
                try {
                    // wait up to 15 seconds for onPageBitmapReady
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException e) {
                    // An interrupt cancels the library request and is reported as canceled (6),
                    // which render() turns into a CancellationException.
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break;
                }

                // Elapsed time is measured from the request, not per wait: a wake at 10 s without
                // a result waits again, and the first wake at or after 15 s marks the request
                // timed out (5).
                loopTime = System.currentTimeMillis() - startTime;
                if (loopTime >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, loopTime);
                    _sink._status = 5;
                }

                // on timeout or out of memory, close and release the document
                if ((_sink._status == 5) || (_sink._status == 7)) {
                    // Unloading also nulls _pdfDoc, which is why the detach below checks it first.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        // obtain the response from the sink.
        response = new PdfPageBitmapResponse();
        response.status = _sink._status;

        if (response.status == 0) {
            // A result for a different page is rejected with status 1 instead of being returned.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                if (_sink._bitmap != null) {
                    try {
                        // The sink's bitmap is copied into a ref-counted PDF bitmap; failing to
                        // allocate the copy is reported as status 7.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                response.status = 1;
            }
        }
        // Drops the sink so the next request starts with a new one.
        _sink = null;

        return response;
    }

    /**
     * Fetches the page in one blocking call on this thread. A null bitmap is treated as canceled
     * (6) and an OutOfMemoryError as status 7; this path never reports a crop box.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
        PdfPageBitmapResponse response = null;
        // Lazily get the PdfDocument instance.
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        RefCountedBitmap bitmap = null;
        try {
            bitmap = _pdfDoc.getPageBitmapSync(request);

            response = new PdfPageBitmapResponse();
            if (bitmap != null) { // obtain the response successfully.
                response.status = 0;
                // toPdf() gives the bitmap handed to the caller; the reference returned by
                // getPageBitmapSync is released in the finally block.
                RefCountedPdfBitmap pdfBitmap = bitmap.toPdf();
                response.refPdfBitmap = pdfBitmap;
                response.cropBox = null;
            } else { // no bitmap returned, treat as canceled
                response.refPdfBitmap = null;
                response.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            // The response is still null if the error was thrown by getPageBitmapSync itself.
            if (response == null) {
                response = new PdfPageBitmapResponse();
            }
            response.refPdfBitmap = null;
            response.status = 7;
        } finally {
            if (bitmap != null) {
                // Runs on success and on out-of-memory alike, so the sync reference is given back
                // whenever one was obtained.
                bitmap.release();
            }
        }

        return response;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    /**
     * Non-scalable: both factors become min(cap, anchorFactor) and adjustmentFactor is ignored, so
     * with a cap of 2.0, anchorFactor 3.0 and adjustmentFactor 1.5 both become 2.0. Scalable: the
     * two are stored as given, uncapped.
     */
    @Override
    public void setScalingFactor(float anchorFactor, float adjustmentFactor) {
        // If we are not viewport scalable, both factors use the capped anchor factor.
        if (!_isViewportScalable) {
            // Restrict the scaling factor so that it cannot be larger than the cap.
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorFactor;
            _scalingFactor = adjustmentFactor;
        }
    }

    /**
     * Only scalable renderers accept a viewport. A null or empty rectangle is ignored and the
     * previous viewport kept; any other is copied, so the caller may reuse its Rect.
     */
    @Override
    public void setViewport(Rect viewPort) {
        if (_isViewportScalable == false) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }
        if (viewPort != null && !viewPort.isEmpty()) {
            _viewportRect.set(viewPort);
        }
    }

    /**
     * Returns the live field, not a copy; changing it changes what the next render uses.
     */
    @Override
    public Rect getViewport() {
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension declaredSize) {
        _contentDeclaredSize = declaredSize;
    }

    /**
     * Calling this turns the renderer into an overlay for good, even when the behavior passed is
     * null.
     */
    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }

    /**
     * Detaches the current sink and hands the document back to the library; calling it again does
     * nothing while _pdfDoc is null, and a later render opens a new document.
     */
    @Override
    public void unload() {
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /**
     * Starts from the whole page at the current scale, e.g. a 600x800 asset at 1.5 gives (0, 0,
     * 900, 1200). Overlays replace this with the clipped rectangle from PdfUtils; otherwise a
     * non-empty viewport such as (100, 200, 500, 700) crops it to (100, 200, 500, 700), and
     * Rect.intersect leaves the full page unchanged when the two don't overlap.
     */
    private Rect calculateSrcRect() {
        int width = Math.round(_asset.size.width * _scalingFactor);
        int height = Math.round(_asset.size.height * _scalingFactor);
        Rect srcRect = new Rect(0, 0, width, height);
        if (_isOverlay) {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
                    _windowSize,
                    _asset.size,
                    _viewportRect,
                    _scalingBehavior,
                    _scalingFactor,
                    _verticalJustification,
                    _horizontalJustification);
        } else {
            if ((_viewportRect != null) && (!_viewportRect.isEmpty())) {
                srcRect.intersect(_viewportRect);
            }
        }
        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                _windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height : 0,
                _viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0,
                _viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0
        );
        return srcRect;
    }

    @Override
    public String toString() {
        // Identifies the renderer by class name and asset URI.
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the library's callback for one asynchronous request and wakes the thread waiting on
     * the shared lock. A status of -1 means no answer yet; the outer class reads the public fields
     * after the wait.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {

        private final Object _responseReadySignal;
        /**
         * onPageBitmapReady() returns the status of the PdfPageBitmapResponse
         */
        public int _status = -1;

        /**
         * onPageBitmapReady() returns the page number of the PdfPageBitmapResponse
         */
        public int _pageNum = -1;

        /**
         * onPageBitmapReady() returns the bitmap of the PdfPageBitmapResponse
         */
        public Bitmap _bitmap = null;
        /**
         * onPageBitmapReady() returns the cropBox of the PdfPageBitmapResponse
         */
        public Rect _cropBox = null;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = bitmap;
            // Notifying under the lock pairs with the wait in getPageBitmapViaTetra; the fields
            // are written before the lock is taken, so the woken thread sees the result once it
            // reacquires the lock.
            synchronized (_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }
}
