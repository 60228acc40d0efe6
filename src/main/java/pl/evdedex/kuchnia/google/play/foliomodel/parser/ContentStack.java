/*
 * Carries the descriptor of one content stack. It holds ids and a table-of-contents uri, layout
 * and display options, and text metadata. It also has content flags and a last-update date, plus
 * asset and overlay lists for portrait and landscape. All fields are public and mutable.
 */
package pl.evdedex.kuchnia.google.play.foliomodel.parser;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;

class ContentStack extends FolioDescriptor {
	private static final long serialVersionUID = 1L;
	
	public String contentId;
	public String subFolio;
	public Uri toc;
	public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;
	public LayoutType layout = LayoutType.VERTICAL;
	public boolean alwaysDisplayOverlays = true;
	public boolean enableZooming = false;

	/**
	 * Text metadata, the section and the tag, intent and other-metadata collections start empty
	 * rather than null, so they can be read before anything is assigned.
	 */
	public String title = "";
	public String description = "";
	public String author = "";
	public String kicker = "";
	public ArrayList<String> tags = new ArrayList<>();
	public ArrayList<String> intents = new ArrayList<>();
	public boolean hasPhoto = false;
	public boolean hasVideo = false;
	public boolean hasAudio = false;
	public boolean hasSlideshow = false;
	public boolean isAdvertisement = false;
	public boolean hideFromToc = false;

	/**
	 * Stays null until a date is assigned.
	 */
	public Date lastUpdated;
	public HashMap<String, String> otherMetadata = new HashMap<>();
	public String section = "";
	public boolean isTrustedContent = false;

	/**
	 * Unlike the metadata collections, these four lists start null and must be assigned before
	 * use.
	 */
	public List<ContentStackAsset> portraitAssets;
	public List<ContentStackAsset> landscapeAssets;
	public List<Overlay> portraitOverlays;
	public List<Overlay> landscapeOverlays;

}
