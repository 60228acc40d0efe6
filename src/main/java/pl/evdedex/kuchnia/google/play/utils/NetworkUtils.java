package pl.evdedex.kuchnia.google.play.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * Utilities for networking
 */
@Singleton
public class NetworkUtils {

    /**
     * Both fields start empty, so isOnline is false until the first update runs.
     */
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    /**
     * Number of open monitor requests; the receiver is registered only while this is above zero.
     */
    private int _monitorCount = 0;
    private ConnectivityManager _connectivityManager;

    /**
     * Each connectivity broadcast re-reads the active network instead of trusting the intent's
     * extras.
     */
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            updateNetworkInfo(activeNetwork);
        }
    };

    Context _context = MainApplication.getAppContext();

    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    /**
     * Every activity resume and pause is tied to monitoring, so the counter follows the number of
     * resumed activities.
     */
    @Inject
    public NetworkUtils (SignalFactory signalFactory, ConnectivityManager _connectivityManager, Application application) {
        this._connectivityManager = _connectivityManager;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                monitorNetworkState();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState();

            }

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
        // The signal is created after the callbacks are registered, but callbacks only fire later
        // on the main thread, so it is set by then.
        _networkChangedSignal = signalFactory.createSignal();
    }


    /**
     * Registers the network broadcast receiver (if its not already)
     * and increments the monitor count
     * This means that updates to whether
     * we are on- or offline will only be done
     * when the monitor count is more than 0
     */
    public synchronized void monitorNetworkState(){
        // Only the 0 to 1 transition registers the receiver; an immediate update covers changes
        // missed while it was off.
        if(_monitorCount == 0){
            _context.registerReceiver(_connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateNetworkInfo();
        }

        ++_monitorCount;
    }

    /**
     * Decrements the monitor counter and stops the receiver if the count is 0
     */
    public synchronized void stopMonitoringNetworkState(){
        // Unregisters on the 1 to 0 transition only, so extra stop calls cannot unregister twice.
        if(_monitorCount == 1)
            _context.unregisterReceiver(_connectivityReceiver);

        // Never goes below zero, so unmatched stop calls are ignored.
        if(_monitorCount > 0)
            --_monitorCount;
    }

    /**
     * Updates the network state by checking what the active network is
     */
    public void updateNetworkInfo() {
        ConnectivityManager cm =
                (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        updateNetworkInfo(networkInfo);
    }

    /**
     * Updates the current network state by taking a direct NetworkInfo object queried from
     * the system
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo) {
        // Lazily fills the manager used by the metered checks if none was injected.
        if (_connectivityManager == null) {
            _connectivityManager =
                    (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean changed = false;
        // A new info that differs in any compared field replaces the stored one and fires the
        // signal.
        if (!areNetworkInfosEqual(_networkInfo, networkInfo)) {
            _networkInfo = networkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
            changed = true;
        } else if ((_networkInfo != null) && (_networkInfo.isConnected() != _isConnected)) {
            _isConnected = _networkInfo.isConnected();
            changed = true;
        }

        if (changed) {
            if (_networkInfo != null) {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s",
                        MoreObjects.toStringHelper(_networkInfo)
                                .add("type", _networkInfo.getTypeName())
                                .add("subtype", _networkInfo.getSubtypeName())
                                .add("extra", _networkInfo.getExtraInfo())
                                .add("state", _networkInfo.getState())
                                .add("detailedState", _networkInfo.getDetailedState())
                                .add("isAvailable", _networkInfo.isAvailable())
                                .add("isFailover", _networkInfo.isFailover())
                                .add("isRoaming", _networkInfo.isRoaming())
                                .add("reason", _networkInfo.getReason())
                                .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                                .toString());
            } else {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }
            // Dispatch happens inside the synchronized method, so listeners run while this
            // object's lock is held.
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    /**
     * @return true if the network info thinks we're online, regardless of if we've checked for an update
     */
    public synchronized boolean isOnline() {
        return _isConnected;
    }

    /**
     * @return The last network info object we have
     */
    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }

    /**
     * Signal that is dispatched each time the network state changes
     */
    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * @return True if the current network is a metered network.
     */
    public boolean isNetworkMetered() {
        // Uses the injected manager, or the lazily set one if none was injected.
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    /**
     * Two nulls, or the same object, count as equal; one null against a non-null never does.
     */
    boolean areNetworkInfosEqual(NetworkInfo a, NetworkInfo b) {
        boolean equal = true;

        if (a != b) {
            if ((a == null) || (b == null)) {
                equal = false;
            } else {
                // isConnected is not compared, which is why the caller checks the connected flag
                // separately.
                equal = Objects.equal(a.getType(), b.getType())
                        && Objects.equal(a.getSubtype(), b.getSubtype())
                        && Objects.equal(a.getState(), b.getState())
                        && Objects.equal(a.getDetailedState(), b.getDetailedState())
                        && Objects.equal(a.isAvailable(), b.isAvailable())
                        && Objects.equal(a.isFailover(), b.isFailover())
                        && Objects.equal(a.isRoaming(), b.isRoaming())
                        && Objects.equal(a.getExtraInfo(), b.getExtraInfo())
                        && Objects.equal(a.getReason(), b.getReason());
            }
        }
        return equal;
    }
}
