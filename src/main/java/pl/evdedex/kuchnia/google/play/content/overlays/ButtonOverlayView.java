/*
 * Shows a folio button overlay as an image button whose normal and pressed pictures are rendered
 * asynchronously for the current orientation. A lifecycle delegate drives loading: the near and
 * in-view states start rendering, and the far, outside and exit-far states cancel work and release
 * bitmaps. Exit-far also saves the pressed state to the overlay data store that the constructor
 * restores from. Once the bitmap for each present asset has arrived, a StateListDrawable is built
 * and the ready state becomes FULL. Touches arrive through the exposed gesture listener rather
 * than onTouchEvent: an uninterrupted tap dispatches a CLICK event, and a "selected" match binding
 * drives the pressed state.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.evdedex.kuchnia.google.play.analytics.overlays.ITrackableOverlay;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayStartTracker;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.content.AbstractRenderer;
import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.content.RendererFactory;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.IBindableOverlayView;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.ButtonOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.IOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.MatchOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnDoubleTapListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public class ButtonOverlayView extends ImageButton
	implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView,
		HasOnDoubleTapListener, HasOnGestureListener
{
	private       OnGestureListener.SimpleOnGestureListener _gestureListener    = null;

	/**
	 * Pressed state captured at onDown, so that scroll, double tap and scale can restore it and
	 * the tracker is only started and stopped for presses that began unpressed.
	 */
	private       boolean                                   _isPressedBeforeOnDown = false;
	/**
	 * Set when a long press, scroll, double tap or scale takes over the gesture, so onUp does not
	 * also fire a CLICK; it is reset on each onDown.
	 */
	private       boolean                                   _gestureHandled;

	private       AbstractRenderer                          _upStateRenderer           = null;
	private       ListenableFuture<RefCountedBitmap>        _upStateFuture             = null;
	private       RefCountedBitmap                          _upStateBitmap             = null;

	private       AbstractRenderer                          _downStateRenderer         = null;
	private       ListenableFuture<RefCountedBitmap>        _downStateFuture           = null;
	private       RefCountedBitmap                          _downStateBitmap           = null;

	/**
	 * Set by the render callback when the bitmaps are complete but the view has no handler yet;
	 * onAttachedToWindow consumes it with compareAndSet, so updateDrawable runs once.
	 */
	private       AtomicBoolean                             _updateDrawableOnAttach    = new AtomicBoolean(false);

	private final OverlayTracker                                          _tracker;

	private       SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange>  _propertyChangeSignal;
	private       SignalFactory.SignalImpl<Event>                                _eventSignal;

	private final Article                                                 _article;
	private final ButtonOverlay                                           _overlay;
	private       Orientation                                             _orientation;

	/**
	 * True if any binding is a MatchOverlayBinding. In that case lifting the finger leaves the
	 * pressed state alone, so it stays under the control of handleMatch.
	 */
	private final boolean                                                 _hasMatchBinding;

	private final Asset                                                   _upStateAsset;
	private final Asset                                                   _downStateAsset;

	private       ContentLifecycleDelegate _lifecycleDelegate;

	private       ThreadUtils              _threadUtils;

	private       OverlayBindingActionService  _bindingService;

	private final SignalFactory                _signalFactory;
	private final RendererFactory              _rendererFactory;
	private       int                          _memoryEstimate;

	ButtonOverlayView(Article article, ButtonOverlay overlay, final IOverlayDataStore store, Context context,
	                  Orientation orientation, OverlayBindingActionService bindingService, RendererFactory rendererFactory,
	                  SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils)
	{
		super(context);

		_bindingService = bindingService;
		_rendererFactory = rendererFactory;
		_signalFactory = signalFactory;
		_threadUtils = threadUtils;

		_tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);
		_propertyChangeSignal = _signalFactory.createSignal();
		_eventSignal = _signalFactory.createSignal();

		_article = article;
		_overlay = overlay;
		_orientation = orientation;

		if (overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		boolean hasMatchBinding = false;
		if (_overlay.bindings != null)
		{
			for (IOverlayBinding binding : _overlay.bindings)
			{
				if (binding instanceof MatchOverlayBinding)
				{
					hasMatchBinding = true;
					break;
				}
			}
		}
		_hasMatchBinding = hasMatchBinding;

		setBackgroundColor(0x0);
		setScaleType(ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);

		initializeGestureDetector();

		// Any orientation other than LANDSCAPE uses the portrait assets.
		if (_orientation == Orientation.LANDSCAPE)
		{
			_upStateAsset = overlay.landscapeNormalAsset;
			_downStateAsset = overlay.landscapeDownAsset;
		}
		else
		{
			_upStateAsset = overlay.portraitNormalAsset;
			_downStateAsset = overlay.portraitDownAsset;
		}

		// A renderer is created only for an asset that exists, so a null renderer later means
		// there is nothing to load for that state.
		if (_upStateAsset != null)
		{
			_upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
		}

		if (_downStateAsset != null)
		{
			_downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
		}

		restoreFromDataStore(store);

		// Loading hooks run after the base handling; unloading hooks release bitmaps before the
		// base handling, so the ready state is already NONE when the base class sees the
		// transition.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, _signalFactory)
		{
			@Override
			public void onNear(int screensAway, WindowLocation cause)
			{
				super.onNear(screensAway, cause);

				ButtonOverlayView.this.loadAssets();
			}

			/** in view {@inheritDoc} */
			@Override
			public void onInView()
			{
				super.onInView();
				ButtonOverlayView.this.loadAssets();
				_tracker.trackView();
			}

			@Override
			public void onFar(int screensAway, WindowLocation cause)
			{
				unloadAssets();
				super.onFar(screensAway, cause);
			}

			@Override
			public void onOutside()
			{
				unloadAssets();
				super.onOutside();
			}

			/** releases the assets and persists the pressed state {@inheritDoc} */
			@Override
			public void onExitFar()
			{
				unloadAssets();
				ButtonOverlayView.this.storeIntoDataStore(store);
				super.onExitFar();
			}
		};

		restoreFromDataStore(store);

		// Sum of both state estimates, where a missing asset adds 0; for example, a button with no
		// down asset reports only the up-state estimate.
		_memoryEstimate = (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height)) +
						  (_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
	}

	private void initializeGestureDetector()
	{
		_gestureListener = new OnGestureListener.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent event)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
				// Pressed state is read before setPressed(true), so a button already held pressed
				// by a binding or the store is remembered as such.
				_isPressedBeforeOnDown = isPressed();
				_gestureHandled = false;
				setPressed(true);
				if (!_isPressedBeforeOnDown)
					_tracker.trackStart(false);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
				_gestureHandled = true;
			}

			@Override
			public boolean onUp(MotionEvent event)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
				if (!_hasMatchBinding)
					setPressed(false);
				// CLICK fires only when nothing else claimed the gesture; flagging it afterwards
				// stops a second onUp in the same gesture from firing again.
				if (!_gestureHandled)
				{
					dispatchEvent(OnEventOverlayBinding.Type.CLICK);
					_gestureHandled = true;
				}
				if (!_isPressedBeforeOnDown)
					_tracker.trackStop();
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
				if (!_hasMatchBinding)
					setPressed(false);
				return true;
			}

			@Override
			public void onCancel()
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
			}

			@Override
			public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta)
			{
				// A scroll attempt cancels the tap: the earlier pressed state is restored and no
				// CLICK will follow. Returning null offers no scroll of its own.
				setPressed(_isPressedBeforeOnDown);
				_gestureHandled = true;
				return null;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
				setPressed(_isPressedBeforeOnDown);
				_gestureHandled = true;
				return true;
			}
		};
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		return false;
	}

	/**
	 * A pinch cancels the tap the same way a scroll does; returning false does not take the scale
	 * gesture.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		setPressed(_isPressedBeforeOnDown);
		_gestureHandled = true;

		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
	}

	private void loadAssets()
	{
		// With every present bitmap already held, only the ready state needs refreshing. Otherwise
		// each renderer gets the delegate's current priority, and a render starts only if none is
		// pending, so repeated near or in-view calls do not start duplicate renders.
		if (allBitmapsAreLoaded())
		{
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		}
		else
		{
			if (_upStateRenderer != null)
			{
				_upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

				if (_upStateFuture == null)
				{
					_upStateFuture = startRendering(_upStateRenderer);
				}
			}

			if (_downStateRenderer != null)
			{
				_downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

				if (_downStateFuture == null)
				{
					_downStateFuture = startRendering(_downStateRenderer);
				}
			}
		}
	}

	private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer)
	{
		return renderer.renderAsync(new FutureCallback<RefCountedBitmap>()
		{
			/** {@inheritDoc} */
			@Override
			public void onSuccess(RefCountedBitmap result)
			{
				// A result that arrives after the overlay has moved to a state ordered before NEAR
				// is released at once instead of being kept.
				if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal())
				{
					result.release();
				}
				else
				{
					// The result is matched to its slot by comparing renderer identity.
					if (renderer == _downStateRenderer)
					{
						_downStateBitmap = result;
					}
					else if (renderer == _upStateRenderer)
					{
						_upStateBitmap = result;
					}

					if (allBitmapsAreLoaded())
					{
						// Without a handler the view is not attached, so posting is not used; the
						// drawable update is deferred to onAttachedToWindow through the flag.
						if (getHandler() != null)
						{
							post(new Runnable()
							{
								@Override
								public void run()
								{
									updateDrawable();
								}
							});
						}
						else
						{
							_updateDrawableOnAttach.set(true);
						}
					}
				}
			}

			/** {@inheritDoc} */
			@Override
			public void onFailure(Throwable t)
			{
				// Cancellation is expected when unloadAssets cancels a pending render, so it is
				// not logged.
				if (!(t instanceof CancellationException))
				{
					DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
				}
			}
		});
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (_updateDrawableOnAttach.compareAndSet(true, false))
		{
			updateDrawable();
		}
	}

	private boolean allBitmapsAreLoaded()
	{
		// True when each asset that exists has its bitmap. For example, with an up asset and no
		// down asset, this is true as soon as the up bitmap is set.
		return ((_downStateAsset == null) || (_downStateBitmap != null)) && ((_upStateAsset == null) || (_upStateBitmap != null));
	}

	private void updateDrawable()
	{
		// StateListDrawable uses the first entry whose state spec matches. The pressed entry must
		// come first, because the empty spec after it matches every state, including pressed.
		StateListDrawable drawable = new StateListDrawable();
		if (_downStateBitmap != null)
		{
			drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
		}
		if (_upStateBitmap != null)
		{
			drawable.addState(new int[0], new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
		}
		setImageDrawable(drawable);

		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false leaves all touch handling to the gesture listener.
		return false;
	}

	private void unloadAssets()
	{
		// The drawable is cleared before the bitmaps behind it are released. Futures are set to
		// null so the next loadAssets starts new renders.
		setImageDrawable(null);

		if (_downStateFuture != null)
		{
			_downStateFuture.cancel(true);
			_downStateFuture = null;
		}
		if (_downStateRenderer != null)
		{
			_downStateRenderer.cancel();
		}

		if (_downStateBitmap != null)
		{
			_downStateBitmap.release();
			_downStateBitmap = null;
		}

		if (_upStateFuture != null)
		{
			_upStateFuture.cancel(true);
			_upStateFuture = null;
		}
		if (_upStateRenderer != null)
		{
			_upStateRenderer.cancel();
		}

		if (_upStateBitmap != null)
		{
			_upStateBitmap.release();
			_upStateBitmap = null;
		}

		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	/** {@inheritDoc} */
	@Override
	public View getView()
	{
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	/** {@inheritDoc} */
	@Override
	public boolean setLayerType(int layerType)
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		// Bitmaps are counted while the overlay is near or in view; every other state reports 0
		// bytes.
		switch (lifecycleState)
		{
			case NEAR:
			case IN_VIEW:
			{
				return _memoryEstimate;
			}
			default:
			{
				return 0;
			}
		}
	}

	@Override
	public ButtonOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	private void storeIntoDataStore(IOverlayDataStore store)
	{
		// The pressed state is stored as a Boolean, which is the only type restoreFromDataStore
		// applies.
		store.storeDataForOverlay(this.getData(), this.isPressed());
	}

	private void restoreFromDataStore(IOverlayDataStore store)
	{
		Object data = store.retrieveDataForOverlay(this.getData());
		// Null or non-Boolean data leaves the pressed state unchanged.
		if (data instanceof Boolean)
		{
			setPressed((Boolean) data);
		}
	}

	@Override
	public void handleMatch(MatchOverlayBinding matchBinding, boolean matched)
	{
		// Only the "selected" attribute is handled; it maps to the pressed state, and other
		// attributes are ignored.
		if (matchBinding.attributeToSet.equals("selected"))
			postSetPressed(matched);
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService bindingService) {}

	@Override
	public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal()
	{
		return _propertyChangeSignal;
	}

	@Override
	public Signal<IBindableOverlayView.Event> getEventSignal()
	{
		return _eventSignal;
	}

	private void dispatchEvent(OnEventOverlayBinding.Type eventType)
	{
		final Event event = new Event();
		event.type = eventType;
		event.view = this;

		_eventSignal.dispatch(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		// The view's own pressed state is taken before super, because a focus change can clear it;
		// reapplying it keeps a held or bound pressed state.
		boolean isPressed = _pressed;
		super.onWindowFocusChanged(hasWindowFocus);
		setPressed(isPressed);
	}

	/**
	 * Mirrors the last value passed to setPressed, read by onWindowFocusChanged.
	 */
	private boolean _pressed;

	@Override
	public void setPressed(boolean pressed)
	{
		super.setPressed(pressed);
		_pressed = pressed;
	}

	private void postSetPressed(final boolean pressed)
	{
		// Binding callbacks may run off the main thread; in that case the change is posted to the
		// view's queue.
		if (_threadUtils.isMainThread())
			setPressed(pressed);
		else
			post(new Runnable()
			{
				@Override
				public void run()
				{
					setPressed(pressed);
				}
			});
	}
}
