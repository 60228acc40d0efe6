package pl.evdedex.kuchnia.google.play.utils.concurrent;

/**
 * Signals that code was executed on a thread other than the one it must run on.
 */
public class CalledFromWrongThreadException extends RuntimeException {

    /**
     * A fixed serial version keeps serialized instances compatible even if the class changes.
     */
    private static final long serialVersionUID = -2198043386254966905L;

    /**
     * The message should name the thread that was expected.
     */
    public CalledFromWrongThreadException(String msg) {
        super(msg);
    }
}
