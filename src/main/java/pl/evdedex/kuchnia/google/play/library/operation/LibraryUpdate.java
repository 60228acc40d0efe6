package pl.evdedex.kuchnia.google.play.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.LibraryActivity;
import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.entitlement.Entitlement;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.entitlement.exceptions.EntitlementException;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.DistributionException;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.FolioFactory;
import pl.evdedex.kuchnia.google.play.model.Subscription;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.purchasing.Product;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory;
import pl.evdedex.kuchnia.google.play.purchasing.Receipt;
import pl.evdedex.kuchnia.google.play.utils.HttpUtils;
import pl.evdedex.kuchnia.google.play.utils.RenditionUtils;

/**
 * Library refresh that reconciles cached folios with the distribution server, the purchasing store
 * and the entitlement service, then persists the model only if something changed. A distribution
 * error is rethrown only after the local work has finished.
 */
public class LibraryUpdate extends Operation<Void> {
    Map<String, Folio> _pendingRemovals = null;
    
    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;
    
    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    RenditionUtils _renditionUtils;

    @Inject
    DistributionService _distributionService;

    @Inject
    FolioFactory _folioFactory;

    @Inject
    SettingsService _settingsService;

    private LibraryModel _libraryModel;

    public LibraryUpdate(LibraryModel libraryModel) {
        super(true);
        this._libraryModel = libraryModel;
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    @Override
    public void doWork() throws Throwable {
        
        // Working copy of the cached folios. Every folio the server still lists is taken out of
        // it, so whatever is left afterwards is no longer on the server.
        _pendingRemovals = _libraryModel.getFolios().clone();
        // Keyed by product ID, because several folios or subscriptions can share one product ID
        // and all of them get the same store data.
        _pendingFolioUpdates = HashMultimap.create();
        
        DistributionService.GetFoliosResponse response = null;
        DistributionException responseException = null;
        
        if (_settingsService.isAdobeContentViewer() && !_distributionService.isAuthenticated()) {
            // Without authentication the Adobe Content Viewer does not query the distribution service.
        } else {        
            // Get the list of folios from the distribution server.
            response = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString());
            
            try {
                // A failed check does not stop the update. The exception is kept and rethrown at
                // the end, after the cached folios have had their pricing refreshed.
                checkResponse(response);
            } catch (DistributionException ex) {
                responseException = ex;
                handleException(responseException, response);
            }
        }
        
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();
        
        // If we have a folio list of any kind.
        boolean shouldPersist = false;
        // Only a successful response with descriptors is diffed. A 304 or a failure leaves the
        // cached list as it is.
        if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
            shouldPersist = processLatestFolioList(response);
        } 
        else {
            // If server says "304 Not Modified".
            if (response != null && response.responseCode == 304) {
                // On 304 there is no new list, so only non-viewable folios with no server version
                // (-1) are dropped.
                shouldPersist = removeUnavailableFolios();
            }
            
            // Add all folios to the list of pending pricing updates.
            for (Folio folio : _libraryModel.getFolios().values()) {
                // Free folios have no product ID and so get no pricing lookup.
                if (!Strings.isNullOrEmpty(folio.getProductId())) {
                    // A bare descriptor that carries only the ID. Later steps fill in entitlement
                    // and price before it is applied to the folio.
                    FolioDescriptor descriptor = new FolioDescriptor();
                    descriptor.id = folio.getId();
                    _pendingFolioUpdates.put(folio.getProductId(), descriptor);
                }
                checkForInterruption();
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        if (!_settingsService.isAdobeContentViewer()) {
        
            // Update subscriptions & pending single receipts.
            shouldPersist |= updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();
            
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();
            
            // Skipped when nothing is priced, so the store and entitlement service are not queried
            // for an empty product list.
            if (_pendingFolioUpdates.size() > 0) {
                // Update folio entitlement_type with currently active entitlements from entitlement service.
                updatePendingFolioDescriptorsWithEntitlements();
                
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();
                
                // Get purchasing details from the store.
                List<Product> products = getProducts();
                
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();
                
                // Update pending folio descriptors based on product data.
                if (products != null) {
                    for (Product product : products) {
                        String productID = product.id;
                        Collection<FolioDescriptor> descriptorsWithMatchingProductID = _pendingFolioUpdates.get(productID);
                        // The multimap returns an empty collection for an unknown product ID, so
                        // this loop simply runs zero times.
                        for (FolioDescriptor descriptor : descriptorsWithMatchingProductID) {
                            // Apply the data to the pending update.
                            updatePrice(descriptor, product.price, product.priceAmountMicros, product.priceCurrencyCode);
                            updateStoreDescription(descriptor, product.description);
                            
                            // Apply the data to the actual folio.
                            applyDescriptorForFolio(descriptor);
                        }
                        // Remove the processed descriptors.
                        _pendingFolioUpdates.removeAll(productID);
                    }
                    
                    // Descriptors left over were not returned by the store.
                    // We have to update them here (with nulls).
                    Iterator<FolioDescriptor> itr = _pendingFolioUpdates.values().iterator();
                    // Reached only when the store answered. If products is null, the descriptors
                    // stay pending and the final pass below applies them without clearing their
                    // prices.
                    while (itr.hasNext()) {
                        FolioDescriptor descriptor = itr.next();
                        
                        // Set pricing-related values to null.
                        updatePrice(descriptor, null, null, null);

                        // Apply the data to the actual folio.
                        applyDescriptorForFolio(descriptor);
                        itr.remove();
                    }
                }
                
                // Set even if the store returned nothing, because the entitlement fields may have
                // changed.
                shouldPersist = true;
            }
        }
        
        // If we still have to process some descriptors that we could not apply before.
        if (_pendingFolioUpdates.size() > 0) {
            // Descriptors whose folio cannot be found stay in the map. They are dropped when the
            // fields are nulled below.
            shouldPersist = true;
            Iterator<FolioDescriptor> itr = _pendingFolioUpdates.values().iterator();
            while (itr.hasNext()) {
                FolioDescriptor descriptor = itr.next();
                if (applyDescriptorForFolio(descriptor)) {
                    itr.remove();
                }
            }
        }
        
        // If we made changes in the dataset.
        if (shouldPersist) {
            _libraryModel.persist();
        }
        
        // Released so that a second run starts from fresh snapshots, not leftovers.
        _pendingRemovals = null;
        _pendingFolioUpdates = null;
        
        if (responseException != null) {
            // Thrown only after persisting, so the caller still sees the distribution failure even
            // though the local changes were saved.
            throw responseException;
        }
    }
    
    /**
     * Iterates the non-viewable folios without a server version from the remaining pending remove list & cleans them up.
     * @return true if changes were made.
     * @throws SQLException 
     */
    private boolean removeUnavailableFolios() throws java.sql.SQLException {
        boolean hasChangedLibrary = false;
        List<Folio> obsoleteFolios = new ArrayList<Folio>();
        for (Folio folio : _pendingRemovals.values()) {
            // A folio that is viewable stays even when it is obsolete, because it has local
            // content the user can still open.
            if (folio.isViewable() == false && folio.getCurrentServerVersion() == -1) {
                obsoleteFolios.add(folio);
            }
        }
        if (obsoleteFolios.size() > 0) {
            // _key is the operation's key and is passed on every model mutation.
            _libraryModel.removeFolios(_key, obsoleteFolios);
            // Remove any on-disk (cache) data associated with the folios.
            for (Folio folio : obsoleteFolios) {
                folio.unpersist();
            }
            hasChangedLibrary = true;
        }
        
        return hasChangedLibrary;
    }
    
    /**
     * Diffs the latest list of folios against the current cached list
     * and updates folio properties or create/destroys folios as needed
     * @return true if any changes were made.
     */
    protected boolean processLatestFolioList(DistributionService.GetFoliosResponse response) throws java.sql.SQLException {
        boolean hasChangedLibrary = false;
        
        /*
         * Diff the latest list of folios against the folio cache.
         * 
         * Update folio properties and create/destroy folios as needed.
         */
        // The list of folios to be added to the library
        List<Folio> newFolios = new ArrayList<Folio>();
        // The list of obsolete folios that are simply removed from the library
        // and have no other presence on the Library screen.
        List<Folio> obsoleteFolios = new ArrayList<Folio>();
        
        // Descriptors for renditions this device doesn't support are dropped first. Any cached
        // folio that matched only those descriptors therefore ends up removed or marked for
        // deletion.
        List<FolioDescriptor> filteredList = _renditionUtils.filterFolioByRenditions(response.descriptors);
        for (FolioDescriptor descriptor : filteredList) {
            Folio folio = _pendingRemovals.get(descriptor.id);
            
            if (folio != null) {
                // Folio already exists.
                
                // Turn on persistence for this folio.
                if (!folio.shouldPersist()) {
                    hasChangedLibrary = true;
                    // A folio that is listed again by the server is made persistent once more.
                    folio.setShouldPersist(_key, true);
                }
                
                hasChangedLibrary |= processUpdatedFolioDetails(descriptor, folio);
            } 
            else {
                // New Folio
                newFolios.add(_folioFactory.createFolio(descriptor));
                
                // Add the folio to the list of pending pricing updates.
                // IF it is not free.  
                if (!Strings.isNullOrEmpty(descriptor.productId)) { 
                    // New folios get their pricing through the pending-update pass, not here. Free
                    // ones (empty productId) are priced from the descriptor alone.
                    _pendingFolioUpdates.put(descriptor.productId, descriptor);
                }
            }
        }
        
        // Folios that are left over in _pendingRemovals are no longer present on the server.
        // Viewable ones are marked for deletion, the others are removed from the library.
        for (Folio folio: _pendingRemovals.values()) {
            if (folio.isViewable()) {
                // Viewable folios are kept on screen and only marked. Non-viewable ones are
                // removed outright.
                folio.markForDeletion(_key);
            } 
            else {
                obsoleteFolios.add(folio);
            }
        }
        
        // Add any new folios into the library.
        if (newFolios.size() > 0) {
            hasChangedLibrary = true;
            _libraryModel.addFolios(_key, newFolios);
        } 
        // Remove any non-viewed but deleted folios from the library.
        if (obsoleteFolios.size() > 0) {
            hasChangedLibrary = true;
            _libraryModel.removeFolios(_key, obsoleteFolios);
            // Remove any on-disk (cache) data associated with the folios.
            for (Folio folio : obsoleteFolios) {
                folio.unpersist();
            }
        }
        // Stored even when nothing changed, so the next request can be answered with 304.
        _libraryModel.setServerLastModifiedDate(_key, response.lastModified);
        return hasChangedLibrary;
    }
    
    private boolean processUpdatedFolioDetails(FolioDescriptor descriptor, Folio folio) {
        boolean hasChangedLibrary = false;
        
        // A folio that has become free loses its pricing.
        boolean invalidateOldPurchase = !folio.isFree() && descriptor.isFree;
        if (invalidateOldPurchase) {
            descriptor.price = "";
            descriptor.priceCurrencyCode = "";
            descriptor.priceAmountMicros = "";
        }
        
        // Taken out of the removal set so the leftover pass does not delete it.
        _pendingRemovals.remove(descriptor.id);
        
        // A paid folio is applied later, once entitlement and store data are known. Any other
        // folio is updated right away.
        if (!Strings.isNullOrEmpty(folio.getProductId()) && !Strings.isNullOrEmpty(descriptor.productId)) {
            // Stash the Folio descriptors into a Hash so we can query them all at once.
            // Multiple folios / subscriptions can map to the same productID.
            _pendingFolioUpdates.put(descriptor.productId, descriptor);
        } 
        // Update the folio details while keeping the same instance.
        else if (folio.updateWith(_key, descriptor)) {
            hasChangedLibrary = true;
        }
        
        return hasChangedLibrary;
    }
    
    private List<Product> getProducts() {
        List<Product> products = null;
        
        try {
            // A null purchasing service means no store is available. The caller then gets null and
            // the pricing pass is skipped.
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                products = _purchasingServiceFactory.getPurchasingService().getProducts(new ArrayList<String>(_pendingFolioUpdates.keySet()));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        
        return products;
    }
    
    /**
     * Applies the current entitlements to the pending folio descriptors and clears the entitlement type of unentitled ones.
     */
    private void updatePendingFolioDescriptorsWithEntitlements() {
        // A copy starts with every descriptor. The entitled ones are taken out, leaving only the
        // descriptors without an entitlement.
        Multimap<String, FolioDescriptor> unentitledFolios = HashMultimap.create(_pendingFolioUpdates);
        
        List<Entitlement> entitlements = null;
        // If the lookup fails, entitlements stays null and no descriptor's entitlement type is
        // cleared.
        try {
            entitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
        }
        
        if (entitlements != null) {
            for (Entitlement entitlement : entitlements) {
                Collection<FolioDescriptor> desciptorsWithMatchingProductID = _pendingFolioUpdates.get(entitlement.productId);
                
                for (FolioDescriptor descriptor : desciptorsWithMatchingProductID) {
                    descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                    
                    // Remove the entitled product from the unentitled multimap.
                    unentitledFolios.remove(entitlement.productId, descriptor);
                }
                
                // This is an odd situation.
                if (desciptorsWithMatchingProductID.isEmpty()) {
                    // The server provided an entitlement for a product not provided in folio descriptors.
                    DpsLog.w(DpsLogCategory.ENTITLEMENT,
                            "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId);
                }
            }

            // Descriptors without an entitlement lose their entitlement type unless the folio is unsynced.
            for (FolioDescriptor descriptor : unentitledFolios.values()) {
                // Only descriptors of cached folios reach this point. A newly created folio's
                // descriptor would give a null folio here.
                Folio folio = _libraryModel.getFolios().get(descriptor.id);
                String folioType = folio.getEntitlementType();
                // A receipt that could not be registered keeps UNSYNCED, so it is retried on the
                // next update instead of being lost.
                if (!"UNSYNCED".equals(folioType)) {
                    descriptor.entitlementType = "";
                }
            }
        }
    }
    
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException
    {
        boolean hasChangedLibrary = false;
        
        // Cache the current list of active subscriptions.
        Map<Subscription.SubscriptionHashKey, Subscription> activeSubscriptions = _libraryModel.getSubscriptions().clone();
        
        // Pull a list of subscriptions and receipts from the store.
        List<Receipt> receipts = null;
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }
        
        if (receipts != null) {
            for (Receipt receipt : receipts) {
                // Single purchase
                if (receipt.type == Product.Type.SINGLE) {
                    // Only the first descriptor for the product gets the receipt, even when
                    // several folios share the product ID.
                    FolioDescriptor descriptor = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);
                    if (descriptor != null) {
                        Folio folio = _libraryModel.getFolios().get(descriptor.id);
                        String folioType = folio.getEntitlementType();
                        // Receipts are registered only for folios with no entitlement yet or with
                        // an earlier failed sync.
                        if (Strings.isNullOrEmpty(folioType) || folioType.equals("UNSYNCED")) {
                                // send the receipt to the entitlement service
                            try
                            {
                                _entitlementService.registerReceipt(descriptor.id, receipt);
                                // the newly purchased folio is not a subscription
                                descriptor.entitlementType = "receipt";
                            }
                            catch (Exception e)
                            {
                                // These codes mean the server rejected the receipt, so the folio
                                // stays unentitled. Any other failure is treated as temporary and
                                // marked UNSYNCED for a retry.
                                if (e instanceof ViewerException && (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND))
                                {
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", descriptor.productId); 
                                }
                                else
                                {
                                    descriptor.entitlementType = "UNSYNCED";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", descriptor.productId);
                                }
                            }
                        }
                    } else {
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
                    }
                } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                    Subscription sub = _folioFactory.createSubscription(receipt);

                    // Only new subscriptions are registered. Known ones are just refreshed from
                    // the receipt.
                    if (!_libraryModel.getSubscriptions().containsKey(sub.getHashKey())) {
                        try
                        {
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            _libraryModel.addSubscriptions(_key, Arrays.asList(sub));
                            hasChangedLibrary = true;
                        }
                        catch (Exception e)
                        {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                        }
                    } else {
                        // Update the existing subscription.
                        hasChangedLibrary |= _libraryModel.getSubscriptions().get(sub.getHashKey()).updateWith(_key, receipt);
                    }
                    
                    // Remove the subscription from the to-be-deleted subscription list. 
                    activeSubscriptions.remove(sub.getHashKey());
                }
            }
        }
        
        // Now that we've pruned the list of subscriptions, delete these.
        if (activeSubscriptions.size() > 0) {
            List<Subscription> toRemove = new ArrayList<Subscription>(activeSubscriptions.values());
            _libraryModel.removeSubscriptions(_key, toRemove);
            // Remove any on-disk (cache) data associated with the subscriptions.
            for (Subscription folio : toRemove) {
                folio.unpersist();
            }
        }
        
        return hasChangedLibrary;
    }
    
    /**
     * Applies pending folio update to the actual folio.
     * @param descriptor Pending folio update.
     * @return True if applied.
     */
    private boolean applyDescriptorForFolio(FolioDescriptor descriptor) {
        boolean applied;
        
        Folio folio = _libraryModel.getFolios().get(descriptor.id);
        if (folio == null) {
            // We still have a pending folio update but we can't find the folio to apply it to.
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.", descriptor.id);
            applied = false;
        } else {
            // Apply the update to the folio.
            folio.updateWith(_key, descriptor);
            applied = true;
        }
        
        return applied;
    }
    
    /**
     * Throws if the distribution response is missing, has an expired ticket or is unsuccessful.
     * 
     * @param response
     * @throws DistributionException
     */
    private void checkResponse(DistributionService.GetFoliosResponse response)
            throws DistributionException {
        // These error checking cases are in priority order
        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(
                    ViewerExceptionCode.INVALID_TICKET,
                    "UpdateLibrary failed due to expired ticket", null, null, 0);
        } else if (response == null
                || HttpUtils.isHttpSuccessful(response.responseCode)
                && response.descriptors == null) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "UpdateLibrary Failed due to null response", null, null, 0);
        } else if (!HttpUtils.isHttpSuccessful(response.responseCode)
                && response.responseCode != 304) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                    "UpdateLibrary Failed due to Bad Distribution Response",
                    null, null, response.responseCode);
        }
    }
    
    private void handleException(final DistributionException exception,
            DistributionService.GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, exception,
                "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
        // The alert appears only when there is nothing cached to show or when the ticket has
        // expired. Otherwise the failure is only logged.
        if (_libraryModel.getFolios().isEmpty()
                || exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity = MainApplication
                    .getCurrentActivity();
            if (currentActivity != null
                    && currentActivity instanceof LibraryActivity
                    && !((LibraryActivity) currentActivity)
                            .shouldDisableNativeAlert()) {
                Runnable run = new Runnable() {

                    @Override
                    public void run() {
                        String message = exception.getUserFacingErrorMessage();
                        AlertDialog.Builder b = new AlertDialog.Builder(
                                currentActivity);
                        b.setMessage(message);
                        b.setNegativeButton(R.string.ok_label, null);
                        b.create().show();
                    }
                };
                // Dialogs must be shown on the UI thread, and doWork runs off it.
                currentActivity.runOnUiThread(run);
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY,
                        "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }
    
    private void updatePrice(FolioDescriptor descriptor, String price, String priceAmountMicros, String priceCurrencyCode) {
        // Store price values from store.
        if (!Strings.isNullOrEmpty(price)) {
            descriptor.price = price;
        }
        else {
            descriptor.price = "";
        }
        
        if (!Strings.isNullOrEmpty(priceAmountMicros)) {
            descriptor.priceAmountMicros = priceAmountMicros;
        }
        else {
            descriptor.priceAmountMicros = "";
        }
        
        if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
            descriptor.priceCurrencyCode = priceCurrencyCode;
        }
        else {
            descriptor.priceCurrencyCode = "";
        }
    }
    
    private void updateStoreDescription(FolioDescriptor descriptor, String description) {
        // Store description from store.
        if (!Strings.isNullOrEmpty(description)) {
            descriptor.storeDescription = description;
        }
        else {
            descriptor.storeDescription = "";
        }
    }
}
