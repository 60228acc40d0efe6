/*
 * Native MuPDF-backed PDF document that renders page regions into pooled bitmaps on the calling
 * thread. The constructor opens the file. The inherited _renderPending flag allows one synchronous
 * render at a time, and each render makes this document the library's current one. Closing marks
 * the document closed at once, but the native core is destroyed later on the library's worker
 * thread.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.image.BitmapPool;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument {
    private MuPDFCore              _muPdfCore               = null;
    private int                    _numPages                = 0;
    private final BitmapPool       _bitmapPool;

    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool pool, String filePath) {
        super(pdfLibrary, filePath);
        _bitmapPool = pool;

        try {
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            // Reached only if both the core constructor and countPages succeed; any exception
            // leaves the document unopened.
            _opened = true;
        }
        catch (Exception e) {
            _opened = false;
        }

        // Logged either when opening failed or when a file that opened reports zero pages; the
        // latter still counts as opened.
        if (!_opened || _numPages == 0) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath); //$NON-NLS-1$
        }
    }

    @Override
    public synchronized void close() {
        super.close();

        // The native core is destroyed on the worker thread.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            public void run() {
                closeInternal();
            }
        });
    }

    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest pdfPageBitmapRequest) {
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageBitmapRequest) {
        RefCountedBitmap bitmap = null;

        if (_opened) {
            // Claims the single render slot; a second caller arriving before the first finishes
            // hits the exception below instead of rendering concurrently.
            if (_renderPending.compareAndSet(false, true)) {
                // Makes this the library's current document: the previously current one is
                // released and a reference is added to this one.
                _pdfLibrary.onGetPageBitmap(this);

                Dimension viewportDimension = new Dimension(pdfPageBitmapRequest.srcRect.width(), pdfPageBitmapRequest.srcRect.height());

                try
                {
                    bitmap = _bitmapPool.getBitmap(viewportDimension, Bitmap.Config.ARGB_8888, false);

                    if (bitmap != null)
                    {
                        // Full page size at the requested zoom. For example, a 768 by 1024
                        // declared size at zoom 1.5 gives 1152 by 1536, and srcRect then picks the
                        // part that is drawn into the region-sized bitmap.
                        int scaledWidth = (int) Math.round(pdfPageBitmapRequest.declaredSize.width * pdfPageBitmapRequest.zoomLevel);
                        int scaledHeight = (int) Math.round(pdfPageBitmapRequest.declaredSize.height * pdfPageBitmapRequest.zoomLevel);

                        _muPdfCore.drawPage(bitmap.getBitmap(), pdfPageBitmapRequest.pageNum, scaledWidth, scaledHeight,
                                            pdfPageBitmapRequest.srcRect.left, pdfPageBitmapRequest.srcRect.top, pdfPageBitmapRequest.srcRect.width(), pdfPageBitmapRequest.srcRect.height(), pdfPageBitmapRequest.isOverlay);

                        // If the thread was interrupted during drawing, the bitmap is released and
                        // the method returns null.
                        if (Thread.interrupted()) {
                            bitmap.release();
                            bitmap = null;
                        }
                    }
                }
                catch (OutOfMemoryError e) {
                    throw e;
                }
                finally {
                    // Frees the slot even when drawing throws, so later requests are not rejected
                    // forever.
                    _renderPending.set(false);
                }
            }
            else {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }
        }

        return bitmap;
    }

    @Override
    public void cancelGetPageBitmap() {
        _renderPending.set(false);
    }

    private void closeInternal() {
        if (_muPdfCore != null) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
