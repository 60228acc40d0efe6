/*
 * Tracks the overlay views registered for each article and wires bindings between them. A match
 * binding makes a target's property changes call handleMatch on the owning overlay. An on-event
 * binding makes a target's events schedule the owner's action on a task scheduler. A binding whose
 * target is not registered yet is parked as a pending hookup and completed when that target
 * registers. FolioActivity lifecycle signals gate scheduling: pause cancels all tasks and blocks
 * new ones until resume, destroy resets everything, and so does switching to another folio.
 */
package pl.evdedex.kuchnia.google.play.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.content.overlays.IOverlayView;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.BaseOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.BindableOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.IOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.MatchOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding.Type;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.signal.Signal.Handler;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

@Singleton
public class OverlayBindingActionService {
	/**
	 * Filled by the graph injection at the start of the constructor, before its signals are used.
	 */
	@Inject ActivityLifecycleService _activityLifecycleService;

	/**
	 * Also serves as the lock that guards _isActivityInForeground together with scheduling and
	 * cancelling.
	 */
	private final OverlayActionTaskScheduler _taskScheduler;
	private Folio _currentFolio;
	/**
	 * Keyed by overlay id plus article index, so the same id in different articles stays separate.
	 */
	private Map<OverlayHashKey,IOverlayView> _overlays = new HashMap<OverlayHashKey,IOverlayView>();
	/**
	 * Key is a target id that has not registered yet; the value holds the owners whose bindings
	 * wait for it.
	 */
	private Map<OverlayHashKey,Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey,Set<IOverlayView>>();
	/**
	 * Records handlers per target key so they can be dropped when that target unregisters or on
	 * reset.
	 */
	private Map<OverlayHashKey,List<Handler<IBindableOverlayView.Event>>> _eventHandlers = new HashMap<OverlayHashKey,List<Handler<IBindableOverlayView.Event>>>();
	private Map<OverlayHashKey,List<Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey,List<Handler<IBindableOverlayView.PropertyChange>>>();
	/**
	 * Starts true so actions can be scheduled before any resume signal arrives.
	 */
	private boolean _isActivityInForeground = true;

    /**
     * Clears the flag and cancels tasks under one lock, so no scheduleAction call can slip in
     * between.
     */
    private final Handler<Activity> _activityPausedHandler = new Handler<Activity>() {
        @Override
        public void onDispatch(Activity message) {
            if (message instanceof FolioActivity) {
                synchronized (_taskScheduler) {
                    _isActivityInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    private final Handler<Activity> _activityDestroyedHandler = new Handler<Activity>() {
        @Override
        public void onDispatch(Activity message) {
            if (message instanceof FolioActivity)
                reset();
        }
    };

    private final Handler<Activity> _activityResumedHandler = new Handler<Activity>() {
        @Override
        public void onDispatch(Activity message) {
            if (message instanceof FolioActivity)
                synchronized (_taskScheduler) {
                    _isActivityInForeground = true;
                }
        }
    };
    
    /**
     * Injection must come first; otherwise _activityLifecycleService is still null when the
     * handlers are added below.
     */
    OverlayBindingActionService(OverlayActionTaskScheduler taskScheduler) {
    	MainApplication.getApplication().getApplicationGraph().inject(this);
    	_taskScheduler = taskScheduler;
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }
    
    @Inject
	public OverlayBindingActionService(BackgroundExecutor executor) {
    	// Default scheduler built on the injected executor.
    	this(new OverlayActionTaskScheduler(executor, 10));
	}

	/**
	 * Compared by identity, so passing the same folio again keeps all registrations.
	 */
	public void setCurrentFolio(Folio folio) {
		if (folio != _currentFolio) {
			_currentFolio = folio;
			reset();
		}
	}
	
	/**
	 * Non-IOverlayView views are ignored, and so is a second registration under the same article
	 * and id, which leaves the first view in place.
	 */
	public void registerOverlay(Article article, Overlay overlay, View view) {
		if (!(view instanceof IOverlayView)) {
			DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
			return;
		}
		OverlayHashKey key = new OverlayHashKey(article, overlay);
		if (_overlays.containsKey(key)) {
			DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
			return;
		}

		IOverlayView overlayView = (IOverlayView)view;
		DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
		// Stored before hookupListeners so pending owners re-run there can find this overlay in
		// _overlays by its id.
		_overlays.put(key, (IOverlayView)view);
		// A null targetId makes every one of this overlay's own bindings be processed.
		hookupListeners(article, overlayView, null);

		if (overlayView instanceof IBindableOverlayView)
			((IBindableOverlayView)overlayView).registerChildrenForBinding(this);
	}

	/**
	 * A missing key gives a null removed, which removeListeners and the check below both tolerate.
	 */
	public void unregisterOverlay(Article article, Overlay overlay) {
		DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
		OverlayHashKey key = new OverlayHashKey(article, overlay);
		IOverlayView removed = _overlays.remove(key);

		removeListeners(removed);
		
		_eventHandlers.remove(key);
		_changeHandlers.remove(key);

		if (removed != null && removed instanceof IBindableOverlayView)
			((IBindableOverlayView)removed).unregisterChildrenForBinding(this);
	}

	/**
	 * Also runs from the destroy handler and from setCurrentFolio; the foreground flag is left
	 * unchanged.
	 */
	public void reset() {
		DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
		_taskScheduler.cancelAll();
		for (IOverlayView overlay : _overlays.values())
			removeListeners(overlay);
		
		_overlays.clear();
		_pendingHookups.clear();
		_eventHandlers.clear();
		_changeHandlers.clear();
	}

	/**
	 * Returns null when nothing is registered under the id or the registered object is not a View.
	 */
	public synchronized View getOverlayById(Article article, String id) {
		OverlayHashKey key = new OverlayHashKey(article, id);
		IOverlayView overlay = _overlays.get(key);
		return (overlay instanceof View) ? (View)overlay : null;
	}

	/**
	 * Removes only tasks with this overlay's id that are also of the given event type.
	 */
	public void cancelEventTasksForOverlay(Article article, Type type, String id) {
		_taskScheduler.cancelTasksByIdAndEventType(makeId(article, id), type);
	}
	
	/**
	 * Actions raised while the activity is paused are dropped, not queued, and a null task from
	 * the factory schedules nothing.
	 */
	private void scheduleAction(final BaseOverlayAction action, final IOverlayView overlay, final Article article, final Overlay overlayData, final Type type) {
		synchronized (_taskScheduler) {
			if (!_isActivityInForeground)
				DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
			else {
				String overlayId = overlayData.id;
				Runnable task = OverlayActionTasks.createTaskForAction(action, overlay, overlayId, type, this);
				if (task != null) {
					// For overlay "btn1" in the article with index 3 the id is "btn1@3".
					String taskId = makeId(article, overlayId);
					// Pending tasks for this overlay are cancelled first, whatever their event
					// type, before the new one is queued.
					_taskScheduler.cancelTasksById(taskId);
					_taskScheduler.schedule(task, taskId, type);
				}
			}
		}
	}

	/**
	 * Clears every handler on both signals of the view, whichever overlay added them.
	 */
	private void removeListeners(IOverlayView overlay) {
		if (overlay instanceof IBindableOverlayView) {
			IBindableOverlayView bindableOverlay = (IBindableOverlayView)overlay;
			bindableOverlay.getEventSignal().removeAll();
			bindableOverlay.getPropertyChangeSignal().removeAll();
		}
	}

	/**
	 * Lists are created lazily, and adding the same handler twice keeps both entries.
	 */
	private void registerEventHandler(Article article, String id, Handler<IBindableOverlayView.Event> handler) {
		OverlayHashKey key = new OverlayHashKey(article, id);
		List<Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
		if (handlers == null) {
			handlers = new ArrayList<Handler<IBindableOverlayView.Event>>();
			_eventHandlers.put(key, handlers);
		}

		handlers.add(handler);
	}

	private void registerChangeHandler(Article article, Overlay overlay, Handler<IBindableOverlayView.PropertyChange> handler) {
		OverlayHashKey key = new OverlayHashKey(article, overlay);
		List<Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
		if (handlers == null) {
			handlers = new ArrayList<Handler<IBindableOverlayView.PropertyChange>>();
			_changeHandlers.put(key, handlers);
		}

		handlers.add(handler);
	}

	/**
	 * A set, so the same owner is recorded only once per missing target.
	 */
	private void addPendingHookup(Article article, String targetId, IOverlayView bindingOwner) {
		OverlayHashKey key = new OverlayHashKey(article, targetId);
		Set<IOverlayView> existingBindings = _pendingHookups.get(key);
		if (existingBindings == null) {
			existingBindings = new HashSet<IOverlayView>();
			_pendingHookups.put(key, existingBindings);
		}
		
		existingBindings.add(bindingOwner);
	}

	/**
	 * A non-null targetId limits processing to bindings aimed at that id. For example, if A binds
	 * to B and A registers first, A is parked under "B"; when B registers, B's pending set is
	 * removed and A is re-run with targetId "B".
	 */
	private void hookupListeners(Article article, final IOverlayView bindingOwner, String targetId) {
		Overlay overlay = bindingOwner.getData();
		String id = overlay.id;
		if (overlay instanceof BindableOverlay) {
			BindableOverlay bindableOverlay = (BindableOverlay)overlay;
			if (bindableOverlay.bindings != null)
				for (IOverlayBinding binding : bindableOverlay.bindings)
					processBinding(article, binding, bindingOwner, targetId);
		}

		// See if there are any pending hookups related to this object and try to hook them up too (e.g. if the overlay's parent is this overlay)
		Set<IOverlayView> existingBindings = _pendingHookups.remove(new OverlayHashKey(article, id));
		// The set was removed before the recursion, so an owner is retried once per registration
		// of its target.
		if (existingBindings != null)
			for (IOverlayView existingOwner : existingBindings)
				hookupListeners(article, existingOwner, id);
	}

	/**
	 * A binding with a null target refers to its own owner.
	 */
	private void processBinding(final Article article, final IOverlayBinding binding, final IOverlayView bindingOwner, String targetId) {
		if (binding instanceof MatchOverlayBinding) {
			final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding;
			// With targetId null every match binding is processed; otherwise only those naming
			// that target.
			if (targetId == null || targetId.equals(matchBinding.target)) {
				IOverlayView targetIOverlayView = null;
				if (matchBinding.target != null)
					targetIOverlayView = _overlays.get(new OverlayHashKey(article, matchBinding.target));
				else
					targetIOverlayView = bindingOwner;

				// Target and owner must both be bindable, or the binding is dropped without being
				// parked.
				if (targetIOverlayView != null) {
					if (!(targetIOverlayView instanceof IBindableOverlayView)
							|| !(bindingOwner instanceof IBindableOverlayView))
						return;

					final IBindableOverlayView targetOverlay = (IBindableOverlayView)targetIOverlayView;
					final IBindableOverlayView boundOverlay = (IBindableOverlayView)bindingOwner;
					Handler<IBindableOverlayView.PropertyChange> handler = new Handler<IBindableOverlayView.PropertyChange>() {
						@Override
						public void onDispatch(IBindableOverlayView.PropertyChange message) {
							// Calls handleMatch with true when the changed attribute's value
							// equals valueToMatch, and false for any other value of that
							// attribute.
							if (matchBinding.attributeToMatch.equals(message.name))
								if (matchBinding.valueToMatch != null)
									boundOverlay.handleMatch(matchBinding, matchBinding.valueToMatch.equals(message.value));
								else
									DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
						}
					};

					// Recorded under the target's key and added to the target's signal, so
					// unregistering the target drops it.
					registerChangeHandler(article, targetIOverlayView.getData(), handler);
					targetOverlay.getPropertyChangeSignal().add(handler);
				} else
					addPendingHookup(article, matchBinding.target, bindingOwner);
			}
		} else if (binding instanceof OnEventOverlayBinding) {
			// Same target resolution as for match bindings: targetId filter, own overlay when the
			// target is null, otherwise parked.
			OnEventOverlayBinding eventBinding = (OnEventOverlayBinding)binding;
			if (targetId == null || targetId.equals(eventBinding.target)) {
				IOverlayView targetIOverlayView = null;
				if (eventBinding.target != null)
					targetIOverlayView = _overlays.get(new OverlayHashKey(article, eventBinding.target));
				else
					targetIOverlayView = bindingOwner;

				if (targetIOverlayView != null)
					addEventHandler(article, targetIOverlayView, bindingOwner, eventBinding);
				else
					addPendingHookup(article, eventBinding.target, bindingOwner);
			}
		}
	}

	/**
	 * Non-bindable targets are ignored. The handler listens on the target, but it schedules the
	 * owner's action against the owner.
	 */
	private void addEventHandler(final Article article, final IOverlayView overlay, final IOverlayView bindingOwner, final OnEventOverlayBinding eventBinding) {
		if (overlay instanceof IBindableOverlayView) {
			IBindableOverlayView bindableOverlay = (IBindableOverlayView)overlay;

			Handler<IBindableOverlayView.Event> handler = new Handler<IBindableOverlayView.Event>() {
				@Override
				public void onDispatch(IBindableOverlayView.Event message) {
					// Owner data is read when the event fires, not when the handler is created.
					Overlay overlayData = bindingOwner.getData();
					if (eventBinding.type == message.type) {
						scheduleAction(eventBinding.action, bindingOwner, article, overlayData, message.type);
					}
				}
			};

			bindableOverlay.getEventSignal().add(handler);
			registerEventHandler(article, overlay.getData().id, handler);
		}
	}

	/**
	 * Article index is used rather than the article object, so ids from different Article
	 * instances with the same index compare equal.
	 */
	static String makeId(Article article, String overlayId) {
		return overlayId + "@" + article.getIndex();
	}

    /**
     * Equality and hashing use only the composed id string, so keys built from an Overlay or from
     * a plain id match when the id and article index agree.
     */
    public static class OverlayHashKey {
    	private final String _key;
    	
    	public OverlayHashKey(Article article, Overlay overlay) {
    		_key = makeId(article, overlay.id);
    	}

    	public OverlayHashKey(Article article, String id) {
    		_key = makeId(article, id);
    	}
    	
        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object o) {
        	return o instanceof OverlayHashKey ? _key.equals(((OverlayHashKey)o)._key) : false;
        }
        
        @Override
        public String toString() {
        	return _key;
        }
    }
}
