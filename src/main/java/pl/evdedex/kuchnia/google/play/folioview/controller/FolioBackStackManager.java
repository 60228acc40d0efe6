package pl.evdedex.kuchnia.google.play.folioview.controller;

import java.util.List;
import java.util.Stack;

import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.model.ScrollPosition;
import pl.evdedex.kuchnia.google.play.signal.ChangeSignalMessage;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * Manages the back stack of the user's reading position. Allows folio and navigation to 
 * go back to the last significant reading position when navigating back. A reading
 * position will only be saved if folio or the current article moved 
 * significantly.
 * 
 */
public class FolioBackStackManager {
	/**
	 * Compared by reference in goBackToLastSavedLocation, so it marks a reading position that
	 * never had an article position saved.
	 */
	private static final ScrollPosition DEFAULT_ARTICLE_POSITION = 
			new ScrollPosition(-1, -1, -1, -1);
	
	// Fields
	FolioViewUtils _folioViewUtils;
	private Folio _folio = null;
	private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();
	private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = 
			new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			// Ignore changes made by this manager while going back
			if(message.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
        }
	};
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = 
			new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			// Ignore changes made by this manager while going back
			if(message.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
        }
	};
	
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> message) {
            for(PropertyChange<Article> change : message) {
                if(change.getPropertyName().equals("isArticleManifestLoaded")) {
                    parsedArticle(change.getChangedObject());
                    break;
                }
            }
        }
    };
	
	
	FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
		if(folio == null) {
			throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
		}
		_folioViewUtils = folioViewUtils;
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();
		
		_folio = folio;
		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		
		// Articles already loaded are handled now, since their manifest-loaded signal will not
		// fire again.
		for(Article article : _folio.getArticles()) {
			article.getChangedSignal().add(_changeHandler);
			if(article.isArticleManifestLoaded()) {
				parsedArticle(article);
			}
		}
	}
	
	private void parsedArticle(Article article) {
		// If the article we were waiting for has finished parsing, we
		// add a signal handler to save the reading position when the article scrolls.
		if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == 
				LayoutType.HORIZONTAL){
			article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
		}
		// Only the focused article saves a position on load, so the first entry reflects where the
		// user is reading.
		if(_folio.getArticles().indexOf(article) ==
				_folio.getScrollPosition().getFocusIndex()){
			saveCurrentReadingPosition();
		}
	}
	
	private void saveReadingPosition(ReadingPosition position) {
		_readingPositions.push(position);
		// Caps the stack at 26 by dropping the oldest entry at the bottom.
		if(_readingPositions.size() > 26) {
			_readingPositions.remove(0);
		}
		// Listeners hear of a new position only when there is something to go back to, that is
		// with at least two entries.
		if(canGoToPreviousReadingPosition()) {
			_newPositionSavedSignal.dispatch(null);
		}
	}
	
	/**
	 * Saves the user's reading position. A new saved position will only be 
	 * pushed on the stack if the user's position in Folio or the current Article
	 * moved significantly. Significantly defined as ending up in a 
	 * different article for folio or on other pages for articles.
	 */
	private void saveCurrentReadingPosition() {
		ReadingPosition position;
		boolean saveNewPosition = false;
		// An empty stack gets a starting entry at the current folio position, which is always
		// saved.
		if(_readingPositions.isEmpty()) {
			position = new ReadingPosition();
			position.folioPosition = _folio.getScrollPosition();
			saveNewPosition = true;
		}
		else {
			position = _readingPositions.peek();
		}
		
		ScrollPosition oldFolioPosition = position.folioPosition;
		int oldFolioIndex = oldFolioPosition.getFocusIndex();
		int newFolioIndex = _folio.getScrollPosition().getFocusIndex();
		
		// Create a new ReadingPosition
		ReadingPosition newPosition = new ReadingPosition();
		
		// First we check if the Folio has moved far enough to trigger an update
		newPosition.folioPosition = oldFolioPosition;
		Dimension containerDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
		// A right-bound folio still at BEGINNING is treated as not yet placed, so no position is
		// saved for it.
		if(!_folio.isRightBinding() || 
				!ScrollPosition.BEGINNING.equals(oldFolioPosition)){
			if(newFolioIndex != oldFolioIndex) {
				saveNewPosition = true;
				int newFirstIndex = newFolioIndex;
				int newFocusIndex = newFolioIndex;
				int newLastIndex = newFolioIndex;
				// The x offset is one container width per article; for example, with a width of
				// 768 and index 3, x is 2304.
				int newX = containerDimension.width * newFolioIndex;
				newPosition.folioPosition = new ScrollPosition(newX, newFirstIndex, 
															   newLastIndex, newFocusIndex);
			}
		} else {
			saveNewPosition = false;
		}
		
		// Checks whether the article moved too
		Article article = (Article) _folio.getArticles().get(newFolioIndex);
		LayoutType currentPortraitLayout = 
				article.getPortraitLayoutPolicy();
		if(currentPortraitLayout != null){
			if(currentPortraitLayout == LayoutType.HORIZONTAL) {
				// An entry that never held an article position has the default, whose first index
				// is -1, so any page at index 0 or more counts as moving forward.
				ScrollPosition oldArticlePosition = position.articlePosition;
				int oldArticleFirstIndex = oldArticlePosition.getFirstIndex();
				// Saves if under certain conditions
				ScrollPosition newArticlePosition = article.getScrollPosition();
				int newArticleFirstIndex = newArticlePosition.getFirstIndex();
				int newArticleInViewIndex = newArticlePosition.getLastIndex();
				if(!_folio.isRightBinding() || !ScrollPosition.BEGINNING.equals(newArticlePosition)){
					// Saving needs both the first and the last visible page to be past the old
					// first page, so a spread straddling the old page does not count as a move.
					if(newArticleFirstIndex < oldArticleFirstIndex && newArticleInViewIndex < oldArticleFirstIndex) {
						saveNewPosition = true;
						// Moving backward, the saved page is the last visible one, which is the
						// page nearest the old position.
						int newFirstIndex = newArticleInViewIndex;
						int newFocusIndex = newArticleInViewIndex;
						int newLastIndex = newArticleInViewIndex;
						int newX = containerDimension.width * newArticleInViewIndex;
						newPosition.articlePosition = new ScrollPosition(newX, newFirstIndex, 
																		 newLastIndex, newFocusIndex);
					}
					else if(newArticleFirstIndex > oldArticleFirstIndex && newArticleInViewIndex > oldArticleFirstIndex) {
						saveNewPosition = true;
						int newFirstIndex = newArticleFirstIndex;
						int newFocusIndex = newArticleFirstIndex;
						int newLastIndex = newArticleFirstIndex;
						int newX = containerDimension.width * newArticleFirstIndex;
						newPosition.articlePosition = new ScrollPosition(newX, newFirstIndex, 
																		 newLastIndex, newFocusIndex);
					} else {
						newPosition.articlePosition = newArticlePosition;
					}
				} else {
					saveNewPosition = false;
				}
			}
		} else {
			// An article with no portrait layout policy yet is not saved, even when the folio
			// moved.
			saveNewPosition = false;
		}
		
		if(saveNewPosition) {
			saveReadingPosition(newPosition);
		}
	}
	
	/**
	 * Goes back to the last saved reading position, restoring the
	 * article position as well if one was saved.
	 */
	public void goBackToLastSavedLocation() {
		if(canGoToPreviousReadingPosition()){
			// The top entry is the current position, so it is popped and the entry below becomes
			// the target; that entry stays on the stack.
			_readingPositions.pop();
			ReadingPosition previousReadingPosition = _readingPositions.peek();
			
			if(previousReadingPosition.articlePosition != DEFAULT_ARTICLE_POSITION){
				Article article = 
					_folio.getArticles().get(
						previousReadingPosition.folioPosition.getFocusIndex());
				// The article is positioned before the folio so the article is at the saved page
				// when the folio moves to it.
				article.setScrollPosition(previousReadingPosition.articlePosition, this, true);
			}
			
			_folio.setScrollPosition(previousReadingPosition.folioPosition, this, true);
			
			_navigatedBackSignal.dispatch(null);
		}
	}
	
	/**
	 * Returns whether there is a previous reading position to go back to.
	 * The current position is always on the stack, so at least two
	 * saved positions are needed.
	 * 
	 * @return
	 * 		True if the user's reading position will be changed
	 * 		if navigated back; otherwise, false.
	 */
	public boolean canGoToPreviousReadingPosition() {
		return _readingPositions.size() >= 2;
	}
	
	public Signal<Void> getNewPositionSavedSignal() {
		return _newPositionSavedSignal;
	}
	
	public SignalFactory.SignalImpl<Void> getNavigatedBackSignal(){
		return _navigatedBackSignal;
	}
	
	/**
	 * Contains all the information needed by Folio to take us to a 
	 * previous reading position.
	 */
	private class ReadingPosition {
		//Contains the Folio position when the BackStackManager was updated
		public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
		//Contains the article position when the BackStackManager was updated
		public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
	}
}
