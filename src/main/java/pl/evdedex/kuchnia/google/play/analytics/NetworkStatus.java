/*
 * Online or offline network state; toString gives the lowercase string used in reports.
 */
package pl.evdedex.kuchnia.google.play.analytics;

/*
 * Network Status: online / offline
 */

public enum NetworkStatus {
	ONLINE("online"),
	OFFLINE("offline");
	
	String _status;
	
	NetworkStatus(String status) {
		_status = status;
	}

	@Override
	public String toString() {
		return _status;
	}
}
