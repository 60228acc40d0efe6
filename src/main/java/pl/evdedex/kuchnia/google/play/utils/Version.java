/*
 * Immutable three-part version that parses leniently from text, orders by major, then minor, then
 * revision, and prints in full or compact form. Equality and hashing use the same three numbers as
 * compareTo, so equal versions hash alike.
 */
package pl.evdedex.kuchnia.google.play.utils;

import java.io.Serializable;

/**
 * A dotted numeric version, major.minor.revision. A missing part counts as 0, so 1.0 equals 1.0.0.
 */
public class Version implements Comparable<Version>, Serializable {

    private static final long serialVersionUID = 1L;

    private final int _major;
    private final int _minor;
    private final int _revision;

    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    public Version(int major, int minor, int revision) {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    /**
     * Parses "major[.minor[.revision]]". A part that is missing or not a number counts as 0.
     */
    public static Version fromString(String version) {
        int[] parts = new int[3];
        if (version != null) {
            String[] split = version.trim().split("\\.");
            for (int i = 0; i < split.length && i < parts.length; i++) {
                try {
                    parts[i] = Integer.parseInt(split[i].trim());
                } catch (NumberFormatException e) {
                    parts[i] = 0;
                }
            }
        }
        return new Version(parts[0], parts[1], parts[2]);
    }

    @Override
    public int compareTo(Version other) {
        if (_major != other._major) {
            // Compares the parts instead of subtracting them, so large or negative parts cannot
            // overflow the result.
            return _major < other._major ? -1 : 1;
        }
        if (_minor != other._minor) {
            return _minor < other._minor ? -1 : 1;
        }
        if (_revision != other._revision) {
            return _revision < other._revision ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Anything that is not a Version, including null, is unequal.
        return (o instanceof Version) && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // For example, 1.2.3 gives (1*31+2)*31+3 = 1026.
        return (_major * 31 + _minor) * 31 + _revision;
    }

    @Override
    public String toString() {
        return _major + "." + _minor + "." + _revision;
    }

    /**
     * The short display form: trailing ".0" parts are dropped, so 32.5.0 gives "32.5" and 20.0.0
     * gives "20".
     */
    public String toCompactString() {
        // A nonzero revision keeps all three parts, even when the minor is zero, as in 2.0.5.
        if (_revision != 0) {
            return toString();
        }
        return _minor != 0 ? _major + "." + _minor : String.valueOf(_major);
    }
}
