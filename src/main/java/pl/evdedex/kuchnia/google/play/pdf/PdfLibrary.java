/*
 * Base PDF library whose document state lives in static fields shared by all instances. Subclasses
 * hand out documents that each hold a reference. releasePdfDocument closes a document and drops it
 * from the map when its count reaches 0. The document being rendered stays current and holds one
 * extra reference.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import android.content.Context;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public abstract class PdfLibrary
{
	protected static Context		_appContext = null;
	protected static boolean		_initialized = false;
	protected static PdfDocument	_currentPdf = null;
	protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
	
	
	public PdfLibrary(Context appContext)
	{
		if(appContext == null)
		{
			throw new NullPointerException("context was null"); //$NON-NLS-1$
		}
		
		_appContext = appContext;
		
		_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
	}
	
	public abstract PdfDocument newPdfDocument(String filePath);

	public synchronized void releasePdfDocument(PdfDocument pdfDoc) 
	{
		// Does nothing before a subclass sets _initialized, or for null; the null case covers the
		// first onGetPageBitmap, when no document is current yet.
		if (_initialized && (pdfDoc != null))
		{
			if (pdfDoc.Release() == 0) 
			{
				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath()); //$NON-NLS-1$
				pdfDoc.close();
				_pdfDocMap.remove(pdfDoc.getFilePath());		
			}
		}
	}
	
	public synchronized void onGetPageBitmap(PdfDocument pdfDoc) 
	{
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath()); //$NON-NLS-1$
		// Release previous pdfDocument; this holds the "only keep the renderer for the pdf of the article being viewed" policy.
		this.releasePdfDocument(_currentPdf);
		_currentPdf = pdfDoc;

		// Increase ref count of new current pdfDoc
		_currentPdf.AddRef(); 
	}
	
	public synchronized void releaseResources() 
	{
		if (_initialized)
		{
			// Release the current pdfDoc
			this.releasePdfDocument(_currentPdf);
			_currentPdf = null;
			
			// Anything still mapped after the current document is released was never released by
			// its holder, so each one is closed and the map is emptied regardless of counts.
			if (_pdfDocMap.isEmpty() == false)
			{
				DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size()); //$NON-NLS-1$
				
				Iterator<Entry<String, PdfDocument>> itMap = _pdfDocMap.entrySet().iterator();
				while(itMap.hasNext())
				{
					Entry<String, PdfDocument> entry = itMap.next();
					PdfDocument pdfDoc = entry.getValue();
					pdfDoc.close();
				}				
				
				_pdfDocMap.clear();
			}
		}
	}

	public abstract void postToWorkerThread(Runnable runnable);
	
	public PdfDocument getCurrentPdf() 
	{
		return _currentPdf;
	}
}
