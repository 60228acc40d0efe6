/*
 * Extends ArticleDescriptor with local install state, installed version and storage id, all null
 * until set.
 */
package pl.evdedex.kuchnia.google.play.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor
{
	public Boolean  isInstalled = null;
	public Integer  installedVersion = null;
	
	public String	localStorageId	= null;
}
