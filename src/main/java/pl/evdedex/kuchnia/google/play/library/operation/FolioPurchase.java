/*
 * Buys one folio through the store and records the right to it. doWork gets the store service,
 * runs the purchase from the given activity, and, when the store says the item is already owned,
 * looks up the matching receipt among the store's receipts. A receipt is registered with the
 * entitlement service before the folio is touched. Only after that is the folio marked entitled by
 * receipt and persisted. Start and completion are tracked with the folio's product id, price and
 * title.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.analytics.PurchaseType;
import pl.evdedex.kuchnia.google.play.analytics.TrackEventType;
import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.PurchasingException;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingActivity;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingService;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory;
import pl.evdedex.kuchnia.google.play.purchasing.Receipt;

/**
 * Buys a folio through the store: runs the store's purchase flow from the activity, registers the
 * receipt of a paid (or already owned) purchase with the entitlement server, and marks the folio
 * entitled by receipt. A purchase the store did not complete ends the operation cancelled and
 * changes nothing.
 */
public class FolioPurchase extends Operation<Void> {

    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject TrackerService _trackerService;

    private final Folio _folio;
    private final PurchasingActivity _activity;

    public FolioPurchase(Folio folio, PurchasingActivity activity) {
        super(true);
        _folio = folio;
        _activity = activity;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        PurchasingService service = _purchasingServiceFactory.getPurchasingService();
        if (service == null) {
            // With no store available, the operation fails before any tracking or purchase
            // attempt.
            throw new PurchasingException("No store to buy from");
        }
        track(TrackEventType.FOLIO_PURCHASE_START);
        PurchasingService.PurchaseResponse response = service.purchase(_activity, _folio.getProductId(), "");
        Receipt receipt = response.receipt;
        // For an item already owned, any receipt on the response is replaced by the one found
        // among the store's receipts; that lookup may return null, which then ends in cancellation
        // below.
        if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            receipt = findReceipt(service.getReceipts());
        }
        if (receipt == null) {
            // Nothing was bought: the operation ends cancelled, so no download follows.
            DpsLog.i(DpsLogCategory.PURCHASING, "The purchase of %s ended with %s", _folio, response.response);
            throw new CancellationException();
        }

        // Registration comes first, so a rejected receipt throws here and the folio's entitlement
        // and database row stay as they were.
        registerReceipt(receipt);
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = _folio.getId();
        // Only the id and entitlement type are set on this descriptor; updateWith applies it under
        // this operation's key.
        descriptor.entitlementType = "receipt";
        _folio.updateWith(_key, descriptor);
        try {
            _folio.persist();
        } catch (SQLException e) {
            // A failed persist is only logged: the folio stays updated in memory and the purchase
            // is still tracked as complete.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
        track(TrackEventType.FOLIO_PURCHASE_COMPLETE);
    }

    /**
     * Returns the first receipt whose product id equals the folio's; receipts with no product id
     * are skipped, and an empty list gives null.
     */
    private Receipt findReceipt(List<Receipt> receipts) {
        for (Receipt receipt : receipts) {
            if (receipt.productId != null && receipt.productId.equals(_folio.getProductId())) {
                return receipt;
            }
        }
        return null;
    }

    /**
     * A rejected receipt becomes a PurchasingException carrying the alert to show, as for
     * subscriptions.
     */
    private void registerReceipt(Receipt receipt) throws PurchasingException {
        try {
            _entitlementService.registerReceipt(_folio.getId(), receipt);
        } catch (Exception e) {
            // Only ViewerExceptions carry a code; any other failure gets null and falls through to
            // the generic message.
            ViewerExceptionCode code = e instanceof ViewerException ? ((ViewerException) e).getErrorCode() : null;
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt registration for %s failed: %s", _folio, code);
            // The two recognised codes each map to their own message id with no text, while every
            // other failure gets a fixed text.
            if (code == ViewerExceptionCode.INVALID_PURCHASE) {
                throw new PurchasingException((String) null, 2131296357);
            } else if (code == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
                throw new PurchasingException((String) null, 2131296360);
            }
            throw new PurchasingException("Receipt registration failed.");
        }
    }

    /**
     * The entitlement type is worked out at call time, so the completion event sees the folio
     * after its entitlement was changed to receipt.
     */
    private void track(TrackEventType eventType) {
        _trackerService.trackFolioPurchase(eventType, PurchaseType.calculateDownloadEntitlementType(_folio), _folio.getProductId(),
                _folio.getId(), _folio.getMagazineTitle(), _folio.getPrice(), null, null);
    }
}
