/*
 * Singleton that returns the MuPDF or Tetra PDF library according to PdfUtils.enableMuPDF. Each
 * library sits in its own holder class, so it is built once, and only when a call first selects
 * it.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.utils.PdfUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.PrioritizedTaskScheduler;

@Singleton
public class PdfManager
{
	@Inject
	BackgroundExecutor _backgroundExecutor;
	PrioritizedTaskScheduler<Integer> _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);

	@Inject
	public PdfManager()
	{
	}

	public PdfLibrary getPdfLibrary()
	{
		// The flag is read on every call, so flipping it switches libraries and can leave both
		// built.
		return PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance;
	}
	
	private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }
	
	private static class TetraPdfLibraryHolder {
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }
}
