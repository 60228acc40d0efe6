/*
 * Checks Version through its constructors, equality, hashCode, compareTo and string forms. Missing
 * trailing parts count as zero, so 1.0 equals 1.0.0 and has the same hash. Parts compare as
 * numbers, not text, so 2.0 sorts after 1.10. fromString reads a part that is not a number as
 * zero.
 */
package pl.evdedex.kuchnia.google.play.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void missingPartsCountAsZeroInOrderAndEquality() {
        assertEquals(new Version(1, 0), new Version(1, 0, 0));
        assertEquals(new Version(1, 0).hashCode(), new Version(1, 0, 0).hashCode());
        assertTrue(new Version(31, 3).compareTo(new Version(31, 4)) < 0);
        assertTrue(new Version(32, 5, 6).compareTo(new Version(32, 5)) > 0);
        assertTrue(new Version(2, 0).compareTo(new Version(1, 10)) > 0);
    }

    @Test
    public void stringFormsRoundTripAndBadPartsReadAsZero() {
        assertEquals(new Version(32, 5, 6), Version.fromString(new Version(32, 5, 6).toString()));
        assertEquals(new Version(1, 1), Version.fromString("1.1"));
        assertEquals(new Version(0, 0, 0), Version.fromString("x.y"));
        // toCompactString drops a trailing zero part, so 32.5.0 prints as 32.5, while toString
        // keeps a form that fromString reads back exactly.
        assertEquals("32.5", new Version(32, 5, 0).toCompactString());
        assertEquals("32.5.6", new Version(32, 5, 6).toCompactString());
    }
}
