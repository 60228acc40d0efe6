package pl.evdedex.kuchnia.google.play.signal.collection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * Map interface modified to provide add and remove signals.
 * All items manipulation should be done using add and remove methods 
 * to provide proper signals dispatch.
 */
public interface SignalingMap<K, V> {
    
    /**
     * Only queries are exposed, so holders of this type cannot change the map and skip its
     * signals.
     */
    public int size();

    public boolean containsKey(Object key);

    public boolean containsValue(Object value);

    public V get(Object key);
    
    public Signal<List<V>> getAddSignal();
    
    public Signal<List<V>> getRemoveSignal();    
    
    public boolean isEmpty();

    public Collection<V> values();

    /**
     * Callers get a copy without signals; changing it does not affect this map.
     */
    public Map<K, V> clone();

    public Set<K> keySet();
}
