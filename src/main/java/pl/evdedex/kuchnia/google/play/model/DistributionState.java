/*
 * Distribution states, each paired with its lowercase text; toString returns that text and
 * fromString maps it back, ignoring case.
 */
package pl.evdedex.kuchnia.google.play.model;

public enum DistributionState
{
	DISABLED("disabled"),
	TEST("test"),
	PRODUCTION("production");

	private String _name;

	DistributionState(String name) {

		this._name = name;

	}

	@Override
	public String toString() {

		return this._name;

	}

	public static DistributionState fromString(String name) {

		if(name != null) {

			for(DistributionState state : DistributionState.values()) {

				if(name.equalsIgnoreCase(state.toString())) {

					return state;

				}

			}

		}

		// Null or unmatched text throws rather than falling back to a default state.
		throw new IllegalArgumentException("Unknown state");

	}

}
