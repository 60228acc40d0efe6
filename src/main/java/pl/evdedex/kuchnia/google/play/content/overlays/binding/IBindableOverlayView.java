package pl.evdedex.kuchnia.google.play.content.overlays.binding;

import android.view.View;

import pl.evdedex.kuchnia.google.play.content.overlays.IOverlayView;
import pl.evdedex.kuchnia.google.play.foliomodel.MatchOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * An overlay that takes part in bindings: it reports what the reader does to it (events) and how
 * its properties change, and hears when a binding's match starts or stops holding.
 */
public interface IBindableOverlayView extends IOverlayView {

    /**
     * Something the reader did to the overlay.
     */
    class Event {
        public OnEventOverlayBinding.Type type;
        public View view;
    }

    /**
     * A property of the overlay that now has a new value.
     */
    class PropertyChange {
        public String name;
        public String value;
    }

    void handleMatch(MatchOverlayBinding binding, boolean matched);

    void registerChildrenForBinding(OverlayBindingActionService bindingService);

    void unregisterChildrenForBinding(OverlayBindingActionService bindingService);

    Signal<PropertyChange> getPropertyChangeSignal();

    Signal<Event> getEventSignal();
}
