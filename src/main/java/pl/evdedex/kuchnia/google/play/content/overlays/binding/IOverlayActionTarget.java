package pl.evdedex.kuchnia.google.play.content.overlays.binding;

import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayAction;

/**
 * An overlay that carries out actions. executeAction may be called off the UI thread; the target
 * tells the delegate when the action is done, or that it was cancelled.
 */
public interface IOverlayActionTarget {

    interface ExecutionDelegate {
        void done();

        void cancel();
    }

    void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event);
}
