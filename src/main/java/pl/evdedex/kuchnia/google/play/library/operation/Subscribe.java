/*
 * Applies the result of a subscription purchase to the library model as a one-shot Operation. The
 * constructor stores the model, product id and response, and Dagger fills the entitlement service
 * and folio factory. postConstruct sets the model as owner, and doWork branches on the response
 * code. A successful purchase with a receipt becomes a Subscription that is either registered and
 * added as new, or merged into the stored entry; it is persisted whenever the model changes.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import java.util.Arrays;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.PurchasingException;
import pl.evdedex.kuchnia.google.play.model.FolioFactory;
import pl.evdedex.kuchnia.google.play.model.Subscription;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingService;
import pl.evdedex.kuchnia.google.play.purchasing.Receipt;

/**
 * This Operation handles the result of a subscription purchase.
 * 
 */
public class Subscribe extends Operation<Void> {

    @Inject EntitlementService _entitlementService;
    @Inject FolioFactory _folioFactory;  
    private PurchasingService.PurchaseResponse _response;
    private String _productId;

    private LibraryModel _libraryModel;

    protected Subscribe(LibraryModel model, String productId, PurchasingService.PurchaseResponse response) {
        super(true);
        _libraryModel = model;
        _response = response;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        this.setOwner(_libraryModel);
    }
    
    @Override
    protected void doWork() throws Throwable {
        // A missing response is reported as a PurchasingException instead of being treated as a
        // no-op.
        if (_response == null) {
            throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
        }
        else if(_response.response == PurchasingService.Response.OK) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
            
            if(_response.receipt == null) {
                //In this case, the purchase went through but the receipt did not get returned from the purchasing API.
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
                throw new PurchasingException("No receipt found");
            }
            
            // The hash key of the subscription built from the receipt decides whether the model
            // already holds it.
            Subscription subscription = _folioFactory.createSubscription(_response.receipt);
            if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                // The receipt is registered before the model changes, so a registration failure
                // throws here and nothing is added or persisted.
                registerSubscriptionReceipt(_response.receipt);
                // _key comes from Operation and is passed with the new single-entry list.
                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                subscription.persist();
            } else if (_libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, _response.receipt)) {
                subscription.persist();
            }
        }else if(_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            //In this case, the user has already subscribed.
            DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
        }else if(_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
            //In this case, Purchasing service is indicating that the SKU cannot be found for the specified subscription.  
            DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", this._productId);
        }
        else if(_response.response == PurchasingService.Response.ERROR) {
            //The transaction was cancelled, or some other thing went wrong.
            DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
        }else {
            // Only OK, ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE and ERROR are handled; the last three
            // only log and return normally, and any other code lands here and fails with the whole
            // response in the message.
            DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
            throw new PurchasingException("Reponse: "+_response);
        }
    }
    
    /**
     * Converts every registration failure into a PurchasingException. INVALID_PURCHASE and
     * PUBLICATION_CONFIGURATION pass a null message, which that constructor swaps for its default
     * text, and a nonzero alert id. NOT_FOUND and all other failures get a plain message and alert
     * id 0.
     */
    private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException {
            try {
                _entitlementService.registerSubscriptionReceipt(receipt);
            } catch (Exception e) {
                // Each branch logs the caught exception before throwing, since the new
                // PurchasingException does not carry it as a cause.
                if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
                    throw new PurchasingException((String) null, 2131296357);
                } else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
                    throw new PurchasingException((String) null, 2131296360);
                } else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
                    throw new PurchasingException("Account ID not found");
                } else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
                    throw new PurchasingException("Subscription receipt validation failed.");
                }
            }

            return;
    }
}
