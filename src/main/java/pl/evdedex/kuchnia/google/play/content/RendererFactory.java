/*
 * Creates the renderer for a folio asset and owns the task schedulers the renderers run on. PDF
 * assets get a PdfAssetRenderer on the PDF scheduler and raster assets a RasterAssetRenderer on
 * the raster scheduler, both schedulers running on the one injected executor. The collaborators
 * handed to each renderer sit in fields that stay null until injection, so renderers must be
 * created only after it. releaseResources() clears pending work and queues the PDF library cleanup
 * on the PDF scheduler.
 */
package pl.evdedex.kuchnia.google.play.content;

import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.PdfAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.RasterAsset;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.pdf.PdfLibrary;
import pl.evdedex.kuchnia.google.play.pdf.PdfManager;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.PrioritizedTaskScheduler;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

@Singleton
public class RendererFactory {

    private final BackgroundExecutor _executor;

    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;

    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    @Inject PdfManager _pdfManager;

    @Inject FolioViewUtils _folioViewUtils;

    @Inject BitmapFactory _bitmapFactory;

    @Inject ThreadUtils _threadUtils;

    @Inject FileUtils _fileUtils;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        super();
        _executor = executor;
        // Separate scheduler instances keep PDF and raster tasks in separate queues over the
        // shared executor.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    /**
     * Creates a renderer for a given asset.
     *
     * @param article The article containing the asset; can be null only for RasterAssets.
     * @param asset the asset to render
     * @return the renderer for the asset
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer;
        if (asset instanceof PdfAsset) {
            // This path always builds a non-viewport-scalable renderer, so its scaling factors are
            // capped and setViewport() is refused; a PdfAsset with a null article fails in the
            // constructor.
            renderer = new PdfAssetRenderer(article, (PdfAsset) asset, _pdfScheduler, _pdfManager, false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            // A null asset matches neither branch and fails here with a NullPointerException from
            // getClass().
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }

    public AbstractRenderer rendererForPdfAsset(Article myArticle, PdfAsset asset, boolean isAnchorScale, boolean isViewportScale) {
        // Lets the caller choose viewport scalability; the declared size is taken from the asset,
        // as in rendererForAsset.
        AbstractRenderer renderer = new PdfAssetRenderer(myArticle, asset, _pdfScheduler, _pdfManager, isViewportScale, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    public void releaseResources() {
        // cancel any waiting tasks
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        // schedule a one-time task to release library resources
        Callable<Boolean> libTask = newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary());
        ListenableFutureTask<Boolean> futureTask = ListenableFutureTask.create(libTask);
        // Queued on the PDF scheduler, so the library cleanup goes through the same queue as PDF
        // renders.
        _pdfScheduler.schedule(futureTask, null);
    }

    /**
     * Static, so the task holds only the library and not the factory.
     */
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        // Runs on the PDF scheduler.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
