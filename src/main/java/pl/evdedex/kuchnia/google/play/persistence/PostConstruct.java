/*
 * Lets cached model objects ask for injection and a follow-up setup step.
 */
package pl.evdedex.kuchnia.google.play.persistence;

public interface PostConstruct
{
	void postConstruct();

	boolean shouldPostConstruct();
}
