/*
 * Bridges library operations such as downloads, updates, previews, purchases, archiving, folio
 * info and sign-in or sign-out to JavaScript under the name transactionManager. JavaScript creates
 * a transaction with add, which builds an operation through OperationFactory and registers it. It
 * then drives the operation with call, which looks it up by id in _allOperations and starts,
 * pauses, resumes, cancels or suspends it. Signal handlers created in init forward each
 * operation's state changes, download progress and removal back to the page as JSON updates under
 * _allTransactions. On removal the handlers are detached, an error code is sent if the operation
 * failed, and a remove message drops the transaction from the page's list.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import static pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory.JS_BRIDGE;

import android.app.Activity;

import com.google.common.base.Strings;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.LibraryActivity;
import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.entitlement.exceptions.EntitlementException;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.BaseFolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioArchive;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownloadProgress;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownloadProgress.State;
import pl.evdedex.kuchnia.google.play.library.operation.FolioPurchase;
import pl.evdedex.kuchnia.google.play.library.operation.FolioUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.GetFolioInfo;
import pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.LoadPreview;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.Operation.DoubleStartException;
import pl.evdedex.kuchnia.google.play.library.operation.OperationFactory;
import pl.evdedex.kuchnia.google.play.library.operation.OperationManager;
import pl.evdedex.kuchnia.google.play.library.operation.OperationOwner;
import pl.evdedex.kuchnia.google.play.library.operation.OperationState;
import pl.evdedex.kuchnia.google.play.library.operation.ViewFolio;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.DistributionException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.FolioDownloadException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.ManifestRetrievalFailedException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.MetadataRetrievalFailedException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.NetworkUnavailableException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.OperationException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.PartDownloadException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.PurchasingException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.SectionDownloadException;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.Signal.Handler;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * One instance per graph, so the operation map and the handlers below are shared by every mediator
 * this service sends to.
 */
@Singleton
public class TransactionApi extends JsApiService {
	/*---------------------------
	 	Member-Variablen
	---------------------------*/
	@Inject OperationFactory _libraryOperationFactory;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel;
    @Inject
    OperationManager _operationManager;
    @Inject
    BackgroundExecutor _executor;

    /**
     * Created in init and attached by registerSignalHandler; onOperationRemove removes these same
     * objects, so a handler must not be replaced while an operation still holds it.
     */
    private Handler<Operation<Void>> _operationRemovedHandler;
	private Handler<Operation<Void>> _operationStateChangeHandler = null;
	private Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
	private Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
	private Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;

	/**
	 * Maps transaction id to operation; entries are added in registerSignalHandler and removed in
	 * operationComplete, and call resolves ids only through this map.
	 */
	protected Map<String, Operation<?>> _allOperations = new HashMap<>();
	
	/*---------------------------
	 	Konstruktor
	---------------------------*/
	@Inject
	public TransactionApi() {}
	
	/*---------------------------
	 	Initialisierung
	---------------------------*/
	@Override
	public String getName() {
		// call() parses ids assuming paths start with exactly this name, so the two must change
		// together.
		return "transactionManager";
	}
	
	@Override
	public JSONObject onActivate() {
		// The handlers are built before the superclass activation runs, because
		// registerSignalHandler attaches these fields and they are null until init has run.
		init();
		return super.onActivate();
	}

	private void init() {
		_operationRemovedHandler = new Handler<Operation<Void>>() {
			@Override
			public void onDispatch(Operation<Void> operation) {
				onOperationRemove(operation);
			}
		};
		
		_operationStateChangeHandler = new Handler<Operation<Void>>() {
			@Override
			public void onDispatch(final Operation<Void> operation) {
				onOperationStateChange(operation);
			}
		};

		_downloadCompleteHandler = new Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation) {
				onOperationRemove(operation);
			}
		};
		
		_downloadStateChangeHandler = new Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(final Operation<FolioDownloadProgress> operation) {
				onOperationStateChange(operation);
			}
		};
		
		_downloadProgressHandler = new Handler<Operation<FolioDownloadProgress>>() {
			// Progress in tenths of a percent from the last update sent; one counter is shared by
			// every download this handler is attached to.
			int _lastProgress = -1;
		
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation) {
				try {
					FolioDownloadProgress progress = operation.getProgress();
					// Example: 512 of 1024 bytes gives 0.5, which becomes 500 tenths of a percent.
					double progressValue = progress.getBytesDownloaded() / (double)progress.getTotalBytes() ;
					int currentProgress = (int)((progressValue * 1000));
					// Sends only when the tenths-of-a-percent value changes, so byte-level
					// progress signals do not each produce a message to the page.
					if (currentProgress != _lastProgress) {
						_lastProgress = currentProgress;
						JSONObject json = new JSONObject();
						json.put("step", getDownloadStep(operation));
						json.put("progress", normalizeProgress(progress));
						sendTransactionUpdate(json, operation);
					}
				} catch (JSONException jsonExc) {
					DpsLog.e(JS_BRIDGE, jsonExc);
				}
			}
		};
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject json = null;
		
		try {
			json = new JSONObject();
			json.put("path", getName());
			
			JSONObject updateJson = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			// Copies the values into a list before iterating, so the loop does not walk the
			// manager's map directly.
			List<Operation<?>> allOperations = new ArrayList<>(_operationManager.getCurrentOperations().values());
			for (Operation<?> op : allOperations) {
				// we need to grab the folio for each op, as we need to set it onto the JSON object
				OperationOwner owner = op.getOwner();
				// Only operations owned by a Folio are reported, since each entry needs a folio
				// id; the null check is redundant with instanceof but harmless.
				if (owner == null || !(owner instanceof Folio)) {
					continue;
				}
				Folio folio = (Folio)owner;
				JSONObject operationJSON = getOperationPropsJSON(op);
				
				// id, folio and type are added beside the state properties so the page can rebuild
				// each transaction object from this snapshot.
				operationJSON.put("id", op.getId());
				operationJSON.put("folio", folio.getId());
				operationJSON.put("type", getOperationType(op));
				
				jsonArray.put(operationJSON);
				// Operations that already exist are also registered here, so their later signals
				// reach this page even though they were not created through add.
				registerSignalHandler(op.getId(), op);
			}
			updateJson.put("_allTransactions", jsonArray);
			json.put("update", updateJson);
		} catch (JSONException jsonExc) {
			DpsLog.e(JS_BRIDGE, jsonExc);
			// On any JSON failure the whole init payload is discarded and null is returned.
			json = null;
		}
		
		return json;
	}

	/*---------------------------
	 	Add, Call - Service Functions
	---------------------------*/
	@Override
	protected void add(JsApiAction action) {
		try {

			Operation<?> operation = null;
			// type and id are required: getString throws when either is missing, the catch below
			// only logs, and nothing is sent back.
			String type = action.data.getString("type");
			String operationId = action.data.getString("id");
			// optString yields an empty string when folio is absent, which isNullOrEmpty treats
			// like null, leaving folio null.
			String folioId = action.data.optString("folio");
            //We keep the data for sending it to all the _WebView
            JSONObject data = action.data;

            Folio folio = null;
			if (!Strings.isNullOrEmpty(folioId)) {
				folio = _libraryModel.getFolios().get(folioId);
			}
			if (type.equals("LibraryUpdateTransaction")) {
				// Library-wide transactions are created only while the library model has no
				// state-changing operation running.
				if (_libraryModel.getCurrentStateChangingOperation() == null) {
					operation = _libraryOperationFactory.createUpdate(operationId, _libraryModel);
				}
			}  else if (type.equals("PreviewImageTransaction")) {
				if (folio != null) {
					// Missing keys fall back to false and 0, so a request with no isPortrait gets
					// a LANDSCAPE preview.
					boolean isPortrait = action.data.optBoolean("isPortrait");
					int maxWidth	 	= action.data.optInt("width");
					int maxHeight		= action.data.optInt("height");
					operation = _libraryOperationFactory.createLoadPreview(operationId, folio, (isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE), maxWidth, maxHeight);
				}
			} else if (type.equals("DownloadTransaction")) {
				// Folio transactions that change state need a known folio that currently allows a
				// new state-changing operation.
				if (folio != null && folio.isNewStateChangingOperationAllowed()) {
					operation = _libraryOperationFactory.createFolioDownload(operationId, folio);
				}
			} else if (type.equals("ViewTransaction")) {
				if (folio != null) {
					operation = _libraryOperationFactory.createViewFolio(operationId, folio);
				}
			} else if (type.equals("UpdateTransaction")) {
			    if (folio != null && folio.isNewStateChangingOperationAllowed()) {
					operation = _libraryOperationFactory.createFolioUpdate(operationId, folio);
			    }
			} else if (type.equals("ArchiveTransaction")) {
				if (folio != null && folio.isNewStateChangingOperationAllowed()) {
					operation = _libraryOperationFactory.createFolioArchive(operationId, folio);
				}
			} else if (type.equals("PurchaseTransaction")) {
				if (folio != null && folio.isNewStateChangingOperationAllowed()) {
					Activity currentActivity = MainApplication.getCurrentActivity();
					// A purchase needs the current activity to be a LibraryActivity; otherwise
					// operation stays null and the transaction is removed below.
					operation = currentActivity instanceof LibraryActivity ? _libraryOperationFactory.createFolioPurchase(operationId, folio, (LibraryActivity)currentActivity) : null;
				}
				
			} else if (type.equals("UserSigninTransaction")) {
				if (_libraryModel.getCurrentStateChangingOperation() == null) {
					String username = action.data.optString("username");
					String password = action.data.optString("password");
					String token 	= action.data.optString("token");
					operation = _libraryOperationFactory.createSignIn(operationId, username, password, token);
					
				}
			} else if (type.equals("UserSignoutTransaction")) {
				if (_libraryModel.getCurrentStateChangingOperation() == null) {
					operation = _libraryOperationFactory.createSignOut(operationId);
				}
			} else if (type.equals("FolioInfoTransaction")) {
				if (_libraryModel.getCurrentStateChangingOperation() == null) {
					String productId = action.data.optString("productId");
					operation = _libraryOperationFactory.createGetFolioInfo(operationId, productId, _libraryModel);
				}
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
			}

			// A null operation covers an unknown type, an unknown folio and any failed guard; in
			// all of these the page is told to drop the transaction it just added.
			if (operation != null) {
				// The original request data is passed on so other web views receive the same add
				// message.
				registerOperation(operationId, operation, data);
				sendOperationProperties(operation);
			} else {
                this.sendRemoveSignal(operationId);
            }
			
		} catch (JSONException jsonExc) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, jsonExc, "Method not found on add action");
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void call(JsApiAction action) {
		try {
			// For the path transactionManager._allTransactions['op1'] the prefix is 37 characters
			// and the path 42, so substring(37, 40) yields op1; the path must use exactly this
			// prefix and suffix.
			int srcTypeIdx	= "transactionManager._allTransactions['".length();
			int srcTypeEndIdx 	= action.path.length() - "']".length();

			String id = action.path.substring(srcTypeIdx, srcTypeEndIdx);
			
			Operation operation = _allOperations.get(id);
			String method = action.data.getString("method");
			// Unknown ids are logged and ignored, as are method names matching none of the
			// branches below.
			if (operation != null && method != null) {
				if (method.equals("start")) {
					try {
                        // Work runs on the injected background executor; starting twice is only
                        // logged.
                        operation.start(_executor);
                    } catch (DoubleStartException e) {
                        DpsLog.w(JS_BRIDGE, e, "Unexpected double start");
                    }
				} else if (method.equals("pause")) {
					// pause, resume, cancel and suspend report failure through their return value,
					// which is only logged, so the page gets no error for a refused command.
					if (!operation.pause()) {
						DpsLog.w(JS_BRIDGE, "pause failed, operation id =%s", id);
					}
				} else if (method.equals("resume")) {
					if (!operation.resume()) {
						DpsLog.w(JS_BRIDGE, "resume failed, operation id =%s", id);
					}
				} else if (method.equals("cancel")) {
					if (!operation.cancel()) {
                        DpsLog.w(JS_BRIDGE, "cancel failed, operation id =%s", id);
					}
				} else if (method.equals("suspend")) {
                    if (!operation.suspend()) {
                        DpsLog.w(JS_BRIDGE, "suspend failed, operation id =%s", id);
                    }
                }
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
			}
			
		} catch (JSONException jsonExc) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, jsonExc, "Method not found on call action");
		}
	}

	
	/*---------------------------
	 	Funktionen
	---------------------------*/
	protected void registerSignalHandler(String operationId, Operation<?> operation) {
		// A repeated id replaces the earlier entry in the map.
		_allOperations.put(operationId, operation);
		// Downloads also get the progress handler; other operations get only removal and
		// state-change handlers.
		if (operation instanceof BaseFolioDownload) {
			BaseFolioDownload download = (BaseFolioDownload)operation;
			download.getRemovedSignal().add(_downloadCompleteHandler);
			download.getStateChangeSignal().add(_downloadStateChangeHandler);
			download.getProgressSignal().add(_downloadProgressHandler);
		} else {
			// Raw casts let the Operation<Void> handlers be added to signals of any operation
			// type.
			operation.getRemovedSignal().add((Handler) _operationRemovedHandler);
			operation.getStateChangeSignal().add((Handler) _operationStateChangeHandler);
		}
	}
	
	protected void registerOperation(final String id, final Operation<?> operation, JSONObject add) throws JSONException {
		registerSignalHandler(id, operation);
		// A null payload registers the handlers without echoing an add to other web views.
		if (add!=null) {
			sendTransactionAdd(add);
		}
	}
	
	private void sendOperationProperties(Operation<?> operation) {
		try {
			sendTransactionUpdate(getOperationPropsJSON(operation), operation);
		} catch (JSONException jsonExc) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, jsonExc);
		}
	}
	
	private JSONObject getOperationPropsJSON(Operation<?> operation) {
		JSONObject updateJson = new JSONObject();
		
		// A null operation yields an empty JSON object, not an error.
		if (operation != null) { 
			try {
				updateJson.put("isCancelable", operation.isCancelable());
				updateJson.put("isPausable", operation.isPausable());
				updateJson.put("isDeterminate", operation.isDeterminate());
                updateJson.put("state", getOperationState(operation));
				
				if (operation instanceof BaseFolioDownload) {
					BaseFolioDownload download = (BaseFolioDownload)operation;
					updateJson.put("step", getDownloadStep(download));
					// Download entries also carry step (0, 1 or 2) and percent progress.
					updateJson.put("progress", normalizeProgress((FolioDownloadProgress)operation.getProgress()));
				}
			} catch (JSONException jsonExc) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, jsonExc);
			}
		}
		
		return updateJson;
	}
	
	private void operationComplete(Operation<?> operation) {
		// The entry is removed from the map first, so later call() requests for this id are logged
		// as unknown.
		_allOperations.remove(operation.getId());
        
        try {
            Throwable throwable = operation.getThrowable();
            if (throwable != null) {
                JSONObject error = new JSONObject();

    		    // ViewerException subtypes get specific codes; any other throwable gets the
    		    // generic mapping.
    		    if (throwable instanceof ViewerException) {
                    error.put("code", getErrorCode((ViewerException)throwable));
    		    } else {
                    error.put("code", getGenericErrorCode(throwable)); 
    		    }

                JSONObject updateJson = new JSONObject(); 
                updateJson.put("error", error);

                sendTransactionUpdate(updateJson, operation);
            }
            
            // The remove message is sent whether or not there was an error.
            sendRemoveSignal(operation.getId());
				
        } catch (JSONException jsonExc) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, jsonExc);
        }
    }
    
    private void sendRemoveSignal(String id) {
		try {
			JSONObject updateJson = new JSONObject(); 
			updateJson.put("remove", id);
			sendUpdate(updateJson, "_allTransactions");

		} catch (JSONException jsonExc) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, jsonExc);
		}
	}

	private void onOperationStateChange(Operation<?> operation) {
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
		try {
			JSONObject json = new JSONObject();
			json.put("state", getOperationState(operation));
			
			// Extra fields depend on type: a preview sends its image path, a download its step,
			// and folio info its folio id once completed.
			if (operation instanceof LoadPreview) {
				json.put("previewImageURL", ((LoadPreview)operation).getPreviewImagePath());
			} else if (operation instanceof BaseFolioDownload) {
				json.put("step", getDownloadStep((BaseFolioDownload)operation));
			} else if (operation instanceof GetFolioInfo && operation.getState().equals(OperationState.COMPLETED) &&
					((GetFolioInfo)operation).getFolio() != null) {
				JSONArray folios = new JSONArray();
				folios.put(((GetFolioInfo)operation).getFolio().getId());
				json.put("folios", folios);
			}

			sendTransactionUpdate(json, operation);
		} catch (JSONException jsonExc) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, jsonExc);
		}
	}
	
	private void onOperationRemove(Operation<?> operation) {
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());
		if (operation instanceof BaseFolioDownload) {
			// Handlers are detached unless the operation failed with a non-terminal failure; in
			// that case they stay attached so later signals from the same operation still reach
			// the page.
			if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal()) {
				operation.getRemovedSignal().remove((Handler) _downloadCompleteHandler);
				operation.getProgressSignal().remove((Handler) _downloadProgressHandler);
				operation.getStateChangeSignal().remove((Handler) _downloadStateChangeHandler);
			}
		} else {
			if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal()) {
				operation.getRemovedSignal().remove((Handler) _operationRemovedHandler);
				operation.getStateChangeSignal().remove((Handler) _operationStateChangeHandler);
			}
		}

        // The completion step runs for every removal signal, including non-terminal failures.
        operationComplete(operation);
    }
	
	private void sendTransactionUpdate(JSONObject update, Operation<?> operation) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("update", update);
	
		// Updates target _allTransactions['id'], the same form call() extracts ids from.
		sendUpdate(json, "_allTransactions['" + operation.getId() + "']");
	}
	
	private void sendTransactionAdd(JSONObject json) throws JSONException {
		// While the service is inactive no add messages are sent.
		if (_active) {
			String id  = json.getString("id");
			String mediatorId = null;
		
			// An id such as web1-42 yields mediator id web1, so that mediator is skipped; an id
			// starting with Native- leaves it null and every mediator receives the add.
			if (!id.startsWith("Native-")) {
				String[] ids = id.split("-");
				if (ids != null && ids.length > 0) {
					mediatorId = ids[0];
				}
			}
			for (JsApiMediator mediator : _mediators) {
				DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s",
						mediatorId != null ? mediatorId : "null", mediator.getId());
				if (mediatorId != null && mediatorId.equals(mediator.getId())) {
					// the message is sent by this mediator's WebView -- do not echo it
					continue;
				}
			
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(json);
			
				JSONObject updateJson = new JSONObject();
				updateJson.put("add", jsonArray);
			
				mediator.sendJsonUpdate(updateJson, this.getName() + "._allTransactions");
			}
		}
	}

    private float normalizeProgress(FolioDownloadProgress folioProgress) {
        double bytes = folioProgress.getTotalBytes();
        // Returns a percentage, for example 256 of 1024 bytes gives 25.0.
        return (float)(((double)folioProgress.getBytesDownloaded() / bytes) * 100);
    }

    private int getOperationState(Operation<?> operation) {
        final int INDETERMINATE = 0;
        final int INDETERMINATE_RUNNING = 100;
        final int DETERMINIATE_RUNNING = 200;
        final int DETERMINIATE_ERROR_CACHE_EXHAUSTED = -100;
        final int DETERMINIATE_COMPLETED = 400;
        final int CANCELLED = -1;
        int state = INDETERMINATE;
            
        OperationState opState = operation.getState();
        // INITIALIZED maps to 0, PAUSED to 100, ACTIVE to 200, COMPLETED to 400, CANCELLED and
        // SUSPENDED to -1; a state matching none keeps 0.
        if (opState == OperationState.INITIALIZED) {
            state = INDETERMINATE;
        } else if (opState == OperationState.PAUSED) {
            state = INDETERMINATE_RUNNING;
        } else if (opState == OperationState.ACTIVE) {
            state = DETERMINIATE_RUNNING;
        } else if (opState == OperationState.COMPLETED) {
            state = DETERMINIATE_COMPLETED;
        } else if (opState == OperationState.FAILED) {
            // A failed download reports 100; any other failed operation reports -100.
            if (operation instanceof BaseFolioDownload) {
                state = INDETERMINATE_RUNNING;
            } else {
                state = DETERMINIATE_ERROR_CACHE_EXHAUSTED;
            }
        } else if (opState == OperationState.CANCELLED) {
            state = CANCELLED;
        } else if (opState == OperationState.SUSPENDED) {
            state = CANCELLED;
        }

        return state;
    }

	private int getDownloadStep(Operation<FolioDownloadProgress> operation) {
		final State state = operation.getProgress().getState();
		// Relies on the declaration order of State: states before DOWNLOADING give 0, DOWNLOADING
		// gives 1 and later states give 2.
		return (state.ordinal() < State.DOWNLOADING.ordinal() ? 0 : (state.ordinal() > State.DOWNLOADING.ordinal() ? 2 : 1));
	}
	
	private String getOperationType(Operation<?> operation) {
		// Checks run in order and the first match wins; an operation of none of these classes gets
		// an empty type string.
		return operation instanceof FolioDownload ? "DownloadTransaction" :
				operation instanceof FolioUpdate ? "UpdateTransaction" :
					operation instanceof LoadPreview ? "PreviewImageTransaction" :
						operation instanceof LibraryUpdate ? "LibraryUpdateTransaction" :
							operation instanceof ViewFolio ? "ViewTransaction" :
								operation instanceof FolioArchive ? "ArchiveTransaction" : 
									operation instanceof FolioPurchase ? "PurchaseTransaction" :  
										operation instanceof GetFolioInfo ? "FolioInfoTransaction" : "";
	}

    private int getGenericErrorCode(final Throwable exception) {
        // Example: an UnknownHostException gives -100; every other throwable gives -900.
        if (exception instanceof UnknownHostException) {
            return -100; // network unavailable
        } else {
            return -900; 
        }
    }

    private int getErrorCode(final ViewerException exception) {
        final int DETERMINIATE_ERROR_CACHE_EXHAUSTED = -100; 
        final int DETERMINIATE_ERROR_UNAUTHORIZED = -110;
        final int DETERMINIATE_ERROR_FOLIO_ARCHIVER_DEADLOCK = -150;
        final int PURCHASING_FAILED = -210;
        final int DOWNLOAD_VERIFICATION_FAILED = -300;
        final int FOLIO_FORMAT_VERSION_NOT_SUPPORTED = -400;
        final int DETERMINIATE_ERROR_CACHE_EXCEPTION = -500; 
        final int DETERMINIATE_ERROR_CACHE_BAD_RESPONSE = -510; 
        final int DETERMINIATE_ERROR = -900; 

        // -150 is the default kept by the branches that set nothing, such as
        // ENTITLEMENT_VERIFICATION_FAILED and INVALID_CREDENTIALS.
        int errorCode = DETERMINIATE_ERROR_FOLIO_ARCHIVER_DEADLOCK;

        if (exception instanceof DistributionException) {
            // Distribution errors: INVALID_TICKET gives -150, BAD_RESPONSE and
            // UNEXPECTED_CONTENT_TYPE give -510, any other code gives -110.
            if (exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
                errorCode = DETERMINIATE_ERROR_FOLIO_ARCHIVER_DEADLOCK;
            } else if (exception.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE ||
                    exception.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE) {
                errorCode = DETERMINIATE_ERROR_CACHE_BAD_RESPONSE;
            } else {
                errorCode = DETERMINIATE_ERROR_UNAUTHORIZED;
            }
        } else if (exception instanceof FolioDownloadException) {
            switch(exception.getErrorCode()) {
                // Download errors: unsupported app or folio format gives -400, a rejected
                // completion -100, failed verification -300, storage problems -500 and anything
                // else -900.
                case APP_VERSION_NOT_SUPPORTED:
                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                    errorCode = FOLIO_FORMAT_VERSION_NOT_SUPPORTED;
                    break;
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    errorCode = DETERMINIATE_ERROR_CACHE_EXHAUSTED;
                    break;
                case ENTITLEMENT_VERIFICATION_FAILED:
                    // keeps the default code
                    break;
                case DOWNLOAD_VERIFICATION_FAILED:
                    errorCode = DOWNLOAD_VERIFICATION_FAILED;
                    break;
                case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                case SD_FILESYSTEM_ERROR:
                case EXTERNAL_STORAGE_ERROR:
                    errorCode = DETERMINIATE_ERROR_CACHE_EXCEPTION;
                    break;
                default:
                    errorCode = DETERMINIATE_ERROR;
                    break;
            }
        } else if (exception instanceof EntitlementException) {
            switch (exception.getErrorCode()) {
                case INVALID_CREDENTIALS:
                    // keeps the default code
                    break;
                default:
                    errorCode = DETERMINIATE_ERROR;
                    break;
            }
        } else if (exception instanceof ManifestRetrievalFailedException) {
            errorCode = DETERMINIATE_ERROR_CACHE_BAD_RESPONSE;
        } else if (exception instanceof MetadataRetrievalFailedException) {
            errorCode = DETERMINIATE_ERROR_CACHE_BAD_RESPONSE;
        } else if (exception instanceof NetworkUnavailableException) {
            errorCode = DETERMINIATE_ERROR_CACHE_EXHAUSTED;
        } else if (exception instanceof OperationException) {
            errorCode = DETERMINIATE_ERROR;
        } else if (exception instanceof PurchasingException) {
            errorCode = PURCHASING_FAILED; 
        } else if (exception instanceof SectionDownloadException) {
            errorCode = DETERMINIATE_ERROR_CACHE_BAD_RESPONSE;
        } else if (exception instanceof PartDownloadException) {
            errorCode = DETERMINIATE_ERROR_CACHE_BAD_RESPONSE;
        } else {
            errorCode = DETERMINIATE_ERROR;
        }

        return errorCode;
    }
}
