/*
 * Serializable holder of a section's name and server version, both null until set.
 */
package pl.evdedex.kuchnia.google.play.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable
{
	public String name 				= null;
	public Integer serverVersion 	= null;
}
