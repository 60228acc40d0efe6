/*
 * Holds the view-side state for one overlay: a required model object, the article it belongs to,
 * and a read/write lock pair that subclasses use to guard their mutable fields. The application
 * graph injects the signal factory when the object is built.
 */
package pl.evdedex.kuchnia.google.play.folioview.model;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

public abstract class ContentViewModel<T> {
    @Inject SignalFactory _signalFactory;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public enum DispatchChange { YES, NO }

    /** The model. */
    public final T model;
    /** The article this content belongs to */
    public final Article article;

    /**
     * A null overlay throws IllegalArgumentException, but the article may be null. Injection runs
     * last, so _signalFactory is set once this constructor returns, and subclasses can use it
     * right after super().
     */
    public ContentViewModel(T overlay, Article article) {
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }

        model = overlay;
        this.article = article;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
