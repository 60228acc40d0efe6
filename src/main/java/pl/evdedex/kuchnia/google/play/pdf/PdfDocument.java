/*
 * Base PDF document that tracks a reference count, the listener sinks told when a page bitmap is
 * ready, and the open and render-pending flags. Subclasses supply the render methods. The owning
 * library uses Release's return value to decide when to close the document.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;

public abstract class PdfDocument {
    protected final PdfLibrary                 _pdfLibrary;
    protected final String                     _filePath;
    protected int                              _refCount          = 0;
    protected List<IPdfDocumentAdviseSink>     _sinkList          = new ArrayList<IPdfDocumentAdviseSink>();
    protected AtomicBoolean                    _renderPending     = new AtomicBoolean(false);
    protected volatile boolean                 _opened            = false;

    public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    /**
     * PdfLibrary.releasePdfDocument calls Release and closes the document when it returns 0.
     */
    public synchronized void AddRef() {
        _refCount += 1;
    }

    public synchronized int Release() {
        // Releasing more times than AddRef was called throws rather than letting the count go
        // negative.
        if (_refCount <= 0) {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release()."); //$NON-NLS-1$
        }

        _refCount -= 1;

        return _refCount;
    }

    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        // Null and duplicate sinks are ignored, so each sink is notified at most once per bitmap.
        if ((sink != null) && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if ((sink != null) && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }

    /**
     * Always returns true and changes no state.
     */
    public boolean open() {
        return true;
    };

    public boolean isOpened() {
        return _opened;
    };

    public synchronized void close() {
        _renderPending.set(false);
        _opened = false;
    }

    public String getFilePath() {
        return _filePath;
    }

    public void onPageBitmapReady(int hResult, int pageNum, Bitmap bitmap, Rect cropBox) {
        _renderPending.set(false);

        List<IPdfDocumentAdviseSink> localSinkList;
        synchronized (this) {
            // Copies the list under the lock and notifies outside it, so a sink may attach or
            // detach during its callback without a concurrent-modification error.
            localSinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }

        for (IPdfDocumentAdviseSink sink : localSinkList) {
            sink.onPageBitmapReady(hResult, pageNum, bitmap, cropBox);
        }
    }

    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageBitmapRequest);

    public abstract void getPageBitmapAsync(PdfPageBitmapRequest pdfPageBitmapRequest);

    public abstract void cancelGetPageBitmap();
}
