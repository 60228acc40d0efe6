/*
 * Creates publish-subscribe signals whose handlers sit in a weak map keyed by handler, with a flag
 * marking one-shot handlers. All subscription changes and dispatch lock on the signal, but
 * dispatch calls handlers only after copying them out under the lock, so a handler may change
 * subscriptions while it runs.
 */
package pl.evdedex.kuchnia.google.play.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory
{
    @Inject
    public SignalFactory()
    {
    }



    public <T> SignalImpl<T> createSignal()
    {
        return new SignalImpl<T>();
    }



    /**
     * Signal Implementation
     */
    public static class SignalImpl<T> implements Signal<T>
    {
        /**
         * Private, so signals come only from createSignal.
         */
        private SignalImpl()
        {
        }


        @Override
        public void add(Signal.Handler<T> handler)
        {
            synchronized (this)
            {
                // The map holds handlers weakly, so a handler nothing else references can vanish
                // before the next dispatch; adding a handler already present only replaces its
                // one-shot flag.
                _listeners.put(handler, false);
            }
        }



        public void addOnce(Signal.Handler<T> handler)
        {
            synchronized (this)
            {
                _listeners.put(handler, true);
            }
        }


        public void remove(Signal.Handler<T> handler)
        {
            synchronized (this)
            {
                _listeners.remove(handler);
            }
        }



        @Override
        public void removeAll()
        {
            synchronized (this)
            {
                _listeners.clear();
            }
        }



        public void dispatch(T data)
        {
            List<Handler<T>> listeners = new ArrayList<Handler<T>>();

            synchronized (this)
            {
                // Copies every live handler and drops one-shot entries in the same pass, so an
                // addOnce handler runs at most once even if dispatch is called again while it
                // runs.
                for (Iterator<Map.Entry<Signal.Handler<T>, Boolean>> iterator = _listeners.entrySet().iterator();
                     iterator.hasNext(); )
                {
                    Map.Entry<Signal.Handler<T>, Boolean> next = iterator.next();

                    @SuppressWarnings ("unchecked")
                    Signal.Handler<T> handler = next.getKey();
                    listeners.add(handler);

                    Boolean removeOnDispatch = next.getValue();
                    if (removeOnDispatch)
                    {
                        iterator.remove();
                    }
                }
            }

            // Handlers run on the caller's thread, outside the lock, in the map's iteration order,
            // which is not the order they were added.
            for (Signal.Handler<T> handler : listeners)
            {
                handler.onDispatch(data);
            }
        }



        private WeakHashMap<Signal.Handler<T>, Boolean> _listeners = new WeakHashMap<Signal.Handler<T>, Boolean>();

    }



}
