package pl.evdedex.kuchnia.google.play.signal.collection;

import java.util.List;

import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * List interface modified to provide add and remove signals.
 * All items manipulation should be done using add and remove methods 
 * to provide proper signals dispatch.
 */
public interface SignalingList<E> extends Iterable<E> {
    
    /**
     * Only reading methods are exposed, so holders of this type cannot change the list without
     * going through the signalling implementation.
     */
    public int size();

    public E get(int index);

    public <T> T[] toArray(T[] array);
    
    public Signal<List<E>> getAddSignal();
    
    public Signal<List<E>> getRemoveSignal();

    /**
     * SignalingArrayList never dispatches this signal itself.
     */
    public Signal<List<E>> getReorderSignal();

}
