/*
 * Renders pages of one PDF file through a PageView, one asynchronous request at a time. The first
 * request opens the document through the view, and later ones, after onOpened sets the flag, ask
 * the view for the bitmap directly. Posting to the worker thread and trimming the cache are passed
 * on to the owning TetraPdfLibrary.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;

import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument
{
	private final PageView _pageView;
	
	public TetraPdfDocument(TetraPdfLibrary library, String filePath)
	{
		super(library, filePath);
		_pageView = new PageView(this);
	}
	
	@Override
	public synchronized void close()
	{
		super.close();
		_pageView.closeDocument();
	}

	public void postToWorkerThread(Runnable run)
	{
		if (_pdfLibrary == null)
		{
			throw new IllegalStateException("_pdfLibrary is null");
		}
		
		((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(run);
	}
	
	@Override
	public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request)
	{
		// compareAndSet moves the flag from false to true atomically, so a second call made before
		// the flag is cleared throws instead of queueing.
		if (!_renderPending.compareAndSet(false, true))
		{
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}
		
		_pdfLibrary.onGetPageBitmap(this);
		if (!_opened)
		{
			_pageView.openDocument(request);
		}
		else
		{
			_pageView.getPageBitmap(request);
		}
	}
	
	@Override
	public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
	{
		return null;
	}
	
	@Override
	public void cancelGetPageBitmap()
	{
		// getAndSet clears the flag and reports whether it was set, so the view is asked to cancel
		// only when a request was pending.
		if (_renderPending.getAndSet(false))
		{
			_pageView.cancelGetPageBitmap();
		}
	}


	public void trimCache(ARDocViewManager docViewMgr)
	{
		if (_pdfLibrary != null)
		{
			((TetraPdfLibrary)_pdfLibrary).trimCache(docViewMgr);
		}
	}
	
	public void onOpened()
	{
		_opened = true;
	}

	public PageView getPageView()
	{
		return _pageView;
	}
}
