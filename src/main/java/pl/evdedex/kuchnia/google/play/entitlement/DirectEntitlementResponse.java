/*
 * Sign-in result; -1 and null mean nothing was received or parsed.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

public class DirectEntitlementResponse {
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
