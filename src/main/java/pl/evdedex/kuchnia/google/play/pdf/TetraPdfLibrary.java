/*
 * Loads the native reader library and hands out documents keyed by file path. The constructor
 * loads the library from the app's data directory. Only if that succeeds are the reader app and
 * the ARViewer set up; otherwise it logs the failure and leaves the library uninitialized.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary
{
	/**
	 * Static, so every instance shares one viewer, and each successful construction replaces it.
	 * While it is null, posting and trimming do nothing.
	 */
	private static ARViewer _arViewer = null;

	public TetraPdfLibrary(Context appContext)
	{
		super(appContext);

		_initialized = JNIInitializer.ensureInit(appContext.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");
		if (_initialized)
		{
			ARApp.init(_appContext);
			_arViewer = new ARViewer(_appContext, this);
		}
		else
		{
			DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
		}
	}

	@Override
	public synchronized PdfDocument newPdfDocument(String filePath)
	{
		// The path is checked before the initialization check, so an empty path throws even when
		// the native library failed to load.
		if (filePath == null || filePath.length() == 0)
		{
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		PdfDocument pdfDocument = null;

		if (!_initialized)
		{
			return null;
		}

		ARApp.getBitmapPool().onNewPDFDocument();
		pdfDocument = _pdfDocMap.get(filePath);
		if (pdfDocument == null)
		{
			DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
			pdfDocument = new TetraPdfDocument(this, filePath);
			_pdfDocMap.put(filePath, pdfDocument);
		}

		// Each call adds one reference, both for a reused document and for a new one, so every
		// caller holds its own reference.
		pdfDocument.AddRef();

		return pdfDocument;
	}


	@Override
	public void postToWorkerThread(Runnable run)
	{
		if (_arViewer != null)
		{
			_arViewer.postToWorkerThread(run);
		}
	}

	@Override
	public synchronized void releaseResources()
	{
		super.releaseResources();
		trimCache(null);
		ARApp.getBitmapPool().releaseResource();
	}

	public synchronized void trimCache(ARDocViewManager docViewMgr)
	{
		if (_arViewer != null)
		{
			_arViewer.trimCache(docViewMgr);
		}
	}

}
