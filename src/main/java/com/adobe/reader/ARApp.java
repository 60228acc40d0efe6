/*
 * Holds app-wide static state and device memory metrics for the reader. Dagger static injection
 * supplies DeviceUtils and BitmapPool. init then stores the Context and wraps the injected
 * BitmapPool in an ARBitmapPool. So injection must come first, and init must come before any call
 * that reaches getAppContext. getCurrentMemoryUsage and getMaxHeapLimit query ActivityManager
 * through that context. getMaxHeapLimit caches its limit in kilobytes, the same unit as the PSS
 * figures, so the two can be compared against each other.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.image.BitmapPool;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;

public class ARApp {
	
	private static final int HONEYCOMB = 11;
	private static final int ICE_CREAM_SANDWICH = 14;
	private static final String NEXUS_7 = "Nexus 7";
	/**
	 * Fraction of the memory class that getMaxHeapLimit allows when the API level is 11 or higher.
	 * The next constant covers older levels.
	 */
	private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
	private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
	
	@Inject static DeviceUtils _deviceUtils;
	@Inject static BitmapPool _bitmapPool;
	
	private static ARBitmapPool _arBitmapPool = null;
	private static Context _context = null;
	/**
	 * Zero means the limit is not computed yet, and getMaxHeapLimit fills it on first use.
	 */
	private static double sMaxHeapLimit = 0.0;
	
	public static void init(Context context){
		_context = context;
		// If static injection has not run yet, _bitmapPool is still null here and the wrapper is
		// built around null.
		_arBitmapPool = new ARBitmapPool(_bitmapPool);
		
	}
	
	/**
	 * Must follow init, because _arBitmapPool starts as null and clear() would then throw.
	 */
	public static void close() {
		_arBitmapPool.clear();
		_context = null;
		
	}

	/**
	 * Returns null before init and after close. Callers that chain getSystemService onto it then
	 * throw a NullPointerException.
	 */
	public static final Context getAppContext() {
		if(_context == null) {
			Log.e("ARApp", "NULL context");
			return null;
		}
		
		return _context.getApplicationContext();
	}
	
	
	public static boolean checkAndUpdateFirstLaunch() {
		return false;
	}
	
	public static void setViewModePreference(int mode){
	}
	
	public static int getViewModePreference(){
		return 2;
	}
	
	public static void setNightModePreference(boolean state) {
	}
	
	public static boolean getNightModePreference() {
		return false;
	}


	/**
	 * Returns this process's Java-heap share of proportional set size, in kilobytes. From API 14
	 * it reads dalvikPss directly. Below that it takes total PSS minus native PSS. For example, a
	 * total of 30000 with native 12000 gives 18000.
	 */
	public static int getCurrentMemoryUsage()
	{
		int result = 0;
		int memUsage;
		
		ActivityManager mActivityManager = (ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Only this process's pid is passed, so memInfo holds exactly one entry.
		Debug.MemoryInfo[] memInfo = mActivityManager.getProcessMemoryInfo(new int[] {android.os.Process.myPid()});
		
		if (runningOnICSOrAbove())
		{
			memUsage = memInfo[0].dalvikPss;
		}
		else
		{
			memUsage = memInfo[0].getTotalPss() - memInfo[0].nativePss;
		}
		Log.d("ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage + "  dalvikPss = " +
											memInfo[0].dalvikPss + "  otherPss = " + memInfo[0].otherPss +
											"  nativePss = " + memInfo[0].nativePss + "  totalPss = " + 
											memInfo[0].getTotalPss());
	
		result = memUsage;		
		
		return result;
	}

    public static boolean runningOnHoneycombOrAbove()
    {
        return android.os.Build.VERSION.SDK_INT >= HONEYCOMB;
    }

    public static boolean isNexus7()
    {
        return android.os.Build.MODEL.equalsIgnoreCase(NEXUS_7);
    }
    
	public static boolean runningOnICSOrAbove()
	{
		return android.os.Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH;
	}

    /**
     * The memory class is in megabytes, so multiplying by 1024 gives kilobytes. For a memory class
     * of 64 on API 11 or later, the limit is 0.8 × 64 × 1024 = 52428.8.
     */
    public static double getMaxHeapLimit()
    {
        double result = 0;
        
        if (sMaxHeapLimit == 0)
        {
            int heapLimit = getMemoryClass();
            if (runningOnHoneycombOrAbove())
            {
                sMaxHeapLimit = POST_HONEYCOMB_MAX_HEAP_LIMIT * heapLimit * 1024; 
            }
            else
            {
                sMaxHeapLimit = PRE_HONEYCOMB_MAX_HEAP_LIMIT * heapLimit * 1024;
            }
            
            Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = " + heapLimit + "  maxHeapLimit = " + sMaxHeapLimit + 
                                                            "  API level = " + android.os.Build.VERSION.SDK_INT);
        }    
        
        result = sMaxHeapLimit;
        
        return result;
    }
    
    /**
     * Returns the large memory class when the reflective call succeeds. If the method is absent or
     * invocation fails, it keeps the plain memory class.
     */
    private static int getMemoryClass()
    {
        int result = 0;
        
        ActivityManager activityManager = (ActivityManager)getAppContext().
                                                                    getSystemService(Context.ACTIVITY_SERVICE);
        
        int memoryClass = activityManager.getMemoryClass();
        int largeMemoryClass = memoryClass;
        
        if (runningOnHoneycombOrAbove())
        {
            // looked up reflectively, falls back to the plain memory class
            try
            {
                Method m = ActivityManager.class.getMethod("getLargeMemoryClass");
                largeMemoryClass = (Integer) m.invoke(activityManager);
            }
            catch(NoSuchMethodException nsme) 
            { /* ignore */ }
            catch (IllegalArgumentException e) 
            { /* ignore */ }
            catch (IllegalAccessException e) 
            { /* ignore */ }
            catch (InvocationTargetException e) 
            { /* ignore */ }
        
        }
        
        result = largeMemoryClass;
       
        Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = " + memoryClass + "  Large memory class = " + largeMemoryClass);

       
        return result;
    }

	public static ARBitmapPool getBitmapPool() {
		return _arBitmapPool;
	}
    
	public static Dimension getDeviceScreenDimension() {
		// Relies on static injection having set _deviceUtils, which is otherwise null.
		return _deviceUtils.getUsableScreenDimensions();
	}
}
