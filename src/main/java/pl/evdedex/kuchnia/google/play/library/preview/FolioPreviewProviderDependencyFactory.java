/*
 * Builds the parts that FolioPreviewProvider wires together: a memory cache, a disk cache, the
 * remote preview provider and prefetchers. It hands them the signal factory, executor and I/O
 * helpers it received. _helper arrives by field injection after construction, so createDiskCache
 * can only be used once injection is complete.
 */
package pl.evdedex.kuchnia.google.play.library.preview;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.persistence.ApplicationOpenHelper;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory;

/**
 * Internal factory used to create dependencies for the {@link PreviewProvider}
 * subsystem.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory {

	@Inject
	ApplicationOpenHelper _helper;

	private final SignalFactory _signalFactory;
	private final BackgroundExecutor _executor;
	private final FileUtils _fileUtils;
	private final BitmapFactory _bitmapFactory;
	private final StreamFactory _streamFactory;
	private final DistributionService _distributionService;

	@Inject
	public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory, BackgroundExecutor executor, FileUtils fileUtils, BitmapFactory bitmapFactory, StreamFactory streamFactory,
			DistributionService distributionService) {
		super();
		_signalFactory = signalFactory;
		_executor = executor;
		_fileUtils = fileUtils;
		_bitmapFactory = bitmapFactory;
		_streamFactory = streamFactory;
		_distributionService = distributionService;
	}

	private static File getCacheDirectory() {
		// Mode 0 is Context.MODE_PRIVATE, so the directory belongs to this app; getDir creates it
		// if it does not exist yet.
		return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", 0);
	}

	public PreviewCache createDiskCache() {
		// Each call builds a new disk cache over the same directory, with records kept through
		// _helper.
		return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils, _streamFactory, _bitmapFactory, _executor);
	}

	public PreviewCache createMemoryCache() {
		return new MemoryPreviewCache();
	}

	public PreviewProvider createRemotePreviewProvider() {
		return new RemotePreviewProvider(_distributionService, _bitmapFactory);
	}

	public PreviewPrefetcher createPreviewPrefetcher(PreviewCache cache, FolioPreviewProvider provider, PreviewLoadPriority.PreviewLoadPriorityGenerator generator, int portraitWidth, int landscapeWidth, List<Folio> folios,
			Orientation orientation) {
		// The prefetcher receives the cache to fill, the provider to submit requests to, both
		// widths, the folio list and the preferred orientation.
		return new PreviewPrefetcher(cache, provider, generator, portraitWidth, landscapeWidth, folios, orientation, _signalFactory, _executor);
	}

}
