/*
 * Refreshes one library entry, chosen by store product id, and leaves the resulting Folio for
 * getFolio. doWork first finds the local Folio row, then asks the distribution service for its
 * descriptor, checks the response and shows an error dialog on failure. Next it keeps the first
 * descriptor that survives rendition filtering and merges purchase receipts, subscriptions,
 * entitlements and store price and description into it. Finally it updates, replaces or adds the
 * Folio in the LibraryModel and persists the library. checkForInterruption runs between the slow
 * network steps, so a cancelled run stops there. _existingFolio carries the current folio across
 * all these steps.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

public class GetFolioInfo extends Operation<Void> {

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

    /**
     * Local Folio for _productId. doWork skips the database lookup when it is already set, and
     * replaces it when the server reports a different folio id.
     */
    protected Folio _existingFolio = null;

    private LibraryModel _libraryModel;

    private final String _productId;

    public GetFolioInfo(LibraryModel libraryModel, String productId) {
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    /**
     * Null until doWork finds or creates a folio; after the not-distributed removal path it still
     * returns the removed, unpersisted folio.
     */
    public Folio getFolio() {
        return _existingFolio;
    }

    @Override
    public void doWork() throws Throwable {
        if (_existingFolio == null) {
            try {
                // When several rows share the product id, only the first is used; on SQLException
                // the error is logged and the run continues as if no local folio existed.
                List<Folio> foundFolios = Folio.getDao().queryForEq("productId", _productId);
                if (foundFolios != null && foundFolios.size() > 0) {
                    _existingFolio = foundFolios.get(0);
                } else {
                    _existingFolio = null;
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
            }
        }

        // get folio info from distribution
        DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);
        try {
            checkResponse(response);
        } catch (DistributionException e) {
            // The dialog logic runs before the rethrow, so the caller still sees the
            // DistributionException.
            handleException(e, response);
            throw e;
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        boolean shouldPersist = false;
        FolioDescriptor descriptor = null;
        // Only a successful response with a descriptor list is processed; otherwise descriptor
        // stays null and the method ends at the IllegalArgumentException below.
        if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
            if (response.descriptors.size() > 0) {
                List<FolioDescriptor> filteredDescriptors = _renditionUtils.filterFolioByRenditions(response.descriptors);
                if (!filteredDescriptors.isEmpty()) {
                    descriptor = filteredDescriptors.get(0);
                }
            }

            // if folio is no longer distributed, remove folio from library list
            if (descriptor == null && _existingFolio != null) {
                // The folio is dropped from the model and the database with no library persist,
                // and doWork returns without throwing.
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                return;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // update price info
        if (descriptor != null && !Strings.isNullOrEmpty(descriptor.productId)) {
            shouldPersist = true;
            if (_existingFolio != null && !_existingFolio.isFree() && descriptor.isFree) {
                // A local folio that is paid but a descriptor marked free gets an empty price; if
                // the store lookup below returns null, the price stays empty.
                descriptor.price = "";
            }

            // A copy of the model's subscription map: each key still matched by a receipt is
            // removed from it, so whatever remains has no receipt. The cast requires
            // getSubscriptions to return a HashMap.
            Map<String, Subscription> existingSubscriptions = (HashMap<String, Subscription>)
                    ((HashMap<String, Subscription>) _libraryModel.getSubscriptions()).clone();
            List<Receipt> receipts = null;
            try {
                // With no purchasing service, or when interrupted, receipts stays null and the
                // whole receipt and subscription-cleanup block is skipped.
                if (_purchasingServiceFactory.getPurchasingService() != null) {
                    receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }
            if (receipts != null) {
                boolean persistLibrary = false;
                for (Receipt receipt : receipts) {
                    if (receipt.type == Product.Type.SINGLE) {

                        if (receipt.productId.equals(descriptor.productId)) {
                            // if entitlement type unknown, validate the receipt
                            String currentEntitlementType = (_existingFolio != null ? _existingFolio.getEntitlementType() : null);
                            // The receipt is sent for registration only when the folio has no
                            // entitlement type yet or is marked UNSYNCED. A descriptor that failed
                            // earlier with a transient error is therefore retried on the next run.
                            if (Strings.isNullOrEmpty(currentEntitlementType) || currentEntitlementType.equals("UNSYNCED")) {
                                try {
                                    _entitlementService.registerReceipt(descriptor.id, receipt);
                                    descriptor.entitlementType = "receipt";
                                } catch (Exception e) {
                                    // The three listed codes leave the entitlement type unchanged.
                                    // Any other failure marks the folio UNSYNCED, which the check
                                    // above treats as needing validation again.
                                    if (e instanceof ViewerException &&
                                        (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                                        || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
                                        || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", descriptor.productId);
                                    } else {
                                        descriptor.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", descriptor.productId);
                                    }
                                }
                            }
                        }
                    } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                        // Subscriptions are matched by getHashKey. A new one is added to the model
                        // only after its receipt registers; if registration fails, the failure is
                        // only logged.
                        Subscription subscription = _folioFactory.createSubscription(receipt);
                        if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                            try {
                                _entitlementService.registerSubscriptionReceipt(receipt);
                                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                                persistLibrary = true;
                            } catch (Exception e) {
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                            }
                        } else {
                            // the existing subscription is always updated; a change marks the library for persisting
                            persistLibrary = ((Subscription) _libraryModel.getSubscriptions().get(subscription.getHashKey())).updateWith(_key, receipt) || persistLibrary;
                        }
                        // Removing the key keeps this subscription out of the removal list built
                        // below.
                        existingSubscriptions.remove(subscription.getHashKey());
                    }
                }

                // if there are any remaining subscriptions in the hashmap, they are no longer valid
                if (existingSubscriptions.size() > 0) {
                    ArrayList<Subscription> removedSubscriptions = new ArrayList(existingSubscriptions.values());
                    _libraryModel.removeSubscriptions(_key, removedSubscriptions);
                    for (Subscription removedSubscription : removedSubscriptions) {
                        removedSubscription.unpersist(); // remove from database
                    }
                }

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            // Entitlements are fetched even when receipts were unavailable. An empty list resets
            // entitlementType to "", overriding the "receipt" or "UNSYNCED" value set above; a
            // null list leaves the descriptor fields untouched.
            List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(descriptor.productId));
            if (entitlements != null) {
                Entitlement entitlement = (entitlements.size() > 0 ? entitlements.get(0) : null);
                if (entitlement != null) {
                    descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                } else {
                    descriptor.entitlementType = "";
                }
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
            List<Product> productInfo = getProductInfo(_productId);

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
            if (productInfo != null) {
                // More than one product only logs and leaves price and description unchanged; zero
                // products clear the price but keep the description.
                if (productInfo.size() > 1) {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                } else if (productInfo.size() == 1) {
                    Product product = productInfo.get(0);
                    updatePrice(descriptor, product.price);
                    updateStoreDescription(descriptor, product.description);
                } else {
                    updatePrice(descriptor, null);
                }
            }
        }

        if (descriptor == null) {
            // Reached when the response was unusable, or had no descriptor after filtering and
            // there was no local folio to remove.
            throw new IllegalArgumentException("No folio found with the provided productId");
        }

        if (_existingFolio != null) {
            // Same id: the folio is updated in place. Different id: the old folio is swapped for a
            // new one only when it is neither installed nor downloading; otherwise it is kept and
            // this descriptor is dropped.
            if (_existingFolio.getId().equals(descriptor.id)) {
                _existingFolio.updateWith(_key, descriptor);
            } else if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
                // replace this folio in the library list
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                Folio newFolio = _folioFactory.createFolio(descriptor);
                _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
                _existingFolio = newFolio;
            }
        } else {
            Folio newFolio = _folioFactory.createFolio(descriptor);
            // A folio first seen here is added to the model but marked not to persist.
            newFolio.setShouldPersist(_key, false);
            _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
            _existingFolio = newFolio;
        }

        if (shouldPersist) {
            _libraryModel.persist();
        }
    }

    /**
     * Returns null when there is no purchasing service or the store call is interrupted; otherwise
     * returns the store's list for this single product id.
     */
    private List<Product> getProductInfo(String productId) {
        List<Product> products = null;
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                products = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return products;
    }

    // check for DRM/Network errors
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        // The checks run in order. An expired-ticket flag gives INVALID_TICKET even when
        // descriptors are null. A null response, or a success with no descriptor list, gives
        // UNKNOWN_ERROR. Any other non-success code gives BAD_RESPONSE carrying that code; for
        // example 500 fails here, while 304 passes.
        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }
        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        }
        if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    // display an error dialog in the current LibraryActivity
    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
        // if we have folios already, there's no reason to bother the user unless an invalid ticket error occurred
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                // The dialog is built inside runOnUiThread because Android views and dialogs must
                // be created on the UI thread.
                currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        final String message = e.getUserFacingErrorMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(message);
                        builder.setNegativeButton(R.string.ok, null);
                        builder.create().show();
                    }
                });
            } else {
                // not showing an exception dialog because we're not in a context where that makes sense
                // this line ensures that things that should never happen are screaming about it in the logs
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Normalises the price so the descriptor never holds null: a null or empty store price becomes
     * "".
     */
    private void updatePrice(FolioDescriptor descriptor, String price) {
        if (!Strings.isNullOrEmpty(price)) {
            descriptor.price = price;
        } else {
            descriptor.price = "";
        }
    }

    /**
     * Same normalisation for the store description: null or empty becomes "".
     */
    private void updateStoreDescription(FolioDescriptor descriptor, String storeDescription) {
        if (!Strings.isNullOrEmpty(storeDescription)) {
            descriptor.storeDescription = storeDescription;
        } else {
            descriptor.storeDescription = "";
        }
    }
}
