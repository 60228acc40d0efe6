/*
 * Plain data holder for a parsed entitlements response: ticket data plus entitlement and
 * integrator lists, each null until assigned.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

import java.util.List;

public class EntitlementsResponse {

    public EntitlementsResponse() {}

    public TicketResponse ticketResponse = null;
    public List<Entitlement> entitlements = null;
    public List<IntegratorDetails> integrators = null;
}
