/*
 * Serializable value object that holds an article's metadata as public fields and has no behavior
 * of its own. Nearly every field is a boxed or reference type set to null, so an unset value stays
 * distinct from false, zero or an empty collection. Readers must null-check before unboxing.
 * ArticleInstallationDescriptor extends it with local install state, and FolioDescriptor keeps a
 * list of these.
 */
package pl.evdedex.kuchnia.google.play.model.vo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.foliomodel.Tile;
import pl.evdedex.kuchnia.google.play.utils.Version;

public class ArticleDescriptor implements Serializable
{
	/**
	 * Declared without an initializer, but as an Integer it still starts null like the other
	 * fields.
	 */
	public Integer index;

	public String	id							= null;
	public String	serverId					= null;
	public Integer	serverVersion				= null;
	public Long	downloadSize				= null;
	public Long	uncompressedSize			= null;
	public String	md5							= null;
	public String	section						= null;
	/**
	 * Null can mean absent or unrecognised, because DownloadPriority.fromString returns null for
	 * text that matches no constant.
	 */
	public DownloadPriority downloadPriority			= null;
	public Integer	portraitPages				= null;
	public Integer	landscapePages				= null;
	public List<Tile>	portraitTiles				= null;
	public List<Tile>	landscapeTiles				= null;
	public LayoutType	portraitLayoutPolicy		= null;
	public SupportedOrientations	orientations		= null;
	public Boolean	isPortraitSmoothscrolling	= null;
	public LayoutType	landscapeLayoutPolicy		= null;
	public Boolean	isLandscapeSmoothscrolling	= null;
	public String	title						= null;
	public String	description					= null;
	public String	author						= null;
	public String	kicker						= null;
	public Boolean	hasPhoto					= null;
	public Boolean	hasVideo					= null;
	public Boolean	hasAudio					= null;
	public Boolean	hasSlideshow				= null;
	public Boolean	isAdvertisement				= null;
	public Boolean hideFromToc					= null;
	public TargetDimension targetDimensions	= null;
	public Version	formatVersion				= null;
	public Version	targetViewerVersion			= null;
	
	public String  portraitThumbnail			= null;
	public String  landscapeThumbnail			= null;
	public String	tocThumbnail				= null;
	public Date	lastUpdated					= null;
	
	public Boolean	alwaysDisplayOverlays		= null;
	public Boolean enableZooming				= null;
	
	/**
	 * These collections start null rather than empty, so a reader must tell a missing list from an
	 * empty one.
	 */
	public ArrayList<String> tags				= null;
	public ArrayList<String> intents			= null;
	public HashMap<String,String> otherMetadata= null;
	
	public File    root						= null;
	
	public Boolean  isTrustedContent			= null;
}
