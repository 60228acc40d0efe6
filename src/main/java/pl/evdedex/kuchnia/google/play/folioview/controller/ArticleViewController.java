package pl.evdedex.kuchnia.google.play.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.content.MemoryManager;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleInfoView;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleView;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.model.ScrollPosition;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;
import pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory;

/**
 * Manages the view of one Article, its scaling and repositioning,
 * and the display of its content once the manifest is loaded.
 */
public class ArticleViewController {
	@Inject ViewControllerFactory _controllerFactory;
	@Inject ViewFactory _viewFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject ThreadUtils _threadUtils;
	@Inject MemoryManager _memoryManager;
	@Inject NavigationController _navController;
	
	private final ArticleView _articleView;
	private ArticleInfoView _articleInfoView;
	
	private Article _article = null;
	private int _index = -1;
	private Context _context = null;
	
	private ArticleContentViewController _contentController = null;
	
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	private Dimension _scaleHtmlArticlesToFillDimension = null;
	private WindowSize _windowSize = new WindowSize();
	private float _scale = 1.0f;
	
	/**
	 * Runnable to update the article content on the UI thread.
	 */
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		@Override
		public void run() {
			displayArticleContent();
			// The content controller changes what the memory manager tracks, so its lifecycle
			// windows are invalidated after every content update.
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	};
	
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> message) {
            for(PropertyChange<Article> change : message) {
                if(change.getPropertyName().equals("isArticleManifestLoaded")) {
                	DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());
                    // Repeats the right-binding reset from construction, since the layout policy
                    // used to choose LAST or FIRST may only be known once the manifest is loaded.
                    if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) &&
        	        		_article.getFolio().isRightBinding()  ) {
                    	resetRightBindingPositionToBeginning();
	        		}
                	// The signal may fire off the UI thread, so content is added to the view
                	// hierarchy through the UI-thread runnable.
                	_threadUtils.runOnUiThread(_updateArticleContentRunnable);
                    // Only the first manifest-loaded change in a batch is handled; one content
                    // update is enough.
                    break;
                }
            }
        }
    };
	
	/**
     * Creates a new ArticleViewController.
     * 
     * If the Article's manifest is not loaded yet, an ArticleInfoView is
     * shown until the manifest loads and the content view can be added.
     * Otherwise the content view is added immediately.
     * 
     * @param article
     * 		The Article to display
     * @param index
     * 		The index of the Article in the Folio
     * @param context
     * 		The Context for the Fragment
     * @param distanceFromFocusArticle
     * 		Distance from the current focus article
     * @param visibleToUser
     * 		True if this article is currently visible to the user
     * @param scale
     * 		The scale of the folio view
     * @param scaleHtmlArticlesToFillDimension
     * 		The size of the area to scale/crop HTML Articles to fill
     * @throws IllegalArgumentException
     * 		if article or context are null
     */
    ArticleViewController(Article article, int index, Context context,
    						int distanceFromFocusArticle, boolean visibleToUser, 
    						float scale,
    						Dimension scaleHtmlArticlesToFillDimension) {
		if(article == null || context == null)
			throw new IllegalArgumentException("Article and Context must not be null");
		
		// Fields are injected before any other work because the rest of the constructor uses the
		// injected view factory, utilities and navigation controller.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_article = article;
		_index = index;
		_context = context;
		_scale = scale;
		_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		// The article view must exist before initContentViews, which adds either the info view or
		// the content view to it.
		_articleView = _viewFactory.createArticleView(_context);
		initContentViews();
	}
    
    private void initContentViews(){
		// If the manifest is already loaded, display the content right away
    	boolean manifestLoaded = _article.isArticleManifestLoaded();
		if(manifestLoaded){
			displayArticleContent();
		}
		// Runs whether or not the manifest is loaded, because a right-bound folio that starts at
		// BEGINNING must be moved to the proper boundary before the user sees the article.
		if(ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) &&
					_article.getFolio().isRightBinding()){
			resetRightBindingPositionToBeginning();
		}
		addSignalHandlers();
		// Re-checking after the handler is registered covers a manifest that finished loading
		// between the first check and the registration.
		if(!manifestLoaded && _article.isArticleManifestLoaded()){
			/*
			 * The manifest finished loading before the handler was
			 * added, so the change notification was missed.
			 */
			displayArticleContent();
		}
		// Locks on this so the check for a missing content controller and the adding of the info
		// view cannot interleave with displayArticleContent, which takes the same lock before it
		// removes the info view.
		synchronized(this){
			if(!_article.isArticleManifestLoaded() && _contentController == null){
				LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, so the view gets no layout params from a root; it is
				// attached to the article view on the next line.
				_articleInfoView = (ArticleInfoView)inflater.inflate(2130903053, null);
				_articleInfoView.setArticle(_article);
				_articleView.addView(_articleInfoView);
			}
		}
	}
    
    private void addSignalHandlers(){
    	_article.getChangedSignal().add(_changeHandler);
    }
    
    private void removeSignalHandlers(){
    	_article.getChangedSignal().remove(_changeHandler);
    }

    /**
     * Moves the article to its last page if the Folio uses right binding
     * and the article is laid out horizontally; otherwise to its first page.
     */
	private void resetRightBindingPositionToBeginning() {
		_navController.setArticlePosition(_article, 
				_article.getFolio().isRightBinding() &&
				(_folioViewUtils.getCurrentArticleLayoutPolicy(_article) == 
					LayoutType.HORIZONTAL) ? 
							NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
	}
    
    /**
     * Adds the ArticleScrollView to the View Hierarchy
     */
    void displayArticleContent(){
    	// Once a content controller exists it is reused, so repeated calls refresh content instead
    	// of adding a second content view.
    	if(_contentController != null){
    		_contentController.updateContent();
    	} else {
    		// Until the current tiles are known, nothing is created and the info view stays; a
    		// later manifest-loaded signal calls this again.
    		if(_folioViewUtils.getCurrentArticleTiles(_article) != null){
    			// Synchronize to prevent off by one adds due to race conditions
    			synchronized(this){
    				// Remove the article info view if present
	    			if(_articleInfoView != null){
	    				// Removes every child, not only the info view, so the content view added
	    				// below is the only child.
	    				_articleView.removeAllViews();
	    				_articleInfoView.removeContent();
	    				_articleInfoView = null;
	    			}
	    			// If the Content View is not yet present, add it
	    			_contentController = _controllerFactory.createArticleContentController
	    					(_article, _context, 
	    					_distanceFromFocusArticle, 
	    					_visibleToUser, 
	    					_scale,
	    					_scaleHtmlArticlesToFillDimension);
	    			View contentView = _contentController.getView();
	    			_articleView.addView(contentView);
    			}
    		}
    	}
    }
    
    /**
     * Gets the Article for this Scroll View Controller
     * 
     * @return Returns the Article for this ViewController
     */
    public Article getArticle(){
    	return _article;
    }
    
    /**
     * Removes the signal handlers and the content controller's
     * content, and disables this controller.
     */
    public void removeContentAndDisableController() {
    	// Handlers are removed first so a manifest-loaded signal cannot add content to a disabled
    	// controller.
    	removeSignalHandlers();
    	if(_contentController != null){
    		_contentController.removeContentAndDisableController();
    	}
	}
	
	/**
	 * Re-adds the signal handlers, displays the content and
	 * re-enables the content controller.
	 */
	public void enableController() {
		addSignalHandlers();
		// Content is displayed before the content controller is re-enabled, which also creates it
		// if the manifest loaded while disabled.
		displayArticleContent();
    	if(_contentController != null){
    		_contentController.enableController();
    	}
	}
    
    /**
     * Sets the new distance from the current article
     * @param distanceFromFocusArticle
     * 		Distance from the current focus article
     * @param visibleToUser
     * 		True if this article is currently visible to the user
     */
    void setDistanceFromFocusArticle(int distanceFromFocusArticle,
    									boolean visibleToUser){
    	_distanceFromFocusArticle = distanceFromFocusArticle;
    	_visibleToUser = visibleToUser;
    	if(_contentController != null){
    		_contentController.setDistanceFromFocusArticle(
    				distanceFromFocusArticle, visibleToUser);
    	} else if(_articleInfoView != null){
    		// Without a content controller, only the distance goes to the info view; visibility is
    		// kept here and passed on when the content controller is created.
    		_articleInfoView.setDistanceFromFocusArticle(_distanceFromFocusArticle);
    	}
    }
    
    /**
     * Sets immediately whether this article is visible to the user.
     * @param visibleToUser
     * 		True if this article is visible to the user.
     */
    void setImmediateVisibility(boolean visibleToUser){
    	// Does nothing when visibility is unchanged, so repeated calls do not reach the content
    	// controller.
    	if(_visibleToUser != visibleToUser){
    		_visibleToUser = visibleToUser;
    		if(_contentController != null){
    			_contentController.setImmediateVisibility(visibleToUser);
    		}
    	}
    }
    
    /**
     * Gets the index of this ViewController's Article
     * 
     * @return
     * 		Returns the index of the Article in the Folio's Article list
     */
    int getIndex(){
    	return _index;
    }

	/**
	 * Notifies the content controller that a lifecycle update is starting.
	 */
	void onLifecycleUpdateStarting() {
		if(_contentController != null){
			_contentController.onLifecycleUpdateStarting();
		}
	}
	
	/**
	 * Updates the given WindowSize with this article's content.
	 * @param windowSize The WindowSize
	 */
	void updateWindowSize(WindowSize windowSize){
		if(_contentController == null){
			// An article without content still takes one vertical slice, so later articles keep
			// their places in the window.
			windowSize.consumeVerticalSlice();
		} else {
			_contentController.updateWindowSize(windowSize);
		}
	}
	
	/**
	 * @return The WindowSize of this controller
	 */
	WindowSize getWindowSize() {
		return _windowSize;
	}
	
	/**
	 * Adds a memory estimate for an ActiveContent instance.
	 * @param windowLocation
	 * 		The WindowLocation
	 */
	boolean addMemoryEstimate(WindowLocation windowLocation) {
		// With no content controller there is nothing to estimate, so the estimate is reported as
		// added.
		return _contentController == null ? true : 
				_contentController.addMemoryEstimate(windowLocation);
	}
	
	/**
	 * Sets the ContentLifecycle for a particular location on a screen.
	 * @param windowLocation
	 * 		The window location
	 * @param lifecycle
	 * 		The LifecycleState
	 */
	void setContentLifecycle(WindowLocation windowLocation,
			IContentLifecycle.LifecycleState lifecycle) {
		if (_contentController != null) {
			_contentController.setContentLifecycle(windowLocation, lifecycle);
		}
	}

	/**
	 * Resets the content scale to its default.
	 */
	public void setArticleScaleToDefault() {
		if(_contentController != null){
			_contentController.setContentScaleToDefault();
		}
	}

	/** 
	 * @return The View for this ViewController
	 */
	public View getView() {
		return _articleView;
	}
	
}
