/*
 * Labels an overlay engagement as user initiated or auto-started; toString yields the report
 * string, for example "auto-start".
 */
package pl.evdedex.kuchnia.google.play.analytics;

/*
 * Engagement Type:
 * - user initiated
 * - auto-start
 */
public enum EngagementType {
	USER_INITIATED("user initiated"),
	AUTO_STARTED("auto-start");
	
	EngagementType(String name) {
		_name = name;
	}
	
	public String toString() {
		return _name;
	}
	
	private String _name;
}
