/*
 * Signal message carrying a value change: the new value is stored as the base message's data, so
 * getNewValue and getData return the same object, and the old value is kept beside it.
 */
package pl.evdedex.kuchnia.google.play.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T>
{
    public ChangeSignalMessage(T oldValue, T newValue, Object sender)
    {
        super(newValue, sender);
        _oldValue = oldValue;
    }



    public T getNewValue()
    {
        return getData();
    }



    public T getOldValue()
    {
        return _oldValue;
    }



    // private

    private T _oldValue;

}
