/*
 * Plain data holder pairing an integrator id with its auth token, both null until assigned.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

public class IntegratorDetails {

    public IntegratorDetails() {}

    public String id = null;
    public String authToken = null;
}
