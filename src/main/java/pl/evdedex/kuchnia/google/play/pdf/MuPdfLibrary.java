/*
 * MuPDF implementation of PdfLibrary. It caches one reference-counted document per file path.
 * Native cleanup runs on a dedicated worker thread, which the constructor starts and waits for.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import android.content.Context;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.image.BitmapPool;

public class MuPdfLibrary extends PdfLibrary {
	@Inject
	static BitmapPool		_bitmapPool;
	/**
	 * Static, so constructing another library replaces the thread that postToWorkerThread uses.
	 */
	private static MuPdfWorkerThread _workerThread = null;

	public MuPdfLibrary(Context appContext) {
		super(appContext);

		_initialized = true;

		//Allocate worker thread;
		Object readySignal = new Object();
		_workerThread = new MuPdfWorkerThread(readySignal);
		_workerThread.start();

		// Wait for worker thread to be ready.
		synchronized (readySignal) {
			try {
				// Checking isReady before each wait covers a notify that fired before the wait
				// began.
				while (_workerThread.isReady() == false) {
					readySignal.wait();
				}
			}
			catch (InterruptedException e) {
				// No code needed.
			}
		}
	}

	@Override
	public synchronized MuPdfDocument newPdfDocument(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		MuPdfDocument pdfDoc = (MuPdfDocument) _pdfDocMap.get(filePath);
		if (pdfDoc == null) {
			//Create new one to add to the PdfDocMap
			DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath); //$NON-NLS-1$
			pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
			_pdfDocMap.put(filePath, pdfDoc);
		}

		pdfDoc.AddRef();

		return pdfDoc;
	}

	@Override
	public void postToWorkerThread(Runnable runnable) {
		_workerThread.post(runnable);
	}
}
