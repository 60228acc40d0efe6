/*
 * Checked wrapper for the failure raised while reading a sign-in reply.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

public class DirectEntitlementParserException extends Exception {
	private static final long serialVersionUID = 1L;
	public DirectEntitlementParserException (Throwable throwable)  {
        super(throwable);
    }	
}
