/*
 * Fragment that shows the library as a grid of covers and hosts the library menu actions: sign
 * in/out, subscribe, privacy policy, about and settings. The grid is fed by a CoverAdapter over
 * the view model's displayable folios, and a preview caching strategy is attached between onStart
 * and onStop. Library updates start on every resume, when the network connects while an update is
 * still pending, and after a sign-in or subscription completes; on an empty library over a metered
 * network the user is asked first. Signal handlers are added in onCreate and removed in onDestroy.
 * They show the progress bar while an update, sign-out or subscription runs and refresh the menu
 * and info header as the state changes, posting view work through runOnUiThread.
 */
package pl.evdedex.kuchnia.google.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.analytics.TrackerServiceUtils;
import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.auth.ISignInHandler;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.library.CoverAdapter;
import pl.evdedex.kuchnia.google.play.library.CoverGridView;
import pl.evdedex.kuchnia.google.play.library.LibraryInfoView;
import pl.evdedex.kuchnia.google.play.library.PreviewCachingStrategy;
import pl.evdedex.kuchnia.google.play.library.PreviewCachingStrategyFactory;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.model.LibraryViewModel;
import pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.OperationState;
import pl.evdedex.kuchnia.google.play.library.operation.SignIn;
import pl.evdedex.kuchnia.google.play.library.operation.SignOut;
import pl.evdedex.kuchnia.google.play.library.operation.Subscribe;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.DistributionException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.PurchasingException;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.library.settings.SettingsActivity;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.placeholder.SdcardBrowserActivity;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingService;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.AlertUtils;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.PdfUtils;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * Fragment used to display the library grid, and the actions available from it.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler {


	@Inject
	PreviewCachingStrategyFactory _cachingStrategyFactory;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	LibraryViewModel _libraryViewModel;

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;

	@Inject
	FolioPreviewProvider _previewProvider;

	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	BitmapFactory _bitmapFactory;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	PreferencesService _preferencesService;

	@Inject
	TrackerServiceUtils _trackerServiceUtils;

	@Inject
	AlertUtils _alertUtils;

	/**
	 * Set in onCreateView. onStart, onStop and the filter code dereference it, so they rely on the
	 * view having been created.
	 */
	private CoverGridView _gridView;

	/**
	 * Non-null only between onStart and onStop. It is rebuilt for the current grid on each start
	 * and serves as both the adapter's data-set observer and the grid's scroll listener.
	 */
	private PreviewCachingStrategy _cachingStrategy = null;

	/**
	 * Only inflated in Adobe Content Viewer mode. setupLibraryInfoView checks the same setting
	 * before touching it, so it stays null otherwise.
	 */
	private LibraryInfoView _libraryInfoView;

	private ProgressBar _progressBar;

	/**
	 * Set again on each onStart and cleared only when a LibraryUpdate completes. It decides
	 * whether a network reconnect should trigger another update.
	 */
	private boolean _libraryUpdateNeeded = true;

	/**
	 * workaroundMenuPrerendering skips invalidation until the menu has been built once.
	 */
	private boolean _optionsMenuCreated = false;

	/**
	 * The search item and view are assigned only when _folioFilterOn is true.
	 */
	private MenuItem _searchItem;
	private SearchView _searchView;
	
	/**
	 * Non-null while the metered-network prompt is showing, which stops repeated updateLibrary
	 * calls from stacking prompts. Each of its buttons sets it back to null.
	 */
	private AlertDialog _meteredAlertDialog = null;

	/**
	 * Reacts to a change of the model's current state-changing operation. The operation is read
	 * back from the model, not from the change entry.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for (PropertyChange<LibraryModel> change : changes) {
				if (change.getPropertyName().equals("currentStateChangingOperation")) {
					// This is null when the operation has ended. instanceof is then false, so
					// nothing is registered.
					Operation operation = _libraryModel.getCurrentStateChangingOperation();
					if (operation instanceof LibraryUpdate || operation instanceof SignOut || operation instanceof Subscribe) {
						// addOnce drops the handler after one dispatch, so each new operation gets
						// its own registration. SignIn is not in this list, so sign-in shows no
						// progress bar from here.
						operation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_progressBar.setVisibility(View.VISIBLE);
							}
						});
					}
					// A Subscribe gets both handlers on the same work-done signal: one hides the
					// progress bar and the other reports purchase errors.
					if (operation instanceof Subscribe) {
						((Subscribe)operation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
					}
				}
				if (change.getPropertyName().equals("isCurrentlySubscribed")) {
					workaroundMenuPrerendering();
				}
			}
		}
	};

	/**
	 * Only a PurchasingException produces an alert, and alert ignores a message id of 0.
	 */
	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> operation) {
			Throwable t = operation.getThrowable();
			if (t instanceof PurchasingException) {
				PurchasingException pe = (PurchasingException) t;
				alert(pe.getAlertMessageId());
			}
		}
	};

	/**
	 * Updates only if an update is still pending, the new network state is connected, and no other
	 * operation is running. For example, a reconnect while a LibraryUpdate is running, or after
	 * one has completed, does nothing.
	 */
	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo networkInfo) {
			if (_libraryUpdateNeeded && networkInfo != null && networkInfo.isConnected() && _libraryModel.getCurrentStateChangingOperation() == null) {
				updateLibrary();
			}
		}
	};

	/**
	 * A completed LibraryUpdate clears the pending flag. A failed one whose DistributionException
	 * carries INVALID_TICKET signs the user out.
	 */
	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> operation) {
			if (operation instanceof LibraryUpdate) {
				if (operation.getState() == OperationState.COMPLETED) {
					_libraryUpdateNeeded = false;
				} else {
					Throwable t = operation.getThrowable();
					if (t instanceof DistributionException) {
						DistributionException de = (DistributionException) t;
						if (de.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
							_libraryModel.signOut();
						}
					}
				}
			}
			// This runs for every operation type it was registered on, so the progress bar shown
			// at start is always hidden again.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_progressBar.setVisibility(View.INVISIBLE);
					setupLibraryInfoView();
				}
			});
		}
	};

	/**
	 * A login change can alter the sign-in menu title and whether the info header should show.
	 */
	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(Boolean isAuthenticated) {
			workaroundMenuPrerendering();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupLibraryInfoView();
				}
			});
		}
	};

	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for (PropertyChange<LibraryModel> change : changes) {
				if (change.getPropertyName().equals("isCurrentlySubscribed")) {
					workaroundMenuPrerendering();
				}
			}
		}
	};

	/**
	 * Registered on the SignIn's removed signal by signIn. The library is refreshed only when the
	 * sign-in completed.
	 */
	private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> operation) {
			if (OperationState.COMPLETED.equals(operation.getState())) {
				updateLibrary();
			}
		}
	};

	/**
	 * Registered on the Subscribe's removed signal by subscribe. The library is refreshed only
	 * after a successful subscription.
	 */
	private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> operation) {
			if (OperationState.COMPLETED.equals(operation.getState())) {
				updateLibrary();
			}
		}
	};

	/**
	 * The pseudo-URI "acv:signIn" opens the host's sign-in screen. Any other link is sent to the
	 * system as an ACTION_VIEW intent.
	 */
	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() {
		@Override
		public void onClick(String uri) {
			if (uri.equals("acv:signIn")) {
				showAuthentication();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(intent);
			}
		}
	};
	/**
	 * Fixed to false in the constructor, so onCreateOptionsMenu takes the branch that removes the
	 * search item.
	 */
	private final boolean _folioFilterOn;

	/**
	 * Injecting here makes the dependencies available before any lifecycle callback. Because the
	 * instance is retained, a configuration change does not repeat onCreate or onDestroy, so the
	 * signal handlers stay registered once.
	 */
	public NativeLibraryFragment() {
		super();

		MainApplication.getApplication().getApplicationGraph().inject(this);

		setRetainInstance(true);
		_folioFilterOn = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Two handlers listen on the same model change signal; both react to
		// isCurrentlySubscribed.
		_libraryModel.getChangedSignal().add(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes exactly the four handlers added in onCreate so the long-lived signals stop
		// holding this fragment.
		_libraryModel.getChangedSignal().remove(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
		_libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The info header is inflated into header_container only in Adobe Content Viewer mode, and
		// its visibility is set straight away.
		View view = inflater.inflate(R.layout.fragment_grid_library, container, false);


		_progressBar = (ProgressBar) view.findViewById(R.id.st_native_library_loading);
		_progressBar.setIndeterminate(true);
		_gridView = (CoverGridView) view.findViewById(R.id.cover_grid);

		if (_settingsService.isAdobeContentViewer()) {
			inflater.inflate(R.layout.header_library_info_view, (FrameLayout) view.findViewById(R.id.header_container));
			_libraryInfoView = (LibraryInfoView) view.findViewById(R.id.library_info);
			_libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
			setupLibraryInfoView();
		}

		// The adapter is built over the current displayable folio list before the async refresh is
		// requested, so it starts with whatever the view model already holds.
		CoverAdapter coverAdapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios());
		_libraryViewModel.updateDisplayableFoliosAsync();

		_gridView.setAdapter(coverAdapter);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start marks an update as pending again. The caching strategy is recreated here
		// because onStop discards it.
		_libraryUpdateNeeded = true;
		_cachingStrategy = _cachingStrategyFactory.create(_gridView);
		_gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(_cachingStrategy);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The settings value is a Boolean that may be null, so it is null-checked before unboxing.
		// The prompt appears only when that setting is true and the user has never stored an
		// opt-in choice, meaning the preference is null.
		Boolean hasAskedUserAboutUsageTrackingAlready = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		if (hasAskedUserAboutUsageTrackingAlready != null && hasAskedUserAboutUsageTrackingAlready && _preferencesService.getBoolean(R.string.pref_opt_in_enabled) == null) {
			_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
		}

		updateLibrary();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregisters the same strategy instance registered in onStart, then drops preview and
		// bitmap memory while the fragment is not visible.
		_gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(null);
		_cachingStrategy = null;
		_previewProvider.stopCachingAndClearMemoryCache();
		_bitmapFactory.releaseResources(false);
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.library, menu);

		// The sign-in item is removed when no IntegratorId is set but an AccountId is.
		if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId")) && !Strings.isNullOrEmpty(_settingsService.getString("AccountId"))) {
			menu.removeItem(R.id.menu_item_signIn);
		}

		if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription"))) {
			menu.removeItem(R.id.menu_item_subscribe);
		}

		String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
		// The privacy item stays only for a valid URI that is not a file URI.
		if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl)) {
			menu.removeItem(R.id.menu_item_privacy);
		}

		// These four items are removed unconditionally, so their branches in onOptionsItemSelected
		// cannot be reached from this menu.
		menu.removeItem(R.id.menu_item_browseSdcard);
		menu.removeItem(R.id.menu_item_refreshLibrary);
		menu.removeItem(R.id.menu_item_toggleEngravingRenderedTime);
		menu.removeItem(R.id.menu_item_toggleMuPDF);

		if (_folioFilterOn) {
			_searchItem = menu.findItem(R.id.menu_item_search);
			setupSearchView();
		} else {
			menu.removeItem(R.id.menu_item_search);
		}

		_optionsMenuCreated = true;
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// findItem can return null here because onCreateOptionsMenu may have removed the item.
		MenuItem signItem = menu.findItem(R.id.menu_item_signIn);
		if (signItem != null) {
			if (_libraryModel.isSignedIn()) {
				   signItem.setTitle(this.getResources().getString(R.string.sign_out));
			} else {
				signItem.setTitle(this.getResources().getString(R.string.sign_in));
			}
		}

		MenuItem subscribeItem = menu.findItem(R.id.menu_item_subscribe);
		if (subscribeItem != null) {
			// The subscribe item is hidden while a subscription is active.
			// workaroundMenuPrerendering re-runs this method when that state changes.
			if (_libraryModel.isCurrentlySubscribed()) {
				subscribeItem.setVisible(false);
			} else {
				subscribeItem.setVisible(true);
			}
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// No branch returns true; every selection falls through to the super call's result.
		if (item.getItemId() == R.id.menu_item_signIn) {
			if (_libraryModel.isSignedIn()) {
				_libraryModel.signOut();
			} else {
				showAuthentication();
			}
		} else if (item.getItemId() == R.id.menu_item_subscribe) {
			showSubscription();
		} else if (item.getItemId() == R.id.menu_item_privacy) {
			Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		} else if (item.getItemId() == R.id.menu_item_about) {
			showAboutDialog();
		}
		else if (item.getItemId() == R.id.menu_item_browseSdcard) {
			startActivityForResult(new Intent(getActivity(), SdcardBrowserActivity.class), 0);
		} else if (item.getItemId() == R.id.menu_item_refreshLibrary) {
			updateLibrary();
		} else if (item.getItemId() == R.id.menu_item_toggleEngravingRenderedTime) {
			// Both toggles flip static flags in PdfUtils, so they affect every PDF rendering path
			// in the process.
			PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
		} else if (item.getItemId() == R.id.menu_item_toggleMuPDF) {
			PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
		} else if (item.getItemId() == R.id.menu_item_settingsView) {
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
		}

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Does nothing unless the host activity is a LibraryActivity.
	 */
	public void showAuthentication() {
		if (getActivity() instanceof LibraryActivity) {
			((LibraryActivity) getActivity()).showAuthentication();
		}
	}

	/**
	 * The host is cast without a check, so it must be a LibraryActivity. The purchase runs on the
	 * background executor, and an ERROR response returns without subscribing.
	 */
	public void showSubscription() {
		final LibraryActivity activity = (LibraryActivity) getActivity();
		_executor.execute(new Runnable() {
			public void run() {
				try {
					String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
					PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(activity, productId, "");
					if (purchaseResponse.response == PurchasingService.Response.ERROR) {
						DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
						return;
					}
					subscribe(productId, purchaseResponse);
				} catch (Exception e) {
					Throwable t = e;
					DpsLog.i(DpsLogCategory.PURCHASING, t, "[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
				}
			}
		});
	}

	/**
	 * Worked example: name N, marketing version M, client version C gives "N\n\nM\n(C)". If C is
	 * empty, the compact viewer version is used in its place, prefixed with "v".
	 */
	private void showAboutDialog() {
		String message = getResources().getString(R.string.application_name) + "\n\n";

		String marketingVersion = _deviceUtils.getMarketingVersion();
		if (!Strings.isNullOrEmpty(marketingVersion)) {
			message += marketingVersion;
		}

		String clientVersion = _deviceUtils.getClientVersion();
		// clientVersion is dereferenced without a null check, unlike marketingVersion.
		if (!clientVersion.isEmpty()) {
			message += "\n(" + clientVersion + ")";
		} else {
			message += "\n(v" + MainApplication.VIEWER_VERSION.toCompactString() + ")";
		}
		if (_settingsService.isAdobeContentViewer()) {
			message += "\n\n";
			message += getResources().getString(R.string.adobe_content_viewer);
		}
		// The dialog uses the application's current activity, not this fragment's, and only logs
		// an error when there is none.
		Activity activity = MainApplication.getCurrentActivity();
		if (activity != null) {
			new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton(R.string.ok, null)
					.show();
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
		}
	}

	/**
	 * The activity is captured on the calling thread before posting. A messageId of 0 means there
	 * is nothing to show.
	 */
	private void alert(final int messageId) {
		final Activity activity = getActivity();
		runOnUiThread(new Runnable() {
			public void run() {
				if (messageId != 0) {
					new AlertDialog.Builder(activity)
							.setMessage(messageId)
							.setPositiveButton(R.string.ok, null)
							.show();
				}
			}
		});
	}

	/**
	 * invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, so titles and
	 * visibility match the new state. The activity is checked inside the posted runnable because
	 * the fragment may be detached by the time it runs.
	 */
	private void workaroundMenuPrerendering() {
		if (_optionsMenuCreated) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						getActivity().invalidateOptionsMenu();
					}
				}
			});
		}
	}

	/**
	 * The header is visible only to a signed-out user with an empty library. INVISIBLE keeps its
	 * layout space.
	 */
	private void setupLibraryInfoView() {
		if (_settingsService.isAdobeContentViewer()) {
			if (!_authenticationProvider.isAuthenticated() && _libraryModel.getFolios().isEmpty()) {
				_libraryInfoView.setVisibility(View.VISIBLE);
			} else {
				_libraryInfoView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void runOnUiThread(Runnable runnable) {
		_threadUtils.runOnUiThread(runnable);
	}

	/**
	 * A missing preference counts as not allowed. Example: 0 folios, a metered network and an
	 * unset preference show the prompt; 3 folios on the same network update at once.
	 */
	private void updateLibrary() {
		boolean allowMetered = false;
		Boolean preferenceValue = _preferencesService.getBoolean(R.string.pref_allow_metered_library_update);
		if (null != preferenceValue) {
			allowMetered = preferenceValue;
		}

		if (_libraryModel.getFolios().size() == 0 && _networkUtils.isNetworkMetered() && !allowMetered) {
			// The dialog cannot be cancelled, so each choice resets _meteredAlertDialog. "Now"
			// updates once, the neutral button stores the allow preference and then updates, and
			// "Later" only closes the dialog.
			if (null == _meteredAlertDialog) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.alert_metered_title);
						builder.setMessage(R.string.alert_metered_message);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.alert_button_now, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});
						builder.setNeutralButton(R.string.alert_metered_button_allways, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_preferencesService.setBoolean(R.string.pref_allow_metered_library_update, true);
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.alert_button_later, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});

						_meteredAlertDialog = builder.show();
					}
				});
			}
		}
		else {
			_libraryModel.update();
		}
	}

	/**
	 * getActionView can return null, in which case no listeners are attached.
	 */
	private void setupSearchView() {
		_searchView = (SearchView) _searchItem.getActionView();
		if (_searchView != null) {
			_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// When focus leaves an empty query, the search action collapses and the query
					// is reset without submitting.
					if (!hasFocus) {
						if ((_searchView.getQuery() == null) || (_searchView.getQuery().length() == 0)) {
							_searchItem.collapseActionView();
							_searchView.setQuery("", false);
						}
					}
				}
			});

			_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					informAdapterToProcessFilter(query);
					InputMethodManager imm = (InputMethodManager) MainApplication.getAppContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					informAdapterToProcessFilter(newText);
					return true;
				}
			});
		}
	}

	/**
	 * Sets the constraint on the view model, then filters the adapter directly. A grid with
	 * headers wraps its adapter in a HeaderViewListAdapter, so that wrapper is removed first.
	 */
	private void informAdapterToProcessFilter( String query ) {
		_libraryViewModel.setFilterConstraint(query);
		ListAdapter listAdapter = _gridView.getAdapter();
		if (listAdapter instanceof HeaderViewListAdapter)     {
			listAdapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
		}
		if (listAdapter instanceof CoverAdapter) {
			((CoverAdapter) listAdapter).getFilter().filter(query);
		}
	}

	/**
	 * Returns null when the model does not start a sign-in. Otherwise _signInFinishedHandler is
	 * attached to the operation's removed signal so the library refreshes once it completes.
	 */
	@Override
	public SignIn signIn(String email, String password) {
		SignIn signIn = _libraryModel.signIn(email, password);
		if (signIn != null) {
			signIn.getRemovedSignal().addOnce(_signInFinishedHandler);
		} else {
			signIn = null;
		}
		return signIn;
	}

	/**
	 * On success, the library refreshes when the subscription is removed. On null, the method
	 * calls itself again once the running operation is removed, which relies on
	 * getCurrentStateChangingOperation being non-null whenever the model refuses.
	 */
	private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse response) {
		Subscribe subscription = _libraryModel.subscribe(productId, response);
		if (subscription != null) {
			subscription.getRemovedSignal().addOnce(_subscribeFinishedHandler);
		} else {
			// Another operation is running; retry once it has been removed.
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
				@Override
				public void onDispatch(Object o) {
					subscribe(productId, response);
				}
			});
			subscription = null;
		}
		return subscription;
	}
}
