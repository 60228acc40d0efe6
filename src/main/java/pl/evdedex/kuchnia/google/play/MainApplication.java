/*
 * Holds process-wide state: static references to the application, its context and the current
 * activity, plus the dependency graph built from getModules. onCreate stores the context and
 * instance before init, so code run while the graph is created and the viewer upgrade runs can
 * reach them through the static getters. Subclasses can override getModules to supply other
 * modules.
 */
package pl.evdedex.kuchnia.google.play;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.persistence.UpgradeHelper;
import pl.evdedex.kuchnia.google.play.utils.Version;

public class MainApplication extends Application {

    private static MainApplication _application;
    private static Context _context;
    private static Activity _currentActivity;
    private ObjectGraph _graph;
    public static final Version VIEWER_VERSION = new Version(32, 5, 6);
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    public MainApplication() {}

    @Override
    public void onCreate() {
        // These statics stay null until onCreate runs, and getAppContext and getResourceString
        // depend on them.
        _context = getApplicationContext();
        _application = this;
        this.init();
        super.onCreate();
    }

    protected void init() {
        // Build the object graph at application start
        _graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics(); // populate @Injected static annotated fields
        
        // Upgrade viewer
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
    }

    protected List<Object> getModules() {
        return Arrays.asList((Object) new ApplicationModule(this));
    }

    public static Context getAppContext() {
        return MainApplication._context;
    }

    public static Activity getCurrentActivity() {
        return MainApplication._currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
        MainApplication._currentActivity = activity;
    }

    public static MainApplication getApplication() {
        return MainApplication._application;
    }

    public static String getResourceString(int resId) {
        return MainApplication.getAppContext().getResources().getString(resId);
    }

    public ObjectGraph getApplicationGraph() {
        return _graph;
    }

}
