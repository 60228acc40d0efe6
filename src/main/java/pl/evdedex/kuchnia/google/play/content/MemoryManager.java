package pl.evdedex.kuchnia.google.play.content;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle.LifecycleState;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A manager responsible for determining whether views can fit in memory.
 *
 * The manager also should be notified of any OutOfMemoryError. If this occurs:
 * 1) The first time, all loading windows except IN_VIEW are decreased.
 * 2) Afterwards, the in view lifecycle is retried after 3 seconds.
 *
 * For articles in view, the view will be created as long as space will allow. Articles outside the view port should only
 * load if there is extra space
 */
@Singleton
public class MemoryManager
{
    // share of the device memory that may be reserved for content
    public static final float MAX_MEMORY_PERCENT = 0.4F;

    /**
     * Dispatched on the UI thread through the runnable, so listeners re-run the memory estimate
     * after OOM handling or invalidation.
     */
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    /**
     * Pass flags are guarded by synchronized methods. addContent and removeContent are not
     * synchronized and change _reservedMemory directly.
     */
    private boolean _memoryUpdateActive = false;
    private boolean _loadWindowsDecreased = false;
    private int _reservedMemory = 0;
    private boolean _inViewContentCanFit = true;
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public MemoryManager(final SignalFactory signalFactory)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();

        // pre-compute these values
        _maxDeviceMemory = _deviceUtils.getMaxMemory()*1024*1024;
        // Example: getMaxMemory 256 gives 268435456 bytes, and 40% of that is 107374182. An int
        // byte count overflows once getMaxMemory reaches 2048.
        _maxReservedMemory = (int)(_maxDeviceMemory*MAX_MEMORY_PERCENT);
    }

    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    /**
     * Call this before a memory "pass" will begin to configure the memory manager for the pass
     */
    public synchronized void startMemoryPass()
    {
        if (_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Adds content to the Memory manager. The created memory will be tracked internally by the memory manager and used
     * for determining the amount of free space.
     *
     * @param content The content object
     * @param windowLocation If the content is being tracked by a WindowManager, it's window location.
     *                       Only to be used for logging
     * @param lifecycleState the state that the views should be moved to
     * @return true if the memory could fit
     */
    public boolean addContent(final IContent content, final WindowLocation windowLocation,
                              final LifecycleState lifecycleState)
    {
        // Once IN_VIEW content overflows, only further IN_VIEW content may be added within this
        // pass.
        if (!_inViewContentCanFit && lifecycleState!= LifecycleState.IN_VIEW)
        {
            throw new IllegalStateException(
                    "We should not be adding additional content when the IN_VIEW content could not fit");
        }

        // add to the memory estimate regardless of whether this estimate can fit in memory
        final int memoryEstimate = content.getMemoryEstimate(lifecycleState);
        // The estimate is added even when it does not fit, so callers must call removeContent with
        // the same lifecycle state to undo it.
        _reservedMemory += memoryEstimate;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory,
                                 windowLocation, lifecycleState, content.getClass().getSimpleName(), memoryEstimate);

        boolean memoryCanFit;
        if (_reservedMemory>_maxReservedMemory)
        {
            memoryCanFit = false;

            // Only IN_VIEW overflow blocks later non-IN_VIEW adds in the pass.
            if (lifecycleState == LifecycleState.IN_VIEW)
            {
                _inViewContentCanFit = false;
            }
        }
        else
        {
            memoryCanFit = true;
        }

        return memoryCanFit;
    }

    public void removeContent(final IContent content, final WindowLocation windowLocation,
                              final LifecycleState lifecycleState)
    {
        // Has to use the same lifecycle state as the matching add, or the reserved total drifts.
        final int memoryEstimate = content.getMemoryEstimate(lifecycleState);
        _reservedMemory -= memoryEstimate;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory,
                 windowLocation, lifecycleState, content.getClass().getSimpleName(), memoryEstimate);
    }

    public synchronized void endMemoryPass()
    {
        if (!_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory,
                                 _maxReservedMemory);

        _memoryUpdateActive = false;
    }

    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    public synchronized void onOutOfMemory(final Object content, final LifecycleState lifecycleState)
    {
        // A repeat OOM for the same content is ignored until onLifecycleWindowsInvalidated clears
        // the set.
        if (_outOfMemoryContent.contains(content))
        {
            DpsLog.d(DpsLogCategory.MEMORY,
                                     "OutOfMemory encountered on %s %s. Ignoring because we already receive an out " +
                                     "of memory for this content.", lifecycleState, content);
        }
        else
        {
            _outOfMemoryContent.add(content);

            // the windows are only decreased once until they are invalidated
            if (!_loadWindowsDecreased)
            {
                _loadWindowsDecreased = true;

                DpsLog.w(DpsLogCategory.MEMORY,
                                         "OutOfMemory error encountered on %s %s. Decreasing the loading windows.",
                                         lifecycleState, content);
                for (final WindowLocation windowLocation : WindowLocation.values())
                {
                    // only shrink the buffer windows
                    if (windowLocation != WindowLocation.IN_VIEW)
                    {
                        // This changes shared WindowLocation enum state for every user until
                        // reset.
                        windowLocation.setLifecycleState(LifecycleState.OUTSIDE);
                    }
                }

                // attempt to reallocate any offscreen content
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
            }
            else if (lifecycleState == LifecycleState.IN_VIEW)
            {
                // if in view then we cannot handle the out of memory exception
                // retry in 3 seconds
                DpsLog.w(DpsLogCategory.MEMORY,
                                         "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.",
                                         lifecycleState, content.getClass().getSimpleName(), 3000);
                // Retries IN_VIEW content after a delay, because its window can no longer be
                // shrunk.
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);
            }
            else
            {
                DpsLog.d(DpsLogCategory.MEMORY,
                                         "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW",
                                         lifecycleState, content);
            }
        }
    }

    public synchronized void onLifecycleWindowsInvalidated()
    {
        // reset all window state
        for (final WindowLocation windowLocation : WindowLocation.values())
        {
            // Restores the windows shrunk by onOutOfMemory, so the next OOM can shrink them again.
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
