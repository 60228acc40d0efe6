package pl.evdedex.kuchnia.google.play.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Represents target dimensions for tiled folios
 */
public class TargetDimension implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int wideDimension;
	public final int narrowDimension;

	private static Pattern _dimensionParsePattern = null;

	public TargetDimension(int wideDimension, int narrowDimension) {

		// Rejects negatives and a narrow side larger than the wide one, so wideDimension >=
		// narrowDimension >= 0 always holds after construction.
		if (wideDimension < 0 || narrowDimension < 0 || wideDimension < narrowDimension) {
			throw new IllegalArgumentException("Invalid target dimensions");
		}

		this.wideDimension = wideDimension;
		this.narrowDimension = narrowDimension;
	}

	@Override
	public boolean equals(Object otherObject) {
		boolean areEqual = true;
		if (!(otherObject instanceof TargetDimension)) {
			areEqual = false;
		} else {
			TargetDimension otherTarget = (TargetDimension) otherObject;
			areEqual = otherTarget == this || (wideDimension == otherTarget.wideDimension && narrowDimension == otherTarget.narrowDimension);
		}

		return areEqual;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal dimensions give equal hashes; e.g. 1024x768 gives
		// 1024*37+768 = 38656.
		return (wideDimension * 37 + narrowDimension);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// Produces the same "WIDExNARROW" form that fromString parses back.
		return String.format("%dx%d", wideDimension, narrowDimension);
	}

	/**
	 * Static factory method for creating a TargetDimension object from a string containing two numbers separated by an 'x'
	 *
	 * @param input String containing the dimension data as two numbers separated by an 'x'. If the String is null or empty, the TargetDimension will be 0x0
	 * @return a new TargetDimension with the larger number as the wide dimension and the smaller one as the narrow dimension
	 */
	public static TargetDimension fromString(String input) {
		int wideDim;
		int narrowDim;

		// Lazily compiled and cached; the check is unsynchronized, so concurrent first calls may
		// each compile, which only repeats equal work.
		if (_dimensionParsePattern == null) {
			_dimensionParsePattern = Pattern.compile("x");
		}

		if (input == null || input.isEmpty()) {
			// Empty size is valid
			wideDim = narrowDim = 0;
		} else {
			// Split on a lowercase 'x' only; "1024X768" or "10x20x30" yields a part count other
			// than 2 and is rejected.
			String[] parts = _dimensionParsePattern.split(input);
			if (parts.length != 2) {
				throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
			}

			// Flip by magnitude value if necessary
			int part1 = Integer.parseInt(parts[0]);
			int part2 = Integer.parseInt(parts[1]);
			// Order in the string does not matter: "768x1024" and "1024x768" give the same
			// 1024x768 result.
			if (part1 < part2) {
				narrowDim = part1;
				wideDim = part2;
			} else {
				narrowDim = part2;
				wideDim = part1;
			}
		}

		return new TargetDimension(wideDim, narrowDim);
	}
}
