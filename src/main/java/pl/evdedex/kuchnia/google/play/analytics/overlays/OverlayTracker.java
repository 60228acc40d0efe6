package pl.evdedex.kuchnia.google.play.analytics.overlays;

import android.graphics.Rect;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.AnalyticsEventHelper;
import pl.evdedex.kuchnia.google.play.analytics.EngagementType;
import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.model.Article;

/**
 * Default class for overlay tracking
 *
 */
public class OverlayTracker {

	/*Fields*/
	@Inject
	protected TrackerService _trackerService;
	@Inject
	FolioViewUtils _folioViewUtils;
	
	//Id of Overlay to track
	protected String _overlayName;
	//Type of overlay to track
	protected OverlayType _overlayType;
	//Index of article on stack on which overlay are presented
	protected int _stackIndex;
	//Index of screen element to which overlay belong
	protected int _screenIndex;
	//Parent tracker of this overlay
	protected OverlayTracker _parent;	
	//True if tracker sends its own start/stop events
	protected boolean _ownTrackingEnabled;
	
	/**
	 * Computes current overlay position, articles' index and create tracker.
	 * Also set injection for {@link TrackerService} and {@link FolioViewUtils}.
	 *
	 * @param overlay Overlay to track
	 * @param article Article to which overlay belong
	 * @param type Type of overlay
	 */
	public OverlayTracker(Overlay overlay,Article article,OverlayType type){		
		_overlayName = overlay.id;		
		_overlayType = type;
		_ownTrackingEnabled = true;
		
		// Unboxing here throws if the article has no index.
		Integer articleIndex = article.getIndex();
		//Store present article index relative to other articles
		_stackIndex = articleIndex;
		
		// Injection must come before computeScreenIndex, which needs _folioViewUtils; earlier use
		// would hit a null field.
		MainApplication.getApplication().getApplicationGraph().inject(this);	
		
		_screenIndex = computeScreenIndex(overlay,article);
				
		// For right-binding folios the left-to-right screen index is remapped by the helper, using
		// the article's orientation.
		if(article.getFolio() != null && article.getFolio().isRightBinding())		
			_screenIndex = AnalyticsEventHelper.adjustScreenIndexForRightBinding(	
					_screenIndex,article,_folioViewUtils.articleIsPortrait(article));	
	}

	/**
	 * Method which computes index showing where overlay is located
	 *
	 * @param overlay Overlay to track
	 * @param article Article to which overlay belong
	 * @return Index of screen containing overlay
	 */
	protected int computeScreenIndex(Overlay overlay,Article article){		

		// Smooth-scrolling articles are treated as one screen, so their index stays 0.
		int screenIndex = 0;
		if(!_folioViewUtils.isCurrentArticleSmoothscrolling(article)){
			Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
			Dimension articleDim = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());

			if(overlayBounds == null){
				// -1 marks an overlay whose bounds are unknown; it is sent as is with later
				// events.
				screenIndex = -1;
				DpsLog.w(DpsLogCategory.ANALYTICS,"overlayBounds is null");
			}
			else if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.VERTICAL)			
				screenIndex = overlayBounds.centerY() / articleDim.height;	
			else
				screenIndex = overlayBounds.centerX() / articleDim.width;	
		}

		
		return screenIndex;
	}

	/*Methods - basic events tracking */
	/**
	 * Tracks view event related to overlay (can be auto-triggered)
	 */
	public void trackView(){		
		_trackerService.trackFolioOverlayView(_overlayName, _overlayType, 
				_stackIndex, _screenIndex);
	}

	/**
	 * Method to improve tracking data: Track when user open inner overlay
	 * and pass the event up to the parent trackers
	 *
	 * @param childId Id of opened overlay
	 * @param childType Type of opened overlay
	 */
	protected void trackUserInitiatedStartTriggeredByInnerOverlay(String childId,OverlayType childType) {

		// The parent records a user-initiated start of its own, tagged with the inner overlay that
		// caused it.
		this.doOwnTrackStart(false,childId, childType);

		// Recursion walks the whole parent chain, so a cycle of parents would never end.
		if (_parent != null) 
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(childId,childType);
	}

	/**
	 * Tracks start event related to overlay.
	 * If we are tracking inner overlay and not auto-started send event also
	 * to _parent of this tracker.
	 *
	 * @param autoStart True if event triggered automatically, false if not
	 */
	public void trackStart(boolean autoStart){
		this.doOwnTrackStart(autoStart,null,null);

		// Only user-initiated starts propagate; auto-starts stay with this overlay.
		if (_parent != null && autoStart == false) 
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(
					this._overlayName,this._overlayType);

	}

	/**
	 * Tracks start event of this overlay, if own tracking is enabled
	 *
	 * @param autoStart True if event triggered automatically, false if not
	 * @param triggeredById Id of inner overlay which triggered the start, or null
	 * @param triggeredByType Type of inner overlay which triggered the start, or null
	 */
	protected void doOwnTrackStart(boolean autoStart,String triggeredById,OverlayType triggeredByType){		

		// With own tracking off the start is silent, but the call still reaches the parent chain
		// in the callers.
		if(_ownTrackingEnabled)
			_trackerService.trackFolioOverlayStarted(_overlayName, _overlayType,
					_stackIndex, _screenIndex, (autoStart) ? EngagementType.AUTO_STARTED
							: EngagementType.USER_INITIATED,
							triggeredById,triggeredByType);
	}

	/**
	 * Tracks stop event related to overlay
	 */
	public void trackStop(){		

		if(_ownTrackingEnabled)
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
	}

	/*Setters*/
	public void setParent(OverlayTracker parent){
		_parent = parent;
	}

	/**
	 * Turning this off silences start and stop events of this tracker only, not of its parents.
	 */
	public void setOwnTrackingEnabled(boolean own){
		_ownTrackingEnabled = own;
	}
}
