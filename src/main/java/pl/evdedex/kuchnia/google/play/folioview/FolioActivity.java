/*
 * Opens a folio for reading and wires its views together. onCreate injects the fields, finds the
 * folio from the intent (a library id, or else a folder whose Folio.xml is parsed on the spot),
 * and finishes at once when there is no folio or it has no articles. Otherwise it publishes the
 * folio to the FolioViewModel, builds the HUD, folio and back-stack controllers from the factory,
 * requests the folio's orientation and subscribes to the gesture listener's unhandled tap signal.
 * Back, pause and destroy then drive the back stack, the HUD timer and the teardown, and onDestroy
 * drops the tap subscription before the folio controller is destroyed.
 */
package pl.evdedex.kuchnia.google.play.folioview;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.io.File;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioBackStackManager;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewController;
import pl.evdedex.kuchnia.google.play.folioview.controller.HudViewController;
import pl.evdedex.kuchnia.google.play.folioview.controller.ViewControllerFactory;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.OperationFactory;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.FolioFactory;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.DpsActivity;

/**
 * The reading screen. It opens the library's folio named by the extra "folioId", or the unpacked
 * folio in the folder given by the extra "folio_dir", with its table of contents, HUD and back
 * stack, and locks the orientation the folio asks for. A tap that no content takes shows or hides
 * the HUD; Back returns to the previous reading position while there is one.
 */
public class FolioActivity extends DpsActivity {

    @Inject LibraryModel _libraryModel;
    @Inject FolioViewModel _folioViewModel;
    @Inject ViewControllerFactory _viewControllerFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject FolioFactory _folioFactory;
    @Inject OperationFactory _operationFactory;
    @Inject FolioViewGestureListener _gestureListener;

    /**
     * These four fields stay null when onCreate finds nothing to read and finishes early, which is
     * why onBackPressed, onPause and onDestroy check them before use.
     */
    private Folio _folio;
    private HudViewController _hudViewController;
    private FolioViewController _folioViewController;
    private FolioBackStackManager _backStackManager;

    /**
     * Runs for every tap that no gesture-taking view consumed. Showing the HUD also starts its
     * timer, which onPause stops; hiding it does not touch the timer.
     */
    private final Signal.Handler<MotionEvent> _tapHandler = new Signal.Handler<MotionEvent>() {
        @Override
        public void onDispatch(MotionEvent event) {
            if (_hudViewController.hudIsVisible()) {
                _hudViewController.hideHud();
            } else {
                _hudViewController.showHud();
                _hudViewController.startHudTimer();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate, so every @Inject field is already set while the
        // base class's onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        super.onCreate(savedInstanceState);

        _folio = findFolio();
        // A missing folio and a folio without articles are handled alike: the intent is logged and
        // the activity closes before any controller exists.
        if (_folio == null || _folio.getArticles().isEmpty()) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Nothing to read for %s", getIntent());
            finish();
            return;
        }

        // The view model must know the folio before the table of contents is built, and the HUD
        // must request its window features before the content view is set.
        _folioViewModel.setCurrentFolio(_folio);
        _hudViewController = _viewControllerFactory.createHudViewController(this, _folio);
        _folioViewController = _viewControllerFactory.createFolioController(_folio, this);
        setContentView(_folioViewController.getView());
        _backStackManager = _viewControllerFactory.createBackStackManager(_folio);

        SupportedOrientations orientations = _folioViewModel.getOrientationToRequest();
        // NONE is treated like null: the folio asks for no particular orientation and the system's
        // choice is left alone. Either way, the orientation actually in effect is recorded in the
        // view model on the next line.
        if (orientations != null && orientations != SupportedOrientations.NONE) {
            _deviceUtils.setRequestedOrientation(this, orientations, true);
        }
        _folioViewModel.setCurrentOrientation(_deviceUtils.getCurrentOrientation());
        // FolioViewGestureListener is a singleton that outlives this activity, so this handler has
        // to be removed again in onDestroy.
        _gestureListener.getUnhandledTapSignal().add(_tapHandler);
    }

    /**
     * The library's folio for "folioId", or a folio read from the folder in "folio_dir".
     */
    private Folio findFolio() {
        // folioId takes precedence when both extras are present; folio_dir is read only when there
        // is no id.
        String folioId = getIntent().getStringExtra("folioId");
        if (folioId != null) {
            return _libraryModel.getFolios().get(folioId);
        }
        Uri folioDir = getIntent().getParcelableExtra("folio_dir");
        if (folioDir == null) {
            return null;
        }
        // The folder's name serves as both id and title, e.g. a folio_dir path ending in /issue7
        // gives id and magazineTitle "issue7".
        File root = new File(folioDir.getPath());
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = root.getName();
        descriptor.magazineTitle = root.getName();
        descriptor.root = root;
        Folio folio = _folioFactory.createFolio(descriptor);
        // Any exception from the parse is logged and turned into null, so onCreate finishes
        // instead of building views from a folio whose parse failed.
        try {
            // The folio's own Folio.xml is read before the views are built from its articles.
            _operationFactory.createFolioParse(folio, 0).run();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Unable to read the folio in %s", root);
            return null;
        }
        return folio;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up button closes the reader directly rather than navigating to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the saved reading positions. Only when none remains, or when onCreate
        // bailed out and left the manager null, does it close the activity.
        if (_backStackManager != null && _backStackManager.canGoToPreviousReadingPosition()) {
            _backStackManager.goBackToLastSavedLocation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // The HUD timer started by a tap is stopped whenever the screen leaves the foreground.
        if (_hudViewController != null) {
            _hudViewController.stopHudTimer();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removed first, so no tap reaches a handler whose HUD controller is going away.
        _gestureListener.getUnhandledTapSignal().remove(_tapHandler);
        // The controller lets go of the folio before the destroyed signal (sent from
        // super.onDestroy) can reach its handlers.
        if (_folioViewController != null) {
            _folioViewController.onDestroy();
        }
        super.onDestroy();
    }
}
