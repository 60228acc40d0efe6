/*
 * A list row that shows an article's kicker, title, author and description together with its
 * download status text and progress bar. setArticle binds the article and looks up the child
 * views. setDistanceFromFocusArticle(0) schedules a dwelling task that watches for a part
 * download, asks the folio download to prioritize the article, and may resume a paused or failed
 * folio download. Handlers on the download's state, progress and removed signals update the view,
 * and most view updates go through post. removeContent, reached through any non-zero distance,
 * cancels the pending task and detaches the handlers.
 */
package pl.evdedex.kuchnia.google.play.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.operation.BaseFolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownloadProgress;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.OperationState;
import pl.evdedex.kuchnia.google.play.library.operation.PartDownload;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.AlertUtils;

public class ArticleInfoView extends LinearLayout {
	
	/**
	 * Field initializers run after the LinearLayout constructor has set the context, so
	 * getResources already works here.
	 */
	final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.waiting_to_download);
	final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.initiate_download);
	
	private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;
	
	/**
	 * Filled by the inject adapter from bootstrapInjection, before any method can use it.
	 */
	@Inject
	ScheduledExecutorService _executor;
	
	@Inject
	AlertUtils _alertUtils;
	
	/**
	 * Pending dwelling task, kept so removeContent can cancel it; each call with position 0
	 * replaces it.
	 */
	ScheduledFuture<?> _future;
	
	private TextView _downloadState;
	private ProgressBar _progressBar;
	
	/**
	 * Last percent shown; the progress handler treats 0 as the first update, which swaps the
	 * status text for the bar.
	 */
	private int _downloadPercent = 0;
	
	private Article _article;
	
	/**
	 * Runs on the executor thread, not the UI thread. It subscribes to article changes before
	 * reading the current operation, so a download that starts after the check is still seen by
	 * _articleChangeHandler.
	 */
	Runnable _dwellingRunnable = new Runnable() {
        public void run() {
        	_article.getChangedSignal().add(_articleChangeHandler);
        	Operation op = _article.getCurrentStateChangingOperation();
        	// A suspended or cancelled download is treated as no download: the row shows the
        	// waiting text and keeps listening.
        	if(op instanceof PartDownload && !op.isSuspended() && !op.isCancelled()) {
        		_article.getChangedSignal().remove(_articleChangeHandler);
        		
        		final PartDownload articleDownload = (PartDownload)op;
	        	addSignalHandlers(articleDownload);
	        	// Replays the current state at once, so a download that has already failed shows
	        	// its message.
	        	_articleDownloadStateChangeHandler.onDispatch(articleDownload);
        	} else {
        		post(new Runnable() {
        	        public void run() {
        	        	_downloadState.setText(WAITING_TO_DOWNLOAD);
        	        	_downloadState.setVisibility(VISIBLE);
        	        }
        		}); 
        	}
        	
        	final Operation folioOp = _article.getFolio().getCurrentStateChangingOperation();
        	if(folioOp instanceof FolioDownload) {
	        	((FolioDownload)folioOp).getWorkDoneSignal().add(_folioDownloadDoneHandler);
	        	((FolioDownload)folioOp).prioritizeArticle(_article);
	        	// Only a paused or failed folio download goes through the alert helper, which gets
	        	// one runnable that resumes it and one that hides the status text.
	        	if(folioOp.getState() == OperationState.PAUSED || folioOp.getState() == OperationState.FAILED){
	        		_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable(){
	        			@Override
	        			public void run() {
	        				folioOp.resume();;
	        			}
	        		}, new Runnable(){
						@Override
						public void run() {
							_downloadState.setVisibility(INVISIBLE);
						}
	        		});
	        	}
        	} else {
        		// Only logged; the view keeps whatever text it already shows.
        		DpsLog.e(LOG_CAT, "Folio download cannot be null unless ArticleInfoView is alive. %s, %s", _article.getId(), folioOp);
        	}
        }
    };
	
    /**
     * Shows a message only when the folio download failed with a ViewerException that has a
     * non-null user-facing message; other failures change nothing.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>>_folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>(){
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> folioDownload) {
        	if(folioDownload.getState() == OperationState.FAILED) {
        		Throwable t = folioDownload.getThrowable();
        		if(t instanceof ViewerException) {
        			final String msg = ((ViewerException)t).getUserFacingErrorMessage();
        			if(msg != null){
                		post(new Runnable() {
        	        		public void run() {
        	        			_downloadState.setText(msg);
        	        			_downloadState.setVisibility(VISIBLE);
        	        		}
        				}); 
        			}
        		}
        	}
		}
    };
    
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        public void onDispatch(Operation<PartDownload.Progress> download) {
            PartDownload.Progress progress = download.getProgress();
        	// Multiplying by 100L forces long arithmetic before the integer division; for example,
        	// 512 of 2048 bytes gives 51200 / 2048 = 25.
        	int newPercent = (int)(progress.getBytesDownloaded()*100L/progress.getTotalBytes());
        	// A repeated percent does nothing, so identical progress events cause no view work.
        	if(newPercent != _downloadPercent) {
                // On the first change away from 0, or while the status text is still visible, the
                // bar replaces the text.
                if(_downloadPercent == 0 || _downloadState.getVisibility() == VISIBLE){
                	post(new Runnable() {
		            	public void run() {
			        		_downloadState.setVisibility(INVISIBLE);
			            	_progressBar.setVisibility(VISIBLE);
			            }
		        	}); 
                }
                _downloadPercent = newPercent;
                // Below 100 the exact percent is shown; at 100 the bar switches to indeterminate
                // instead of showing a full bar.
                if(newPercent < 100){
                	_progressBar.setIndeterminate(false);
                    _progressBar.setProgress(newPercent);
                } else {
                	_progressBar.setIndeterminate(true);
                }
        	}
        }
    };
    
    private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        public void onDispatch(Operation<PartDownload.Progress> download) {
        	DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, download.getState().toString());
        	// Only failures carrying a ViewerException reach the view; any other state is just
        	// logged.
        	if(download.getState() == OperationState.FAILED) {
        		Throwable t = download.getThrowable();
        		if(t instanceof ViewerException) {
        			final String msg = ((ViewerException)t).getUserFacingErrorMessage();
        			post(new Runnable() {
		        		public void run() {
		        			_downloadState.setText(msg);
		        			_downloadState.setVisibility(VISIBLE);
		        		}
					}); 
        		}
        	}
        }
    };
    
    /**
     * Fires when the part download is removed. It detaches from that download and from the folio's
     * done signal, leaving the bar as it was.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>(){
        public void onDispatch(Operation<PartDownload.Progress> download) {
        	removeSignalHandlers((PartDownload)download);
            DpsLog.d(LOG_CAT, "article (%s) download is done", _article);
            removeFolioDownloadDoneHandler();
        }
    };
    
    /**
     * Waits for the article to gain a new current operation. On the first PartDownload it attaches
     * the handlers, shows the initiating text and unsubscribes, so later operation changes are
     * ignored until the dwelling task subscribes again.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        public void onDispatch(List<PropertyChange<Article>> changes) {
        	for(PropertyChange<Article> change : changes) {
        		if(change.getPropertyName().equals("currentStateChangingOperation")) {
        			Operation download = (Operation)change.getNewValue();
        			if(download instanceof PartDownload) {
        				addSignalHandlers((PartDownload)download);

        				post(new Runnable() {
        					public void run() {
        						_downloadState.setText(INITIALIZE_DOWNLOAD);
        						_downloadState.setVisibility(VISIBLE);
        					}
        				});

        				_article.getChangedSignal().remove(_articleChangeHandler);
        				DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
        			}
        		}
        	}
        }
    };

    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection happens in each constructor, so both injected fields are set before setArticle
        // or setDistanceFromFocusArticle can run.
        bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bootstrapInjection(context);
    }
    
    private void bootstrapInjection(Context c) {
    	// The application context must be a MainApplication, otherwise the cast throws
    	// ClassCastException.
    	MainApplication app = (MainApplication)c.getApplicationContext();
        app.getApplicationGraph().inject(this);
    }

    /**
     * Must be called after the children exist, since initContentView finds them by id; a null
     * article fails on the first getter.
     */
    public void setArticle(Article article) {
        _article = article;
        initContentView();
    }

    private void initContentView() {
    	_downloadState = (TextView)this.findViewById(R.id.article_downloading);
    	_progressBar = (ProgressBar)findViewById(R.id.download_progress);
        
    	TextView kicker = (TextView)findViewById(R.id.kicker);
        kicker.setText(_article.getKicker());

        TextView title = (TextView)findViewById(R.id.title);
        title.setText(_article.getTitle());

        TextView author = (TextView)findViewById(R.id.author);
        author.setText(_article.getAuthor()); 

        TextView desc = (TextView)findViewById(R.id.description);
        desc.setText(_article.getDescription());
        // An existing part download gets its handlers right away, and both handlers run once so
        // the row shows its current state and percent.
        Operation op = _article.getCurrentStateChangingOperation();
        if(op instanceof PartDownload){
        	addSignalHandlers((PartDownload)op);
	        _articleDownloadStateChangeHandler.onDispatch((PartDownload)op); //to work out the initial state
	        _articleDownloadProgressHandler.onDispatch((PartDownload)op);
        }
        
        DpsLog.d(LOG_CAT, "==============================================");
        DpsLog.d(LOG_CAT, "| article: %s", _article);
        DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
        DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
        DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
        DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
        DpsLog.d(LOG_CAT, "==============================================");
    }

    public void removeContent() {
    	// Passing false lets a dwelling task that is already running finish rather than
    	// interrupting it.
    	if(_future != null)
    		_future.cancel(false);
    	
    	// Needs setArticle to have been called first; handlers are removed from whatever download
    	// is current now.
    	Operation op = _article.getCurrentStateChangingOperation();
    	if(op instanceof PartDownload){
	        removeSignalHandlers((PartDownload)op);
    	}
    	_article.getChangedSignal().remove(_articleChangeHandler);
    	removeFolioDownloadDoneHandler();
    }

    /**
     * Reads the folio's current operation at removal time, and any BaseFolioDownload is matched;
     * when there is no folio, nothing is removed.
     */
    private void removeFolioDownloadDoneHandler() {
        Folio folio = _article.getFolio();
    	if(folio!=null) {
        	Operation op = folio.getCurrentStateChangingOperation();
        	if(op instanceof BaseFolioDownload) {
        		((BaseFolioDownload)op).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
        	}
    	}
    }

	/**
	 * Position 0 also attaches the download handlers immediately, so progress shows before the 300
	 * ms delay ends.
	 */
	public void setDistanceFromFocusArticle(int position){
		//the focused article starts its work after a 300 ms delay; any other position cancels it
		if(position == 0){
			_future = _executor.schedule(_dwellingRunnable, 300, TimeUnit.MILLISECONDS);
			
			Operation op = _article.getCurrentStateChangingOperation();
	    	if(op instanceof PartDownload) {
	        	addSignalHandlers((PartDownload)op);
	    	}
		} else {
			removeContent();
		}
	}
	
	/**
	 * All three handlers are attached together, and removeSignalHandlers detaches the same three.
	 */
	private void addSignalHandlers(PartDownload download) {
		download.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
		download.getProgressSignal().add(_articleDownloadProgressHandler);
		download.getRemovedSignal().add(_articleDownloadDoneHandler);
	}
	
	private void removeSignalHandlers(PartDownload download) {
		download.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
		download.getProgressSignal().remove(_articleDownloadProgressHandler);
		download.getRemovedSignal().remove(_articleDownloadDoneHandler);
	}
	 
}
