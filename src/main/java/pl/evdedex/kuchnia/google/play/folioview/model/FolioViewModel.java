/*
 * Keeps the app-wide state of the folio on screen: the folio itself, its anchor scale, the
 * orientation, the fullscreen video model and a cache of overlay view models. Switching folio
 * through setCurrentFolio tells the binding service first. For a different folio it then drops the
 * old folio's scroll listeners, clears the cache, resets the scale and dispatches a change message
 * holding the old and new folio. Most accessors lock the instance monitor, while the overlay cache
 * is guarded by its own map lock.
 */
package pl.evdedex.kuchnia.google.play.folioview.model;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.VideoOverlay;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.ChangeSignalMessage;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

@Singleton
public class FolioViewModel {

    private volatile Folio _currentFolio = null;
    private volatile float _currentFolioAnchorScale = 1f;
    private volatile Orientation _currentOrientation = null;
    /**
     * Cache keyed by overlay. getOverlay fills it lazily, and it is emptied when a different folio
     * becomes current.
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    /** Signal is fired every time the current folio changed */
    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;
    private OverlayBindingActionService _bindingService;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        _bindingService = bindingService;
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    /**
     * The message is built from the old _currentFolio before that field is overwritten. Dispatch
     * comes after the new folio and scale are stored and still runs while this monitor is held.
     */
    public synchronized void setCurrentFolio(Folio folio) {
        _bindingService.setCurrentFolio(folio);
        synchronized (_currentOverlays) {
            // Passing the same folio again keeps listeners and cache intact. Passing null after a
            // folio clears them, and no removal runs when no folio was set before.
            if (_currentFolio != null && _currentFolio != folio) {
                //drop scroll listeners of the previous folio and its articles and forget its overlay models
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for (Article a : _currentFolio.getArticles()) {
                    a.getScrollPositionChangedSignal().removeAll();
                }
                _currentOverlays.clear();
            }
        }
        ChangeSignalMessage<Folio> msg = null;
        // Reference comparison: calling setCurrentFolio(f) twice dispatches only on the first
        // call, and only if f differed from the previous folio.
        if (_currentFolio != folio) {
            msg = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);
        }

        _currentFolio = folio;
        // The scale returns to 1 on every call, even when the folio is unchanged.
        _currentFolioAnchorScale = 1f;
        if (msg != null) {
            _currentFolioChangedSignal.dispatch(msg);
        }
    }

    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    public synchronized void setCurrentFolioAnchorScale(float scale) {
        _currentFolioAnchorScale = scale;
    }

    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    public synchronized void setCurrentOrientation(Orientation orientation) {
        _currentOrientation = orientation;
    }

    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }

    /**
     * Only VideoOverlay instances get a model. Other overlay types return null on every call and
     * are never cached. The article is used only on creation, so a later call with another article
     * returns the cached model bound to the first one.
     */
    public ContentViewModel<?> getOverlay(Overlay folioOverlay, Article article) {
        synchronized (_currentOverlays) {
            ContentViewModel<?> ret = _currentOverlays.get(folioOverlay);
            if (ret == null) {
                // now we must create one
                if (folioOverlay instanceof VideoOverlay) {
                    VideoOverlayViewModel vidContentModel = new VideoOverlayViewModel((VideoOverlay) folioOverlay, article);
                    _currentOverlays.put(folioOverlay, vidContentModel);
                    ret = vidContentModel;
                }
            }

            return ret;
        }
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel videoOverlay) {
        _fullscreenVideoOverlay = videoOverlay;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    /**
     * Reads _currentFolio without the monitor and throws NullPointerException when no folio has
     * been set.
     */
    public SupportedOrientations getOrientationToRequest() {
        return _currentFolio.getSupportedOrientations();
    }

    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }

}
