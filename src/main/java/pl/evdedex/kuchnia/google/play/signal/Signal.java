package pl.evdedex.kuchnia.google.play.signal;

/**
 * Signals are used for publish-subscribe events.
 * Every class can subscribe on a signal by add(Handler handler) method.
 * Signals are type sensitive.
 * Handler to intercept signal:
 *
 * signal.add(new Signal.Handler<URI>()
 * {
 *    public void onDispatch(URI uri)
 *    {
 *       //do action
 *    }
 * });
 */
public interface Signal<T>
{
    /**
     * Called with the dispatched data. Handlers run outside the signal's lock, so they may add or
     * remove handlers.
     */
    public static interface Handler<T>
    {
        public void onDispatch(T data);
    }



    /**
     * Add handler to signal execution.
     */
    public void add(Handler<T> handler);



    /**
     * Add handler to signal execution. Handler will be invoked only once.
     */
    public void addOnce(Handler<T> handler);



    /**
     * Remove handler added by add(handler).
     */
    public void remove(Handler<T> handler);



    /**
     * Remove all handlers.
     */
    public void removeAll();

}
