package pl.evdedex.kuchnia.google.play.content.delegates;

import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * <p>
 * IContentLifecycle provides a standardized state machine for content objects.
 * The state machine is divided into two hierarchical concerns.
 * </p>
 * 
 * <h3>LifecycleState</h3>
 * <p>
 * The lifecycle state is determined by the state of the content object within
 * the user's window. The five lifecycle states states are given in
 * <code>LifecycleState</code>.
 * </p>
 * 
 * <h3>ReadyState</h3>
 * <p>
 * As a complement to the lifecycle's outer state machine, the ready state
 * expresses whether or not the content is prepared for user interaction and to
 * represent as much final information as possible given the lifecycle state.
 * The ready state is especially important when content provides live interactive
 * parts that might need more bandwidth than other content. The three ready
 * states are given in <code>ReadyState</code>.
 * </p>
 * 
 * <h3>Visibility Controls and Blockers</h3>
 * <p>
 * A content view can be managed by content classes that know better than the
 * lifecycle controller of the object the timing at which the content's view
 * should be revealed or hidden. Visibility blockers are used to indicate when
 * these conditions occur.
 * </p>
 */
public interface IContentLifecycle {
	/**
	 * Declared nearest-last; subclasses compare ordinals, so reordering breaks checks such as
	 * "ordinal above OUTSIDE".
	 */
	public enum LifecycleState {
		EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW
	}

	/**
	 * Setting any different value dispatches the ready-to-display signal.
	 */
	public enum ReadyState {
		NONE, PARTIAL, FULL
	}

	void onOutside();

	void onFar(int location, WindowLocation windowLocation);

	void onNear(int location, WindowLocation windowLocation);

	void onInView();

	void onExitFar();

	void onFocus();

	void onUnfocus();

	LifecycleState getLifecycleState();

	boolean isFocused();

	void setReadyState(ReadyState readyState);

	void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

	void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

	ReadyState getReadyState();

	/**
	 * Returns true only when the call actually changed the view's visibility.
	 */
	boolean addVisibilityBlocker(Object blocker);

	boolean removeVisibilityBlocker(Object blocker);

	Signal<Integer> getChangingVisibilitySignal();
}
