/*
 * Describes a bindable overlay that groups child overlays, with separate child lists for portrait
 * and landscape. Named states map to sets of strings, in insertion order, and events are kept in a
 * list. A nested LayoutPolicy enum reads its value from text. Every field is public and mutable,
 * and the collections are created empty with the object.
 */
package pl.evdedex.kuchnia.google.play.foliomodel.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import pl.evdedex.kuchnia.google.play.foliomodel.BindableOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayEvent;

class ContainerOverlay extends BindableOverlay {
	/**
	 * Policy names in folio data are "none" and "snap"; a new object starts with NONE.
	 */
	enum LayoutPolicy {
		NONE("none"),
		SNAP("snap");

		private String _name;
		private LayoutPolicy(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}

		public static LayoutPolicy fromString(CharSequence val) {
			if (val != null) {
				LayoutPolicy[] allLayoutPolicyValues = LayoutPolicy.values();
				for (LayoutPolicy align : allLayoutPolicyValues) {
					// contentEquals is case-sensitive, so "Snap" matches nothing and ends in the
					// IllegalArgumentException below, as a null value does.
					if (align.toString().contentEquals(val)) {
						return align;
					}
				}
			}

			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}

	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
	public boolean showScrollIndicators = true;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;

	public final List<Overlay> portraitChildren = new ArrayList<>();
	public final List<Overlay> landscapeChildren = new ArrayList<>();
	public String defaultState;
	/**
	 * LinkedHashMap keeps states in the order they were put in, so iterating over it follows that
	 * same order.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<>();
	public final List<OverlayEvent> overlayEvents = new ArrayList<>();

	public ContainerOverlay(String identifier) {
		super(identifier);
	}

}
