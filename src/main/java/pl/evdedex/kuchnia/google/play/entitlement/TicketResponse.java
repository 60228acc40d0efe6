/*
 * Plain data holder for a ticket string and logged-in flag, defaulting to null and false.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

public class TicketResponse {

    public TicketResponse() {}

    public String ticket = null;
    public boolean isLoggedIn = false;
}
