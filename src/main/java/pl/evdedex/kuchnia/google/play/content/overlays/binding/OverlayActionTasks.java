/*
 * Turns overlay action models into Runnables and runs them. createTaskForAction picks a task by
 * action type: groups become parallel or sequence tasks whose children are built recursively with
 * the group flag set, sleeps become a blocking delay, and link actions open or navigate to a URI
 * on the UI thread. Any other overlay action is handed to a target view. Group children get a
 * BlockingDelegate, so each one waits until its target reports done or cancel. A cancellation
 * surfaces as CancellationException, which the group tasks catch to stop looping. Unsupported
 * actions yield null and are logged.
 */
package pl.evdedex.kuchnia.google.play.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.analytics.UrlDestination;
import pl.evdedex.kuchnia.google.play.content.overlays.IOverlayView;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.BaseOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OpenLinkAction;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayActionGroup;
import pl.evdedex.kuchnia.google.play.foliomodel.SleepOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public class OverlayActionTasks {

    /**
     * Combines the done and cancel callbacks that a target calls with the await and isCanceled
     * calls that SimpleActionTask makes after handing off the action.
     */
    private static interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {

        void await();
        boolean isCanceled();

    }

    /**
     * Builds with forGroup false, so a plain overlay action does not wait for its target to
     * finish. The result may be null for unsupported input.
     */
    public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView sender, String overlayId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService) {
        return internalCreateTaskForAction(action, sender, overlayId, event, bindingService, false);
    }

    private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView sender, String overlayId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup) {
        Runnable actionTask = null;

        if(action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                // A parallel group of exactly one action is unwrapped into that action's own task
                // and keeps the caller's forGroup flag, so no executor round trip is made.
                if(group.actions != null && group.actions.size() == 1)
                    actionTask = internalCreateTaskForAction(group.actions.get(0),sender,overlayId, event,bindingService,forGroup);
                else
                    actionTask = new ParallelActionTask(group,sender,overlayId,event,bindingService);
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                // A group type other than PARALLEL or SEQUENCE leaves actionTask null, which is
                // logged below.
                actionTask = new SequenceActionTask((OverlayActionGroup)action,sender,overlayId,event,bindingService);
            }

        } else if(action instanceof SleepOverlayAction) {
            int delay = ((SleepOverlayAction)action).timeInMs;
            // A loopCount of zero or below counts as one pass. For example, timeInMs 500 with
            // loopCount 3 sleeps 1500 ms, and with loopCount 0 it sleeps 500 ms.
            int loops = ((SleepOverlayAction)action).loopCount > 0 ? ((SleepOverlayAction)action).loopCount : 1;
            actionTask = new SleepActionTask(delay*loops);

        } else if (action instanceof OpenLinkAction) {
            actionTask = new OpenLinkActionTask((OpenLinkAction)action, overlayId);

        } else if (action instanceof OverlayAction) {
            // An action that matched an earlier instanceof branch never reaches this one, so the
            // order of the checks decides which task an action gets.
            actionTask = new SimpleActionTask((OverlayAction) action, sender, event, bindingService, forGroup);
        }

        // Reached for a null action, an unknown action class or an unhandled group type.
        if(actionTask == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null? action.getClass().getName(): "null"); //$NON-NLS-1$
        }

        return actionTask;
    }

    /**
     * Resolves the URI once at construction. When run, it dispatches on the scheme on the UI
     * thread: navto and goto go to the navigation controller, and any other scheme is opened
     * directly or after a confirmation dialog.
     */
    public static class OpenLinkActionTask implements Runnable {

        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final Uri _uri;
        private final String _overlayId;

        @Inject NavigationController _navigationController;
        @Inject TrackerService _trackerService;
        @Inject ExternalIntentHandler _externalIntentHandler;
        @Inject FileUtils _fileUtils;
        @Inject FolioViewModel _folioViewModel;
        @Inject ThreadUtils _threadUtils;

        OpenLinkActionTask(OpenLinkAction action, String overlayId) {
            // Injection has to come first because the lines below already use _fileUtils and
            // _folioViewModel.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            if(action.uri != null && action.uri.getScheme() == null) {
                final File file = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");
                _uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources", "file://"+file.getAbsolutePath()) );
            } else {
                _uri = action.uri;
            }

            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run() {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null URI takes the same path as a URI without a scheme: it is only logged.
                    final String scheme = _uri != null ? _uri.getScheme() : null;
                    if(scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY,"Cannot activate link because uri scheme is null.");
                    } else if(scheme.equalsIgnoreCase("navto")) { //$NON-NLS-1$
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                    } else if(scheme.equalsIgnoreCase("goto")) { //$NON-NLS-1$
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                    } else {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                        // An http URI is recorded as a URL click with the IN_DEVICE_BROWSER
                        // destination whatever _openInApp is. This happens before any confirmation
                        // dialog is answered.
                        if(UriUtils.isHttpUri(_uri))
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);

                        // The dialog appears only when the link opens outside the app and
                        // confirmation was requested; otherwise the link opens at once.
                        if(_openInApp || !_requestConfirmation) {
                            openUri();
                        } else {
                            // The dialog needs a current activity as its context. Without one, the
                            // link is not opened, although the tracking above has already been
                            // recorded.
                            final Activity activity = MainApplication.getCurrentActivity();
                            if(activity != null) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                                dialog.setTitle(2131296337);
                                dialog.setMessage(2131296338);
                                dialog.setPositiveButton(2131296262, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog1, int which) {
                                        openUri();
                                    }
                                });
                                // A null listener means the negative button just closes the dialog
                                // without opening anything.
                                dialog.setNegativeButton(2131296263, null);

                                AlertDialog builder = dialog.create();
                                builder.show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY,"Cannot show external link dialog because the currentActivity is null");
                            }
                        }

                    }
                }
            });
        }

        private void openUri() {
            // _openInApp is passed through so the navigation controller chooses between opening in
            // the app and opening externally.
            _navigationController.handleUri(_uri, _openInApp);
        }
    }

    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            super();
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                // Blocks the calling thread. In a sequence this delays the next child; in a
                // parallel group it holds an executor thread for the whole delay.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                // An interrupt becomes CancellationException. Inside a sequence, this ends the
                // remaining children and loops.
                throw new CancellationException();
            }
        }
    }

    private static class SimpleActionTask implements Runnable {

        private final OverlayAction _action;
        private final OverlayBindingActionService _bindingService;
        private final IOverlayView _sender;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup) {
            super();
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run() {
            // When no target can be resolved, the action is skipped without logging.
            final IOverlayActionTarget target = resolveTarget();
            if(target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegate;
            // Group children block until the target calls done or cancel, so the next sequence
            // step or the end of a parallel round waits for them. Top-level actions are
            // fire-and-forget.
            if(_forGroup)
                delegate = new BlockingDelegate();
            else
                delegate = new NonBlockingDelegate();

            target.executeAction(_action, delegate, _event);
            // For NonBlockingDelegate this returns at once, and isCanceled is always false.
            delegate.await();

            if(delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;

            // When the sender has an article and the action names a target, the overlay is looked
            // up by that id. A found view that is not an IOverlayActionTarget yields null, with no
            // fallback to the sender.
            if(_sender.getArticle() != null && _action.target != null) {
                View targetView = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if(targetView instanceof IOverlayActionTarget)
                    target = (IOverlayActionTarget) targetView;
            } else if(_sender instanceof IOverlayActionTarget) {
                // Without an article or a target id, the sender itself runs the action, if it can.
                target = (IOverlayActionTarget) _sender;
            }

            return target;
        }
    }

    /**
     * Starts every child on the background executor for each loop round and waits for them all
     * before the next round; an interrupt while waiting cancels the group.
     */
    public static class ParallelActionTask implements Runnable {

        /**
         * Holds the child tasks in group order, with null results dropped, so unsupported children
         * are skipped.
         */
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;
        @Inject BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String overlayId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService) {
            // Injection must happen before run, which uses _backgroundExecutor.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            _group = group;
            for (BaseOverlayAction action : _group.actions) {
                // Children are created with forGroup true, so each one blocks its executor thread
                // until its target finishes.
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, bindingService, true);
                if(task != null) _tasks.add(task);
            }
        }

        @Override
        public void run() {
            // An empty task list skips straight to the log line.
            if(!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats until a CancellationException. A loopCount of
                    // zero runs no round. For example, loopCount 2 with three children makes two
                    // rounds of three executor submissions each.
                    if(_group.loopCount < 0) {
                        for(;;) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; --i) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // do nothing on cancellation
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString()); //$NON-NLS-1$
        }

        private void runActions() throws CancellationException {
            // A fresh latch per round, sized to the child count, so each round waits only for its
            // own submissions.
            final CountDownLatch finished = new CountDownLatch(_tasks.size());
            for(final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            finished.countDown();
                        }
                    }
                });
            }
            try {
                finished.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    private static class SequenceActionTask implements Runnable {

        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String overlayId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService) {
            super();

            _group = group;
            for (BaseOverlayAction action : _group.actions) {
                // Children are created with forGroup true, so each one finishes, or is cancelled,
                // before the next starts.
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, bindingService, true);
                if(task != null) _tasks.add(task);
            }
        }

        @Override
        public void run() {
            if(!_tasks.isEmpty()) {
                try {
                    // The loop rules match ParallelActionTask, but everything runs on the caller's
                    // thread.
                    if(_group.loopCount < 0) {
                        for(;;) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; --i) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // do nothing on cancellation
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString()); //$NON-NLS-1$
        }

        private void runActions() throws CancellationException {
            // Any CancellationException from a child (a delegate cancel, an interrupted sleep or
            // an interrupted wait) escapes to run and ends all remaining children and loops.
            for(Runnable task : _tasks) {
                task.run();
            }
        }
    }

    /**
     * Used for top-level actions: it never waits and never reports a cancel, so callbacks from the
     * target have no effect.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {}

        @Override
        public void await() {}

        @Override
        public void cancel() {}

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    private static final class BlockingDelegate implements ActionTaskDelegate {

        private volatile boolean _canceled = false;
        /**
         * A latch of one lets a single done or cancel release the waiting thread. Any further
         * countDown on a latch already at zero does nothing.
         */
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting is treated as a cancel of the group.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            synchronized (this) {
                // The flag is set before the latch is released, so a thread woken from await
                // always sees isCanceled return true.
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }
}
