/*
 * Holds the library's in-memory state: folios keyed by id and subscriptions keyed by hash key, in
 * signaling maps that load lazily from their DAOs on first access and are written back by persist.
 * Methods that change this state demand the current ModificationKey. registerOperation hands that
 * key to the one state-changing Operation registered with it, and operationComplete replaces the
 * key once that operation ends. update, signIn, signOut and subscribe start operations from
 * OperationFactory on the BackgroundExecutor, but only when no state-changing operation is
 * running. Changes to isSignedIn, isCurrentlySubscribed and currentStateChangingOperation are
 * announced on _changedSignal, and locks are taken on a load flag first and on this second.
 */
package pl.evdedex.kuchnia.google.play.library.model;

import static pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory.DATABASE;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.operation.LibraryUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.Operation.DoubleStartException;
import pl.evdedex.kuchnia.google.play.library.operation.OperationFactory;
import pl.evdedex.kuchnia.google.play.library.operation.OperationOwner;
import pl.evdedex.kuchnia.google.play.library.operation.SignIn;
import pl.evdedex.kuchnia.google.play.library.operation.SignOut;
import pl.evdedex.kuchnia.google.play.library.operation.Subscribe;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.FolioFactory;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.model.Subscription;
import pl.evdedex.kuchnia.google.play.model.Subscription.SubscriptionHashKey;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingService.PurchaseResponse;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.Signal.Handler;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory.SignalImpl;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingHashMap;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;
import pl.evdedex.kuchnia.google.play.utils.AssetUtils;
import pl.evdedex.kuchnia.google.play.utils.ModificationKey;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

@Singleton
public class LibraryModel implements OperationOwner
{
    // ********************************************************************************************
    // Private Members
    // ********************************************************************************************
    protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * Every registered operation by its id, state-changing or not; entries leave in
     * operationComplete.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * At most one at a time; while it is non-null, update, signIn and subscribe start nothing.
     */
    protected Operation<?> _currentStateChangingOperation = null;
    /**
     * Set to true before loading starts, so a load is attempted only once; if it fails, the flag
     * stays true and the map keeps whatever was read.
     */
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

    /**
     * The same instance is returned by getFolios, so callers hold a live view of later changes
     * rather than a copy.
     */
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    private final SignalingHashMap<SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<SubscriptionHashKey, Subscription>();

    private String _serverLastModifiedDate = null;

    /**
     * The first subscription found with a null end date; while it holds this role, its changed
     * signal carries _subscriptionChangedHandler.
     */
    private Subscription _activeSubscription = null;

    // ********************************************************************************************
    // Signals
    // ********************************************************************************************
    private final Handler<Operation<Void>> _chainedSignOutHandler = new Handler<Operation<Void>>()
    {
        // Runs once, when a cancelled LibraryUpdate is removed, and starts the sign-out that
        // signOut deferred.
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            _signOut();
        }
    };

    private final Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Handler<List<PropertyChange<Subscription>>>()
    {

        @Override
        public void onDispatch(List<PropertyChange<Subscription>> events)
        {
            for (PropertyChange<Subscription> event : events)
            {
                // Only endDate changes can alter whether a subscription counts as active, so other
                // properties are ignored; several endDate events in one list trigger one refresh
                // each.
                if (event.getPropertyName().equals("endDate"))
                {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
    };

    private final Handler<Boolean> _authenticationChangedHandler = new Handler<Boolean>()
    {
        @Override
        public void onDispatch(Boolean newIsAuthenticated)
        {
            // The old value is taken to be the opposite of the new one, so a dispatch of true is
            // reported as isSignedIn changing from false to true.
            boolean newValue = newIsAuthenticated;
            boolean oldValue = !newValue;
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", oldValue, newValue));
        }
    };

    /**
     * Carries every property change of this model as a list of PropertyChange entries; it is
     * created in the constructor so the authentication handler can dispatch on it from the start.
     */
    private final SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

    // ********************************************************************************************
    // Injected Members
    // ********************************************************************************************
    @Inject SignalFactory _signalFactory;
    
    /**
     * Supplied through the constructor rather than injected into the field, because the
     * constructor registers on this provider's signal.
     */
    final AuthenticationProvider _authenticationProvider;

    @Inject PersistenceManager _persistenceManager;
    
    @Inject OperationFactory _operationFactory;
    
    @Inject BackgroundExecutor _executor;
    
    @Inject FolioFactory _folioFactory;
    
    @Inject AssetUtils _assetUtils;
    
    @Inject SettingsService _settingsService;

    // ********************************************************************************************
    // Constructor
    // ********************************************************************************************
    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider)
    {
        // Built from the constructor argument because injected fields such as _signalFactory are
        // not yet set while the constructor runs.
        _changedSignal = signalFactory.createSignal();

        _authenticationProvider = authenticationProvider;
        // From here on, every authentication change is re-dispatched on _changedSignal as an
        // isSignedIn change.
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    // ********************************************************************************************
    // Screen Models
    // ********************************************************************************************
    public SignalingMap<String, Folio> getFolios()
    {
        SignalingHashMap<String, Folio> folios;
        try
        {
            // If an SQLException escapes the load, the possibly empty or partly filled map is
            // still returned, so callers never get null.
            folios = _getFolios();
        }
        catch (SQLException sqle)
        {
            DpsLog.e(DATABASE, sqle, "There was a problem accessing the Database");
            folios = _folios;
        }
        return folios;
    }

    private SignalingHashMap<String, Folio> _getFolios() throws SQLException
    {

        synchronized (_haveLoadedFolios)
        {
            // getAndSet flips the flag and reads its old value in one step; holding the flag's
            // monitor as well makes a second caller wait until the first load finishes instead of
            // seeing a half-filled map.
            if (!_haveLoadedFolios.getAndSet(true))
            {
                synchronized (this)
                {
                    try
                    {
                        Iterator<Folio> itr = Folio.getDao().iterator();

                        while (itr.hasNext())
                        {
                            Folio folio = itr.next();
                            // only put the folio into the libraryModel if is
                            // persistable, or has an installedVersion
                            if (folio.shouldPersist() || folio.getInstalledVersion() > -1)
                            {
                                _folios.put(folio.getId(), folio);
                            }
                            else
                            {
                                // remove this folio from the database
                                folio.unpersist();
                            }
                        }
                    }
                    catch (SQLException sqle)
                    {
                        DpsLog.e(DATABASE, sqle, "There was a problem accessing the Database");
                    }
                }
            }
        }

        return _folios;
    }

    public SignalingMap<SubscriptionHashKey, Subscription> getSubscriptions()
    {
        return _getSubscriptions();
    }

    private SignalingHashMap<SubscriptionHashKey, Subscription> _getSubscriptions()
    {
        // Implicit Synchronization pattern, as follows:
        //   1. Always synchronize on _haveLoadedSubscriptions when checking/setting _haveLodedSubscriptions
        //   2. On the same synchronization block, set _haveLoadedSubscriptions to true if it is false
        //   3. If _haveLodedSubscriptions was false and was updated to true, then synchronize on
        //      this and begin populating the map, and check subscription status.
        synchronized (_haveLoadedSubscriptions)  // Synchronization on field _haveLoadedSubscriptions
        {
            if (!_haveLoadedSubscriptions.getAndSet(true)) // Synchronization over this block
            {
                try
                {
                    synchronized (this)
                    {
                        Iterator<Subscription> itr = Subscription.getDao().iterator();

                        while (itr.hasNext())
                        {
                            Subscription sub = itr.next();
                            _subscriptions.put(sub.getHashKey(), sub);
                        }
                        // This runs while both locks are held; its own call to _getSubscriptions
                        // returns at once because the flag is already true and the monitors are
                        // reentrant.
                        refreshIsCurrentlySubscribed();
                    }
                }
                catch (SQLException sqle)
                {
                    DpsLog.e(DATABASE, sqle, "There was a problem accessing the Database");
                }
            }
        }

        // After a database error the map is returned as loaded so far, and because the flag stays
        // true, the load is not retried.
        return _subscriptions;
    }

    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal()
    {
        return _changedSignal;
    }

    // ********************************************************************************************
    // Screen Model Manipulation -- operations should call these functions
    // **NOTE** You must validate the modification key before doing these operations
    // ********************************************************************************************
    public void addFolios(ModificationKey key, List<Folio> folios)
    {

        // The key must be the exact instance currently held; an operation's key stops working as
        // soon as operationComplete replaces it.
        if (validateKey(key))
        {
            try
            {
                // Collecting into a plain map first means a later folio with the same id replaces
                // an earlier one, and the shared map is touched in a single putAll under the lock.
                Map<String, Folio> localFolios = new HashMap<String, Folio>();
                for (Folio localFolio : folios)
                {
                    localFolios.put(localFolio.getId(), localFolio);
                }

                SignalingHashMap<String, Folio> signalingFolios = _getFolios();
                synchronized (this)
                {
                    signalingFolios.putAll(localFolios);
                }
            }
            catch (SQLException sqle)
            {
                DpsLog.e(DATABASE, sqle, "There was a problem accessing the Database");
            }
        }
        else
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        
    }

    public void removeFolios(ModificationKey key, List<Folio> folios)
    {
        boolean isValidModificationKey = validateKey(key);
        // Without the library key, the call is still allowed if every folio in the list accepts
        // the key; with an empty list the flag stays false and the method throws.
        if (!isValidModificationKey)
        {
            // every folio has to accept the key
            Iterator<Folio> iterator = folios.iterator();
            while (iterator.hasNext())
            {
                // The loop stops at the first folio that rejects the key, leaving the flag false.
                isValidModificationKey = iterator.next().validateKey(key);
                if (!isValidModificationKey)
                {
                    break;
                }
            }
        }
        if (isValidModificationKey)
        {
            try
            {
                // Only ids are collected, so removal matches library entries by id rather than by
                // the folio instances passed in.
                List<String> folioIds = new ArrayList<String>();
                Iterator<Folio> itr = folios.iterator();
                while (itr.hasNext())
                {
                    folioIds.add(itr.next().getId());
                }
                SignalingHashMap<String, Folio> libFolios = _getFolios();
                synchronized (this)
                {
                    libFolios.removeAll(folioIds);
                }
            }
            catch (SQLException sqle)
            {
                DpsLog.e(DATABASE, sqle, "There was a problem accessing the Database");
            }
        }
        else
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }

    public void addSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions)
    {
        if (validateKey(modificationKey))
        {
            Map<SubscriptionHashKey, Subscription> localSubscriptions = new HashMap<SubscriptionHashKey, Subscription>();

            for (Subscription localSubscription : subscriptions)
            {
                localSubscriptions.put(localSubscription.getHashKey(), localSubscription);
            }

            SignalingHashMap<SubscriptionHashKey, Subscription> signalingSubscriptions = _getSubscriptions();
            synchronized (this)
            {
                signalingSubscriptions.putAll(localSubscriptions);
                // Recomputed after the change because an added subscription with no end date may
                // become the active one.
                refreshIsCurrentlySubscribed();
            }
        }
        else
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }

    public void removeSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions)
    {
        if (validateKey(modificationKey))
        {
            List<SubscriptionHashKey> localSubscriptions = new ArrayList<SubscriptionHashKey>();

            for (Subscription localSubscription : subscriptions)
            {
                localSubscriptions.add(localSubscription.getHashKey());
            }

            SignalingHashMap<SubscriptionHashKey, Subscription> signalingSubscriptions = _getSubscriptions();
            synchronized (this)
            {
                signalingSubscriptions.removeAll(localSubscriptions);
                // A removed subscription may have been the active one, so the active choice is
                // recomputed.
                refreshIsCurrentlySubscribed();
            }
        }
        else
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }

    // ********************************************************************************************
    // OperationOwner Implementation
    // ********************************************************************************************
    @Override
    public synchronized void registerOperation(Operation<?> op)
    {
        List<PropertyChange<LibraryModel>> eventList = null;
        // Only a state-changing operation receives the modification key, and only one may hold it
        // at a time.
        if (op.isStateChanging())
        {
            if (_currentStateChangingOperation != null)
            {
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }
            else
            {
                _currentStateChangingOperation = op;
                op.provideKey(_modificationKey);
                eventList = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
            }
        }

        // Every operation is tracked by id; a second operation with the same id replaces the first
        // entry.
        _currentOperations.put(op.getId(), op);

        if (eventList != null)
        {
            // Dispatched after the map update while this object's monitor is still held, so
            // handlers already see the new operation registered.
            _changedSignal.dispatch(eventList);
        }
    }

    @Override
    public synchronized void operationComplete(Operation<?> model)
    {
        // Removal happens for every operation; the rest applies only to the state-changing one,
        // compared by identity.
        _currentOperations.remove(model.getId());

        if (_currentStateChangingOperation == model)
        {
            _currentStateChangingOperation = null;
            // A fresh key makes the finished operation's key useless, so that operation can no
            // longer modify the library.
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> eventList = PropertyChange.createList(this, "currentStateChangingOperation", model, null);
            _changedSignal.dispatch(eventList);
        }
    }

    // ********************************************************************************************
    // Public API
    // ********************************************************************************************
    public LibraryUpdate update()
    {
        // Returns null when a state-changing operation is already running or when start reports a
        // double start.
        if (this.getCurrentStateChangingOperation() == null)
        {
            LibraryUpdate update = _operationFactory.createUpdate(this);

            try
            {
                update.start(_executor);
                return update;
            }
            catch (DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    public SignIn signIn(String username, String authenticationTokenIn)
    {
        if (this.getCurrentStateChangingOperation() == null)
        {
            SignIn signIn = _operationFactory.createSignIn(username, authenticationTokenIn, null);

            try
            {
                signIn.start(_executor);
                return signIn;
            }
            catch (DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    public SignOut signOut()
    {
        SignOut signOut = null;

        Operation<?> currentStateChangingOperation = this.getCurrentStateChangingOperation();
        // With no operation running, the sign-out starts now and is returned; otherwise null is
        // returned.
        if (currentStateChangingOperation == null)
        {
            signOut = _signOut();
        }
        else
        {
            // A running LibraryUpdate is cancelled and the sign-out is chained to its removal;
            // while any other state-changing operation runs, such as a sign-in, the request is
            // ignored.
            if (currentStateChangingOperation instanceof LibraryUpdate)
            {
                ((LibraryUpdate) currentStateChangingOperation).getRemovedSignal().addOnce(_chainedSignOutHandler);
                currentStateChangingOperation.cancel();
            }
        }

        return signOut;
    }

    private SignOut _signOut()
    {
        // Rechecked because the chained path runs later, when another state-changing operation may
        // already be registered; in that case nothing starts and null is returned.
        if (this.getCurrentStateChangingOperation() == null)
        {
            SignOut signOut = _operationFactory.createSignOut();
            try
            {
                signOut.start(_executor);
                return signOut;
            }
            catch (DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }

        return null;
    }

    public Subscribe subscribe(String itemId, PurchaseResponse purchaseResponse)
    {
        Subscribe subscribe = null;

        // Unlike update and signIn, this returns the created Subscribe even when start reports a
        // double start; a null result means an operation was already running.
        if (this.getCurrentStateChangingOperation() == null)
        {
            subscribe = _operationFactory.createSubscribe(this, itemId, purchaseResponse);

            try
            {
                subscribe.start(_executor);
            }
            catch (DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        // don't start, modification already in progress
        return subscribe;
    }

    // ********************************************************************************************
    // Properties
    // ********************************************************************************************
    public synchronized boolean validateKey(ModificationKey authKey)
    {
        // Compares identity, not equals, so only the instance currently held passes; a null key
        // never does, since the field is never null.
        return authKey == _modificationKey;
    }

    public synchronized Operation<?> getCurrentStateChangingOperation()
    {
        return _currentStateChangingOperation;
    }

    public synchronized String getServerLastModifiedDate()
    {
        return _serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(ModificationKey authKey, String newServerLastModifiedDate)
    {
        // The key is checked under the monitor, and the field is written in a separate locked
        // block.
        if (validateKey(authKey))
        {
            synchronized (this)
            {
                _serverLastModifiedDate = newServerLastModifiedDate;
            }
        }
        else
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public boolean isSignedIn()
    {
        return _authenticationProvider.isAuthenticated();
    }

    public boolean isCurrentlySubscribed()
    {
        // Triggers the lazy load first, and that load also computes _activeSubscription.
        if (!_haveLoadedSubscriptions.get())
        {
            _getSubscriptions();
        }
        return (_activeSubscription != null);
    }

    private void refreshIsCurrentlySubscribed()
    {
        boolean changed = false;
        boolean newIsCurrentlySubscribed = false;

        SignalingHashMap<SubscriptionHashKey, Subscription> signalingSubscriptions = _getSubscriptions();
        // Synchronized block must be after call to get signaling subscriptions
        // so that synchronization lock is not in inconsistent order.
        synchronized (this)
        {
            // The loop stops at the first subscription with a null end date, so when several are
            // open-ended, the choice depends on the map's iteration order.
            for (Subscription sub : signalingSubscriptions.values())
            {
                if (sub.getEndDate() == null)
                {
                    newIsCurrentlySubscribed = true;
                    changed = true;

                    // When the same subscription is found again, changed is reset and nothing is
                    // dispatched; when a different one is found, the handler moves from the old
                    // active subscription to the new one.
                    if (_activeSubscription != sub)
                    {
                        if (_activeSubscription != null)
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);

                        _activeSubscription = sub;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    else
                        changed = false;

                    break;
                }
            }

            // With no open-ended subscription left, the active one is cleared and a change from
            // true to false is reported.
            if (!newIsCurrentlySubscribed && _activeSubscription != null)
            {
                changed = true;
                _activeSubscription = null;
            }
        }

        if (changed)
        {
            // Worked cases: a first load that finds an open subscription sends false to true,
            // finding the same one again sends nothing, and losing it sends true to false.
            _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !newIsCurrentlySubscribed, newIsCurrentlySubscribed));
        }
    }

    // ********************************************************************************************
    // Persistence
    // ********************************************************************************************
    public void persist()
    {
        try
        {
            // Subscriptions are written before folios; an SQLException reaching the catch skips
            // the remaining writes and is logged.
            Collection<Subscription> localSubscriptions = _getSubscriptions().values();

            for (Subscription subscription : localSubscriptions)
            {
                subscription.persist();
            }
            Collection<Folio> folios = _getFolios().values();

            for (Folio folio : folios)
            {
                folio.persist();
            }

        }
        catch (SQLException sqle)
        {
            DpsLog.e(DATABASE, sqle, "Error when trying to persist LibraryModel state to database");
        }
    }
}
