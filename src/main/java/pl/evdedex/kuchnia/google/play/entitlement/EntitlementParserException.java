/*
 * Checked exception that only carries the Throwable that caused an entitlement parsing failure.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

public class EntitlementParserException extends Exception {
	private static final long serialVersionUID = 1L;
	public EntitlementParserException (Throwable throwable)  {
        super(throwable);
    }
}
