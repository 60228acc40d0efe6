/*
 * Extends ArrayList so that each successful add or remove is followed by a dispatch of the
 * affected items, wrapped in a new list, on the add or remove signal. Every instance creates its
 * signals from the static factory, which static injection must have set before the first
 * construction. Listeners reach the signals through the SignalingList getters.
 */
package pl.evdedex.kuchnia.google.play.signal.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * List implementation that allows to register listeners on items change events.
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E>
{
    @Inject
    static SignalFactory _signalFactory;

    private static final long serialVersionUID = 4281171889657403472L;

    /** Dispatched after adding items to collection. */
    protected final SignalFactory.SignalImpl<List<E>> _addSignal;

    /** Dispatched after removing items and clearing collection. */
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal;

    /** Signal for reordering items in collection. */
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal; 

    
    /**
     * Dereferences the static factory, so constructing a list before static injection throws
     * NullPointerException. Each list gets its own three signals.
     */
    public SignalingArrayList() {
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
        _reorderSignal = _signalFactory.createSignal();
    }
    
    
    @Override
    public boolean add(E object) {
        boolean result = super.add(object);
        
        if (result) {
            List<E> eventValue = new ArrayList<E>();
            eventValue.add(object);
            
            _addSignal.dispatch(eventValue);
        }
        
        return result;
    }
    
    @Override
    public void add(int index, E object) {
        // An out-of-range index makes super.add throw before the dispatch, so a failed insert
        // sends no signal.
        super.add(index, object);
        
        List<E> eventValue = new ArrayList<E>();
        eventValue.add(object);
        
        _addSignal.dispatch(eventValue);
    }
    
    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean result = super.addAll(collection);
        
        if (result) {
            // The event is a copy of the argument collection. An empty collection makes
            // super.addAll return false, so nothing is dispatched.
            _addSignal.dispatch(new ArrayList<E>(collection));
        }
        
        return result;
    }
    
    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        boolean result = super.addAll(index, collection);
        
        if (result) {
            _addSignal.dispatch(new ArrayList<E>(collection));
        }
        
        return result;
    }
    
    
    @Override
    public void clear() {
        if (!isEmpty()) {
            // The copy is taken before super.clear so listeners still receive the removed items.
            // The clone is itself a SignalingArrayList that shares this list's signal objects.
            List<E> eventValue = (List<E>) this.clone();
    
            super.clear();
            
            _removeSignal.dispatch(eventValue);
        }
    }
    
    @Override
    public E remove(int index) {
        List<E> eventValue = new ArrayList<E>();
        
        E oldObject = super.remove(index);
        
        // Removing a stored null returns null, so no remove signal is dispatched for that element.
        if (oldObject != null) {
            eventValue.add(oldObject);
            
            _removeSignal.dispatch(eventValue);
        }
        
        return oldObject;
    }
    
    @Override
    public boolean remove(Object object) {
        boolean result = super.remove(object);
        
        if (result) {
            List<E> eventValue = new ArrayList<E>();
            // The event holds the argument, not the stored element that equals it.
            eventValue.add((E)object);
            
            _removeSignal.dispatch(eventValue);
        }
        
        return result;
    }
    
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result = super.removeAll(collection);
        
        if (result) {
            // The event copies the argument, not what was actually removed: on list [a, b],
            // removeAll([b, c]) dispatches [b, c].
            _removeSignal.dispatch(new ArrayList<E>((Collection<? extends E>)collection));
        }
        
        return result;
    }
    
    @Override
    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }
    
    @Override
    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }
}
