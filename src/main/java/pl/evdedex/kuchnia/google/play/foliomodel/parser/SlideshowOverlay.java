/*
 * Holds a slideshow overlay's settings: keyed assets per orientation, per-orientation layouts of
 * display bounds and buttons, and flags and timings for cross-fades, auto start, looping and
 * gestures. All fields are public and mutable.
 */
package pl.evdedex.kuchnia.google.play.foliomodel.parser;

import android.graphics.Rect;

import java.util.LinkedHashMap;
import java.util.List;

import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;

class SlideshowOverlay extends Overlay {
	/**
	 * A button with default and selected ids, bounds, a target id and a stop flag.
	 */
	static final class Button {
		public String defaultId;
		public String selectedId;
		public Rect bounds;
		public String targetId;
		public boolean stopEnabled;
	}
	
	/**
	 * The display bounds and button list for one orientation.
	 */
	static final class Layout {
		public Rect displayBounds;
		public List<Button> buttons;
	}
	
	/**
	 * LinkedHashMap keeps assets in insertion order, so iterating over the map follows the order
	 * in which they were put in.
	 */
	public LinkedHashMap<String, Asset> portraitAssets;
	public LinkedHashMap<String, Asset> landscapeAssets;
	public boolean crossFadeImages = true;
	public float crossFadeImageDelay = 0.5f;
	public boolean defaultSelected = true;
	public boolean autoStart = false;
	public float autoStartDelay = 0;
	public int loopCount = -1;

	public boolean reverseImageOrder = false;
	/**
	 * Both layouts and both asset maps start null and are set only when assigned.
	 */
	public Layout portraitLayout;
	public Layout landscapeLayout;
	public boolean tapEnabled = true;
	public boolean swipeEnabled = true;
	public boolean swipeStop = false;
	public float autoTransitionDuration = 2;
	public boolean autoPlayStopAtLast = false;	
	
	public SlideshowOverlay(String identifier) {
		super(identifier);
	}
}
