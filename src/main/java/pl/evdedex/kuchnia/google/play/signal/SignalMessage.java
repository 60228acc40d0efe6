package pl.evdedex.kuchnia.google.play.signal;

/**
 * Message carried by a signal.
 * SignalMessage contains data of any type; data and sender are provided during construction.
 */
public class SignalMessage<T>
{
    /**
     * Either argument may be null; no check is made.
     */
    public SignalMessage(T data, Object sender)
    {
        _data = data;
        _sender = sender;
    }



    public T getData()
    {
        return _data;
    }



    public Object getSender()
    {
        return _sender;
    }



    // private

    private T _data;
    private Object _sender;

}
