/*
 * Wraps the single MainApplication given to the constructor and exposes it, and objects derived
 * from it, as injectable bindings. The three plain Android providers return that same object under
 * three types, while Resources and the connectivity service are read from it on each request. Two
 * of the singletons only narrow a concrete class to an interface, so whatever object the graph
 * makes for EntitlementService or StackDownloadManager is exactly what callers of
 * AuthenticationProvider or DownloadManager receive. complete asks Dagger to check that every
 * dependency resolves inside the graph, and library lets provides methods go unused without error.
 */
package pl.evdedex.kuchnia.google.play;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayStartTracker;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.analytics.overlays.VideoOverlayTracker;
import pl.evdedex.kuchnia.google.play.auth.AuthenticationFragment;
import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.content.AssetView;
import pl.evdedex.kuchnia.google.play.content.CrossfadeView;
import pl.evdedex.kuchnia.google.play.content.HtmlAssetView;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.content.MemoryManager;
import pl.evdedex.kuchnia.google.play.content.overlays.BackgroundAudioService;
import pl.evdedex.kuchnia.google.play.content.overlays.CrossfadeOverlayView;
import pl.evdedex.kuchnia.google.play.content.overlays.CustomVideoControls;
import pl.evdedex.kuchnia.google.play.content.overlays.CustomVideoView;
import pl.evdedex.kuchnia.google.play.content.overlays.FullscreenCustomVideoControls;
import pl.evdedex.kuchnia.google.play.content.overlays.FullscreenVideoActivity;
import pl.evdedex.kuchnia.google.play.content.overlays.ImageOverlayView;
import pl.evdedex.kuchnia.google.play.content.overlays.ImagePanOverlayView;
import pl.evdedex.kuchnia.google.play.content.overlays.ImageSequenceOverlayView;
import pl.evdedex.kuchnia.google.play.content.overlays.ScrollableFrameOverlayView;
import pl.evdedex.kuchnia.google.play.content.overlays.SlideshowAnimator;
import pl.evdedex.kuchnia.google.play.content.overlays.VideoOverlayView;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayActionTasks;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.content.overlays.web.WebOverlayView;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.folioview.controller.ArticleContentViewController;
import pl.evdedex.kuchnia.google.play.folioview.controller.ArticleViewController;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewController;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.model.VideoOverlayViewModel;
import pl.evdedex.kuchnia.google.play.folioview.toc.TocListAdapter;
import pl.evdedex.kuchnia.google.play.folioview.toc.TocListItemView;
import pl.evdedex.kuchnia.google.play.folioview.toc.TocListView;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleInfoView;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.jsapi.JsApiMediator;
import pl.evdedex.kuchnia.google.play.jsapi.LibraryApiMediator;
import pl.evdedex.kuchnia.google.play.jsapi.ReadingApiMediator;
import pl.evdedex.kuchnia.google.play.library.CoverGridView;
import pl.evdedex.kuchnia.google.play.library.CoverView;
import pl.evdedex.kuchnia.google.play.library.EntitlementBannerView;
import pl.evdedex.kuchnia.google.play.library.HtmlLibraryView;
import pl.evdedex.kuchnia.google.play.library.model.LibraryViewModel;
import pl.evdedex.kuchnia.google.play.library.operation.ArticleParse;
import pl.evdedex.kuchnia.google.play.library.operation.BaseFolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.BaseSectionDownload;
import pl.evdedex.kuchnia.google.play.library.operation.DownloadManager;
import pl.evdedex.kuchnia.google.play.library.operation.FolioArchive;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioParse;
import pl.evdedex.kuchnia.google.play.library.operation.FolioPurchase;
import pl.evdedex.kuchnia.google.play.library.operation.FolioUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.GetFolioInfo;
import pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.LoadPreview;
import pl.evdedex.kuchnia.google.play.library.operation.PartDownload;
import pl.evdedex.kuchnia.google.play.library.operation.RegisterReceipt;
import pl.evdedex.kuchnia.google.play.library.operation.SectionDownload;
import pl.evdedex.kuchnia.google.play.library.operation.SectionUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.SignIn;
import pl.evdedex.kuchnia.google.play.library.operation.SignOut;
import pl.evdedex.kuchnia.google.play.library.operation.StackDownloadManager;
import pl.evdedex.kuchnia.google.play.library.operation.Subscribe;
import pl.evdedex.kuchnia.google.play.library.operation.ViewFolio;
import pl.evdedex.kuchnia.google.play.library.settings.SettingsFragment;
import pl.evdedex.kuchnia.google.play.library.settings.StorageSelectorFragment;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.OtherFolioPart;
import pl.evdedex.kuchnia.google.play.model.Section;
import pl.evdedex.kuchnia.google.play.model.Subscription;
import pl.evdedex.kuchnia.google.play.pdf.MuPdfLibrary;
import pl.evdedex.kuchnia.google.play.persistence.UpgradeHelper;
import pl.evdedex.kuchnia.google.play.placeholder.SdcardBrowserActivity;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingArrayList;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingHashMap;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.StorageLocation;
import pl.evdedex.kuchnia.google.play.webview.DpsWebViewClient;
import pl.evdedex.kuchnia.google.play.webview.DpsWebViewGestureListener;
import pl.evdedex.kuchnia.google.play.webview.DpsWebViewJavascriptInterface;
import pl.evdedex.kuchnia.google.play.webview.InAppBrowserFragment;
import pl.evdedex.kuchnia.google.play.webview.JavascriptEventToViewerGesture;

/**
 * The application's Dagger module: the Android objects of the application, the graph itself,
 * the image loader, a scheduler, and the single implementations of the interfaces the code asks
 * for. Its injects list names every class that is injected by members (inject(this) and the
 * factories) or fetched with get; its static injections are the classes with injected static
 * fields. Dagger 1 reads the module through ApplicationModule$$ModuleAdapter.
 */
@Module(
        injects = {
                LibraryActivity.class, NativeLibraryFragment.class, HtmlLibraryFragment.class, AuthenticationFragment.class,
                SdcardBrowserActivity.class, CoverGridView.class, CoverView.class, EntitlementBannerView.class,
                HtmlLibraryView.class, LibraryViewModel.class, SettingsFragment.class, StorageSelectorFragment.class,
                InAppBrowserFragment.class, DpsWebViewClient.class, DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class, JavascriptEventToViewerGesture.class, HtmlAssetView.class,
                WebOverlayView.class, UpgradeHelper.class, BitmapFactory.class, CrossfadeView.class,
                CrossfadeOverlayView.class, AssetView.class, ImageOverlayView.class, MediaPlaybackManager.class,
                MemoryManager.class, FullscreenVideoActivity.class, SlideshowAnimator.class, CustomVideoView.class,
                ImagePanOverlayView.class, VideoOverlayView.class, BackgroundAudioService.class,
                ScrollableFrameOverlayView.class, CustomVideoControls.class, FullscreenCustomVideoControls.class,
                ImageSequenceOverlayView.class, OverlayBindingActionService.class,
                OverlayActionTasks.OpenLinkActionTask.class, OverlayActionTasks.ParallelActionTask.class,
                VideoOverlayViewModel.class, TocListItemView.class, TocListAdapter.class, TocListView.class,
                ArticleInfoView.class, FolioViewController.class, ArticleViewController.class,
                ArticleContentViewController.class, FolioActivity.class, FolioViewGestureDetector.class, FolioViewGestureListener.class,
                JsApiMediator.class, LibraryApiMediator.class, ReadingApiMediator.class, ExternalIntentHandler.class,
                StorageLocation.class, OverlayTracker.class, OverlayStartTracker.class, VideoOverlayTracker.class,
                StackDownloadManager.class, LibraryUpdate.class, GetFolioInfo.class, SignIn.class, SignOut.class,
                Subscribe.class, FolioDownload.class, FolioUpdate.class, FolioPurchase.class, RegisterReceipt.class,
                FolioArchive.class, LoadPreview.class, ViewFolio.class, SectionDownload.class, SectionUpdate.class,
                PartDownload.class, FolioParse.class, ArticleParse.class, Folio.class, Article.class, Section.class,
                OtherFolioPart.class, Subscription.class
        },
        staticInjections = {
                OtherFolioPart.class, Folio.class, Article.class, Section.class, Subscription.class,
                SignalingArrayList.class, SignalingHashMap.class, FolioArchive.class, BaseSectionDownload.class,
                BaseFolioDownload.class, BitmapFactory.class, FolioViewUtils.class, MuPdfLibrary.class, ARApp.class
        },
        complete = true,
        library = true
)
public class ApplicationModule {

    // The module's only state; every binding that needs Android context derives from this one
    // instance.
    private final MainApplication _application;

    // Must be given the running application, because the graph, the resources and the system
    // services are all read from it later.
    public ApplicationModule(MainApplication application) {
        _application = application;
    }

    @Provides
    MainApplication provideMainApplication() {
        // The same object is returned under MainApplication, Application and Context, so all three
        // keys share one instance.
        return _application;
    }

    @Provides
    Application provideApplication() {
        return _application;
    }

    @Provides
    Context provideContext() {
        // Context here is the application itself, so anything injected with a Context gets one
        // that lives as long as the process, not as long as an activity.
        return _application;
    }

    @Provides
    Resources provideResources() {
        // Not scoped; each request asks the application for its Resources again.
        return _application.getResources();
    }

    @Provides
    ConnectivityManager provideConnectivityManager() {
        // getSystemService returns Object, so the result is cast to the type that belongs to the
        // connectivity service name.
        return (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The graph is read from the application each time; it is set before anything asks for it.
     */
    @Provides
    ObjectGraph provideObjectGraph() {
        // Because this is not scoped, a graph later replaced in the application is seen by the
        // next request, though objects that already received the old one keep it.
        return _application.getApplicationGraph();
    }

    /**
     * The image loader, set up once. Its disc cache keeps every file, so a cached image is always
     * found by its URL.
     */
    @Provides
    @Singleton
    ImageLoader provideImageLoader() {
        // ImageLoader is a process-wide instance, so this method only makes sure it is set up
        // before handing it out.
        ImageLoader imageLoader = ImageLoader.getInstance();
        // If something initialized the shared loader first, that configuration is kept and the
        // cache below is never used.
        if (!imageLoader.isInited()) {
            // Images are stored in an "images" folder under the app's cache directory, which
            // Android may clear when storage runs low.
            File cacheDir = new File(_application.getCacheDir(), "images");
            // Only the disk cache is configured; every other setting keeps the builder's defaults,
            // which the builder reads from the application context.
            imageLoader.init(new ImageLoaderConfiguration.Builder(_application)
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .build());
        }
        return imageLoader;
    }

    @Provides
    @Singleton
    ScheduledExecutorService provideScheduledExecutorService() {
        // With one thread, scheduled tasks run one at a time in order of when they are due, so a
        // slow task delays every task after it; nothing here ever shuts the executor down.
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        // No new object is made: callers asking for AuthenticationProvider get the
        // EntitlementService instance the graph built, so both names share its state.
        return entitlementService;
    }

    @Provides
    @Singleton
    DownloadManager provideDownloadManager(StackDownloadManager stackDownloadManager) {
        // The same narrowing for downloads: DownloadManager resolves to the StackDownloadManager
        // the graph supplies.
        return stackDownloadManager;
    }
}
