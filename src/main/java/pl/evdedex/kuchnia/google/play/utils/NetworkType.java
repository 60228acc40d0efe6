/*
 * Classifies an active network as Wi-Fi, mobile or unknown, each carrying a lowercase name that
 * toString returns instead of the constant name.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
    UNKNOWN("unknown"),
    MOBILE("mobile"),
    WIFI("wifi");

    String _jsName;

    private NetworkType(String jsname) {
        _jsName = jsname;
    }

    @Override
    public String toString() {
        // Returns the lowercase name, such as wifi, not WIFI.
        return _jsName;
    }

    /**
     * A null info yields UNKNOWN; WiMAX counts as WIFI, all mobile subtypes as MOBILE, and any
     * other type, such as Ethernet, as UNKNOWN.
     */
    public static NetworkType getNetworkType(NetworkInfo info) {
        NetworkType type = NetworkType.UNKNOWN;
        if (info == null)
            type = NetworkType.UNKNOWN;
        else {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    type = NetworkType.WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    type = NetworkType.MOBILE;
                    break;
                default:
                    type = NetworkType.UNKNOWN;
            }
        }
        return type;
    }
}
