/*
 * Serializable value object describing a folio: version and layout targets, dates, titles, store
 * pricing and entitlement data, and the lists of its article and section descriptors. All fields
 * are public and there is no logic. Almost every field starts null to mark an unset value.
 */
package pl.evdedex.kuchnia.google.play.model.vo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.model.DistributionState;
import pl.evdedex.kuchnia.google.play.utils.Version;

public class FolioDescriptor implements Serializable
{
	/**
	 * A primitive, so it defaults to false rather than null, unlike the other flags.
	 */
	public boolean updateOnly = false;
	public String			id						=	null;
	public Version 			formatVersion			=	null;
	public Version 			targetViewerVersion		=	null;
	public SupportedOrientations orientation 		=	null;
	public Boolean 			isRightBinding			= null;
	public TargetDimension 	targetDimensions  		=	null;
	public Date 			date 					= 	null;
	public Date				lastUpdated				=	null;
	public File    		root 					=	null;
	

	/**
	 * These two lists start empty rather than null, so callers may add to them directly.
	 */
	public List<ArticleDescriptor> articleDescriptors	= new ArrayList<ArticleDescriptor>();
	public List<SectionDescriptor> sectionDescriptors	= new ArrayList<SectionDescriptor>();
	public String magazineTitle						= null;
	public String folioNumber						= null;
	public String description						= null;
	public String storeDescription					= null;
	public String	issueTitle						= null;
	public String	subpath							= null;
	public String	filter							= null;
	public Date	coverDate							= null;
	public Long		downloadSize					= null;
	public String	productId						= null;
	public Boolean	isFree							= null;
	public Integer	serverVersion					= null;
	public Boolean	hasSections						= null;
	public DistributionState  distributionState		= null;
	public Integer landscapePreviewVersion			= null;
	public Integer portraitPreviewVersion			= null;
	
	public String	issueId							= null;
	public String	price							= null;
	/**
	 * Price data is kept as text, and any numeric parsing of the micros amount is left to callers.
	 */
	public String	priceAmountMicros				= null;
	public String	priceCurrencyCode				= null;
	public String	entitlementType					= null;
	public String	subscriberId					= null;
	public String	subscriberType					= null;
}
