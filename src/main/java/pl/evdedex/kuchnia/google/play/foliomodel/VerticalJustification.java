package pl.evdedex.kuchnia.google.play.foliomodel;

public enum VerticalJustification {
	TOP("top"),
	BOTTOM("bottom"),
	CENTER("center");
	
	private String _name;
	private VerticalJustification(String name) {
		this._name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Find the VerticalJustification value that corresponds to the string in val
	 * @param val The string value to look up
	 * @return the matching enum value when found
	 * @throws IllegalArgumentException if val does not match any values in the enum
	 */
	public static VerticalJustification fromString(CharSequence val) {
		// A null value falls through to the exception, the same as an unknown value.
		if (val != null) {
			VerticalJustification[] allJustificationValues = VerticalJustification.values();
			for (VerticalJustification align : allJustificationValues) {
				// Matching is case-sensitive against the lowercase names, so "Top" throws.
				if (align.toString().contentEquals(val)) {
					return align;
				}
			}
		}

		throw new IllegalArgumentException("Unknown justification value");
	}
}
