/*
 * Creates OverScroller instances behind an injectable singleton, so callers get scrollers through
 * this factory instead of building them directly.
 */
package pl.evdedex.kuchnia.google.play.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {
	
	@Inject
	public ScrollerFactory() {
		
	}
	
	public OverScroller createOverScroller(Context context)
	{
		return new OverScroller(context);		
	}

}
