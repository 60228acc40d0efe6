/*
 * Device and app facts for the rest of the app, provided as a Dagger singleton with an injected
 * SharedPreferencesFactory and Resources. It stores a random device ID, reports device name,
 * orientation and rotation, and requests orientation locks for activities. It also reads version
 * data from the package and a raw properties resource, measures screen and memory, and checks user
 * and navigation-bar status. The portrait and landscape display-space getters remember the last
 * size seen in each orientation, so they can answer while the device is in the other one.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.model.Orientation;

@Singleton
public class DeviceUtils {
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject
    Resources _resources;

    private MemoryProfile _memoryProfile = null;
    private String _id = null;
    /**
     * Filled on the first successful load in readVersionProperty and null before that.
     */
    private Properties _versionProperties = null;

    /**
     * Last usable screen size seen in portrait, and below in landscape; each stays null until its
     * getter runs in that orientation.
     */
    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    @Inject
    public DeviceUtils() {

    }

    /**
     * Memory tiers, each with a ceiling in megabytes; HIGH uses Integer.MAX_VALUE, so it has no
     * real ceiling.
     */
    public enum MemoryProfile {
        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }

    /**
     * synchronized so that concurrent first calls cannot each create a different ID. The first
     * call reads "deviceId" from the private "DevicePrefs" file and, if it is absent, stores a new
     * random UUID. Later calls return the cached field, even though apply writes to disk
     * asynchronously.
     */
    public synchronized String getDeviceId() {
        if (_id == null) {
            SharedPreferences deviceIdPrefs = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
            _id = deviceIdPrefs.getString("deviceId", null);
            if (_id == null) {
                _id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = deviceIdPrefs.edit();
                editor.putString("deviceId", _id);
                editor.apply();
            }
        }

        return _id;
    }

    /**
     * Lower-cases both values and drops the manufacturer when the model already starts with it.
     * Manufacturer "abc" with model "abc tab 3" gives "abc tab 3", while "abc" with "x1" gives
     * "abc x1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);

        if (!model.startsWith(manufacturer)) {
            return manufacturer + " " + model;
        } else {
            return model;
        }
    }

    /**
     * A square screen counts as portrait, because only a strictly larger width gives LANDSCAPE.
     */
    public Orientation getCurrentOrientation() {
        Dimension screenDimens = getUsableScreenDimensions();
        return screenDimens.width > screenDimens.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Infers the device's natural orientation from the current rotation and configuration. A
     * landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270, means the
     * natural orientation is landscape; every other combination gives portrait.
     */
    public Orientation getDefaultOrientation() {
        Configuration configuration = _resources.getConfiguration();
        int device_rotation_mode = getCurrentRotation();

        if (((device_rotation_mode == Surface.ROTATION_0 || device_rotation_mode == Surface.ROTATION_180)
                && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ||
                ((device_rotation_mode == Surface.ROTATION_90 || device_rotation_mode == Surface.ROTATION_270)
                        && configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Orientation.LANDSCAPE;
        } else {
            return Orientation.PORTRAIT;
        }
    }

    /**
     * Returns one of the Surface.ROTATION_* constants for the default display.
     */
    public int getCurrentRotation() {
        WindowManager windowMgr = (WindowManager) MainApplication.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        return display.getRotation();
    }

    /**
     * When checkToRespectManifest is true and the manifest already fixes an orientation, the
     * method returns false and changes nothing; if that lookup fails it logs and continues. On API
     * 18 and later the USER_* variants are used, which respect the user's rotation lock, and older
     * levels fall back to SENSOR_*. The change is posted to the UI thread through a weak
     * reference, so the queued task does not keep a destroyed activity alive.
     */
    @TargetApi(18)
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations orientations, boolean checkToRespectManifest) {
        if (checkToRespectManifest) {
            try {
                int manifestOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).screenOrientation;
                if (manifestOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException exp) {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
            }
        }

        int requestedOrientation;
        switch (orientations) {
            case LANDSCAPE_ONLY:
                requestedOrientation = (Build.VERSION.SDK_INT >= 18) ?
                        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
                break;
            case PORTRAIT_ONLY:
                requestedOrientation = (Build.VERSION.SDK_INT >= 18) ?
                        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");
                break;
            case BOTH:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + orientations);
        }

        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        final int fiRequestedOrientation = requestedOrientation;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Activity activity1 = activityRef.get();
                if (activity1 != null) {
                    activity1.setRequestedOrientation(fiRequestedOrientation);
                }
            }
        });

        return true;
    }

    /**
     * Every manifest value other than SENSOR_LANDSCAPE, including unspecified, locks the activity
     * to portrait. The manifest check is turned off in these calls because the manifest value is
     * the input here.
     */
    public void setOrientationFromManifestLock(Activity activity) {
        try {
            int orientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).screenOrientation;

            if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
            } else {
                setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
            }
        } catch (PackageManager.NameNotFoundException exp) {
            DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
        }
    }

    /**
     * Returns the package's versionName; the variable starts as "" and keeps that value if the
     * package lookup fails.
     */
    public String getMarketingVersion() {
        String marketingVersion = "";

        try {
            PackageInfo packageInfo = MainApplication.getAppContext().getPackageManager()
                    .getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
            marketingVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return marketingVersion;
    }

    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    /**
     * Joins three properties with dots: "3.1", "42" and "abc123" give "3.1.42.abc123". If any of
     * them is empty the result is "".
     */
    public String getClientVersion() {
        StringBuilder clientVersion = new StringBuilder();

        String project_version = readVersionProperty("project.version");
        String build_number = readVersionProperty("build.number");
        String revision_id = readVersionProperty("git.hash");

        if (!project_version.isEmpty() && !build_number.isEmpty() && !revision_id.isEmpty()) {
            clientVersion.append(project_version).append('.');
            clientVersion.append(build_number).append('.');
            clientVersion.append(revision_id);
        }

        return clientVersion.toString();
    }

    /**
     * Returns "" when the resource fails to load. The load is retried on each call because
     * nothing is cached in that case.
     */
    private String readVersionProperty(String property) {
        // Nothing is cached on failure, so every call retries loading the resource until one load
        // succeeds.
        if (_versionProperties == null) {
            Properties props = new Properties();

            try {
                props.load(_resources.openRawResource(2131034114));
            } catch (IOException ex) {
                DpsLog.e(DpsLogCategory.SETTINGS, ex, "Failed to load properties from version.properties");
                props = null;
            }

            if (props == null) {
                return "";
            }

            _versionProperties = props;
        }

        String result = _versionProperties.getProperty(property, "");
        // A value that starts with "${", such as an unreplaced ${build.number}, is treated as
        // missing.
        if (result.startsWith("${")) {
            result = "";
        }

        return result;
    }

    /**
     * getMetrics reports the area available to the app, which excludes system decorations such as
     * the navigation bar, unlike the display's full physical size.
     */
    public Dimension getUsableScreenDimensions() {
        WindowManager windowMgr = (WindowManager) MainApplication.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        DisplayMetrics dim = new DisplayMetrics();
        display.getMetrics(dim);
        int ui_width = dim.widthPixels;
        int ui_height = dim.heightPixels;

        return new Dimension(ui_width, ui_height);
    }

    /**
     * In portrait, the current size is returned and remembered. Otherwise the remembered portrait
     * size is returned, or, if none has been seen yet, the current size with width and height
     * swapped, so a 1280x800 landscape screen gives 800x1280.
     */
    public Dimension getPortraitDisplaySpace() {
        Dimension dimensions = getUsableScreenDimensions();
        if (getCurrentOrientation() == Orientation.PORTRAIT) {
            _portraitDisplaySpace = dimensions;
        } else if (_portraitDisplaySpace != null) {
            dimensions = _portraitDisplaySpace;
        } else {
            dimensions = new Dimension(dimensions.height, dimensions.width);
        }

        return dimensions;
    }

    /**
     * Mirror of getPortraitDisplaySpace: it remembers the size while in landscape and swaps width
     * and height when no landscape size has been seen yet.
     */
    public Dimension getLandscapeDisplaySpace() {
        Dimension dimensions = getUsableScreenDimensions();
        if (getCurrentOrientation() == Orientation.LANDSCAPE) {
            _landscapeDisplaySpace = dimensions;
        } else if (_landscapeDisplaySpace != null) {
            dimensions = _landscapeDisplaySpace;
        } else {
            dimensions = new Dimension(dimensions.height, dimensions.width);
        }

        return dimensions;
    }

    /**
     * Both values are in megabytes: the VM heap limit and the large memory class. The smaller of
     * the two is returned, and never less than 0.
     */
    public int getMaxMemory() {
        int actual_memory = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
        ActivityManager activityManager = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        int manifest_memory = activityManager.getLargeMemoryClass();

        return Math.max(0, Math.min(manifest_memory, actual_memory));
    }

    /**
     * Heap bytes in use, computed as total minus free and cast to int.
     */
    public int getCurrentMemoryUsage() {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long delta = totalMemory - freeMemory;
        return (int) delta;
    }

    /**
     * Below API 17, or when no UserManager is available, the current user is treated as the
     * primary user.
     */
    @TargetApi(17)
    public boolean isPrimaryUser() {
        if (Build.VERSION.SDK_INT >= 17) {
            Context context = MainApplication.getAppContext();
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                long userSerial = um.getSerialNumberForUser(Process.myUserHandle());
                // The device owner has serial number 0
                if (userSerial == 0L) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public String getEnv(String name) {
        return System.getenv(name);
    }

    /**
     * The bar counts as on-screen only when the device reports neither a hardware Back key nor a
     * hardware Home key.
     */
    public boolean hasSoftNavigationBar() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        return (!hasBackKey && !hasHomeKey);
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name and returns 0 when it is
     * missing. It does not check hasSoftNavigationBar first.
     */
    public int getSoftNavigationBarHeight() {
        Resources resources = MainApplication.getAppContext().getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * True only on API 19 or later and only when hasSoftNavigationBar reports an on-screen bar.
     */
    public boolean isImmersiveModeEnabled() {
        return (hasSoftNavigationBar() && Build.VERSION.SDK_INT >= 19);
    }
}
