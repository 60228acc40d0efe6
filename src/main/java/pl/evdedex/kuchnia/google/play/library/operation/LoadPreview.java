/*
 * Makes sure the library preview image for one folio and orientation is in the image loader's disc
 * cache, downloading it when absent, and exposes the cached file's absolute path. It runs as an
 * Operation that does not change state and is owned by its folio. postConstruct registers it with
 * the folio, and the base run() then calls doWork. When the download fails, doWork throws and the
 * operation ends FAILED.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;

public class LoadPreview extends Operation<Void> {
	
	@Inject FolioViewUtils _folioViewUtils;
	@Inject LibraryModel _libraryModel;
	
	@Inject DistributionService _distributionService;
	
	private Folio _folio;
	private Orientation _orientation;
	
	private String _previewImageURL;
		

	@Inject ImageLoader _imageloader;
	
	protected LoadPreview(final Folio folio, final Orientation orientation, final int previewWidth, final int previewHeight) {
		super(false);
		
		_folio = folio;
		_orientation = orientation;
		
		// Injection later replaces this value, because LoadPreview$$InjectAdapter.injectMembers
		// assigns the field again.
		_imageloader = ImageLoader.getInstance();
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		
		// Owner registration follows super.postConstruct, so the signals and the manager
		// registration already exist when the folio sees this operation.
		setOwner(_folio);
	}
	
	@Override
	protected void doWork() throws Throwable {
		final String previewImageURL = _distributionService.getLibraryPreviewURL(_folio, _orientation);
		File previewImage = _imageloader.getDiscCache().get(previewImageURL);
		
		//If the preview image has not been downloaded, download it.
		if(!previewImage.exists()) {
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", Process.myTid(), _folio.getId());
			
			final Bitmap original = _imageloader.loadImageSync(previewImageURL);
			// A null bitmap means the download failed; the exception reaches Operation.run, which
			// stores it as the throwable and moves the state to FAILED.
			if(original == null) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", Process.myTid(), _folio.getId());
				throw new FileNotFoundException(_folio.getId() + " download failed.");
			}
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", Process.myTid(), _folio.getId());
		}
		
		// Reached only when the file already existed or the download succeeded; the value is a
		// local disc-cache path, not the remote URL.
		_previewImageURL = previewImage.getAbsolutePath();
	}	
	
	public String getPreviewImagePath() {
		// Null until doWork has finished without throwing.
		return _previewImageURL;
	}
}
