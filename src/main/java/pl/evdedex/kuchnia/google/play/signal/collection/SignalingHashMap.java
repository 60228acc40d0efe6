/*
 * Extends HashMap so that puts and removals dispatch the affected values, never the keys, on an
 * add or remove signal. Signals come from the statically injected factory, which must be set
 * before construction. clone returns a plain HashMap copy, which dispatches nothing.
 */
package pl.evdedex.kuchnia.google.play.signal.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * Map implementation that allows to register listeners on items change events.
 */
public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V>
{
    @Inject
    static SignalFactory _signalFactory;

    private static final long serialVersionUID = 6199928296346095212L;
    
    /** Dispatched after adding items to collection. */
    protected final SignalFactory.SignalImpl<List<V>> _addSignal;

    /** Dispatched after removing items and clearing collection. */
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal;
    
    public SignalingHashMap() {
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
    }
   
    
    @Override
    public void clear() {
        // Values are copied before clearing so listeners still get them. A map that is already
        // empty dispatches nothing.
        List<V> eventValue = new ArrayList<V>(values());
        
        super.clear();
        
        if (!eventValue.isEmpty()) {
            _removeSignal.dispatch(eventValue);
        }
    }
    
    @Override
    public V put(K key, V value) {
        // Dispatches even when the key already existed: put(k, 2) over k=1 sends [2] on the add
        // signal and nothing on the remove signal.
        V result = super.put(key, value);
        
        List<V> eventValue = new ArrayList<V>();
        eventValue.add(value);
        
        _addSignal.dispatch(eventValue);
        
        return result;
    }
    
    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            // Calls super.put so that the overridden put does not dispatch once per entry. A
            // single batch event follows instead.
            super.put(entry.getKey(), entry.getValue());
        }
        
        if (!map.isEmpty()) {
            _addSignal.dispatch(new ArrayList<V>(map.values()));
        }
    }
    
    @Override
    public V remove(Object key) {
        V result = super.remove(key);
        
        // An absent key and a key mapped to null both return null, so neither one dispatches.
        if (result != null) {
            List<V> eventValue = new ArrayList<V>();
            eventValue.add(result);
            
            _removeSignal.dispatch(eventValue);
        }
        
        return result;
    }
    
    /**
     * Removes each listed key and sends one event holding the non-null removed values. On {a=1,
     * b=2}, removeAll([a, c]) dispatches [1], because absent keys and null values are left out.
     */
    public void removeAll(List<? extends K> keyArray) {
        List<V> eventValue = new ArrayList<V>();
        
        for (K key : keyArray) {
            V result = super.remove(key);
            
            if (result != null) {
                eventValue.add(result);
            }
        }
        
        if (!eventValue.isEmpty()) {
            _removeSignal.dispatch(eventValue);
        }
    }
    
    @Override
    public Signal<List<V>> getAddSignal() {
        return _addSignal;
    }
    
    @Override
    public Signal<List<V>> getRemoveSignal() {
        return _removeSignal;
    }


    @Override
    public Map<K, V> clone() {
        return new HashMap<K, V>(this);
    }
}
