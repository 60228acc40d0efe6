/*
 * Hosts the library screen. On creation it either finishes at once or places a single library
 * fragment under a fixed tag, using the HTML fragment when the asset utilities report the HTML
 * library available and the native one otherwise. It also shows one authentication dialog on
 * demand and routes sign-in to the library fragment when that fragment handles sign-in, else to
 * the library model. When neither starts a sign-in, it retries after the model's current
 * state-changing operation is removed.
 */
package pl.evdedex.kuchnia.google.play;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.auth.AuthProgressDialogFactory;
import pl.evdedex.kuchnia.google.play.auth.AuthenticationFragment;
import pl.evdedex.kuchnia.google.play.auth.AuthenticationHandlerFactory;
import pl.evdedex.kuchnia.google.play.auth.ISignInHandler;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.SignIn;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingActivity;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.AssetUtils;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

    @Inject DeviceUtils _deviceUtils;
    @Inject LibraryModel _libraryModel;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject SettingsService _settingsService;
    @Inject AssetUtils _assetUtils;
    
    public LibraryActivity() {
        super();
        
        // Members are injected in the constructor, before onCreate, so the @Inject fields are set
        // before any lifecycle method runs; the application graph must be built first.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Example: launched with FLAG_ACTIVITY_NEW_TASK into a task whose root is another
        // activity, the masked flags equal the flag and isTaskRoot() is false, so it finishes
        // without content. Without that flag it proceeds even when not the root.
        if(!isTaskRoot() && ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK)){
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
        }
        else{
            _deviceUtils.setOrientationFromManifestLock(this);

            super.setContentView(2130903043);
            
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            // attempt to re-find existing fragment
            Fragment libraryFragment = this.getFragmentManager().findFragmentByTag("libraryFragmentTag");
            // Reusing the fragment found by tag avoids a second library fragment after recreation;
            // a new one is built only when none exists.
            if(libraryFragment == null) {
            	// Check if Native or HTML Library is enabled
            	if (isHTMLLibraryEnabled()) {
            		libraryFragment = new HtmlLibraryFragment();					      
                }
                else {
                	// Create Library fragment
                    libraryFragment = new NativeLibraryFragment();
                }
            }
                
            // replace keeps one fragment in the container under the tag that signIn later looks
            // up.
            transaction.replace(2131099663, libraryFragment, "libraryFragmentTag");
            
            transaction.commit();
        }
    }
    
    public void showAuthentication(){
        
        // The tag check stops repeated calls from stacking dialogs, and executePendingTransactions
        // makes the new dialog findable by tag at once, so an immediate second call also sees it.
        Fragment fragment = getFragmentManager().findFragmentByTag("authDialog");
        if(fragment == null){
            AuthenticationFragment newFragment = new AuthenticationFragment();
            newFragment.show(getFragmentManager(), "authDialog");
            getFragmentManager().executePendingTransactions();
        }
        

    }
    
    /**
     * Uses the same check that picked the HTML fragment, so native alerts are disabled exactly
     * when the HTML library is available.
     */
    public boolean shouldDisableNativeAlert()
    {
    	return isHTMLLibraryEnabled();
    }
    
    
    private boolean isHTMLLibraryEnabled()
    {
    	return _assetUtils.isHtmlLibraryAvailable();
    }

    /**
     * Returns null when no sign-in could start. Then a one-time handler on the current operation's
     * removed signal calls signIn again with the same credentials, and that retry may register
     * another handler if it also gets null.
     */
    @Override
    public SignIn signIn(final String username, final String password) {
        Fragment fragment = this.getFragmentManager().findFragmentByTag("libraryFragmentTag");
        SignIn signIn = null;
        if (fragment instanceof ISignInHandler) {
            signIn = ((ISignInHandler)fragment).signIn(username, password);
        }
        else {
            signIn = _libraryModel.signIn(username, password);
        }
        if (signIn == null) {
            // retry once the current state-changing operation has been removed
            _libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
                @Override public void onDispatch(Object sender) {
                    LibraryActivity.this.signIn(username, password);
                }
            });
        }
        return signIn;
    }
}
