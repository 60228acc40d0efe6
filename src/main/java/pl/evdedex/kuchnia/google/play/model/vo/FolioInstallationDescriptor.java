/*
 * Extends FolioDescriptor with local install state, storage id and install-side article and
 * section lists.
 */
package pl.evdedex.kuchnia.google.play.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor
{
	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	
	public String	localStorageId	= null;
	
	/**
	 * Separate from the inherited articleDescriptors list and also starts empty; nothing here
	 * keeps the two lists in step.
	 */
	public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
	public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
}
