/*
 * Extends SectionDescriptor with install state, installed version and local storage id.
 */
package pl.evdedex.kuchnia.google.play.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor
{
	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	
	public String	localStorageId	= null;
}
