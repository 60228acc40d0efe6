/*
 * Talks to Google Play's in-app billing service to read owned purchases of both item types, fetch
 * product details and run a purchase. A purchase spans two threads: purchase asks for a buy
 * intent, starts it from the activity and blocks on a one-count latch. onActivityResult, called
 * when the store's screen returns, then fills in the response and releases the latch. The latch
 * and the response are the shared state, so purchase must run off the thread that delivers
 * activity results. Service and JSON failures are logged and end in an empty or partial list, or
 * in an ERROR response, never in an exception.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;

/**
 * The store service for Google Play, through its in-app billing service (API version 3). Folios
 * are sold as managed products ("inapp"), subscriptions as "subs".
 */
public class GooglePurchasingService implements PurchasingService
{
	private static final int API_VERSION = 3;
	/**
	 * These are response codes from the billing service. Any other nonzero code is treated as a
	 * generic error.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	private final LoggingService _loggingService;
	private final IInAppBillingService _billingService;

	private CountDownLatch _purchaseLatch;
	private PurchaseResponse _purchaseResponse;

	public GooglePurchasingService(LoggingService loggingService)
	{
		_loggingService = loggingService;
		_billingService = IInAppBillingService.Stub.asInterface(MainApplication.getAppContext());
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException
	{
		List<Receipt> receipts = new ArrayList<Receipt>();
		// Managed products and subscriptions are queried in turn, so the result holds receipts of
		// both types.
		for (String type : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS })
		{
			try
			{
				Bundle owned = _billingService.getPurchases(API_VERSION, getPackageName(), type, null);
				// A failing type is skipped rather than ending the call, so the other type still
				// contributes receipts.
				if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
				{
					continue;
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Signatures are matched to purchase data by position. A missing signature list
				// gives each receipt a null signature.
				for (int i = 0; data != null && i < data.size(); i++)
				{
					receipts.add(new Receipt(data.get(i), signatures == null ? null : signatures.get(i)));
				}
			}
			catch (RemoteException e)
			{
				DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to read the owned purchases");
			}
			catch (JSONException e)
			{
				// A JSON error stops the rest of this type's list, but receipts already added are
				// kept.
				DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data");
			}
		}
		return receipts;
	}

	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException
	{
		List<Product> products = new ArrayList<Product>();
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
		try
		{
			// Only the managed-product type is queried, so subscription ids get no details here.
			Bundle details = _billingService.getSkuDetails(API_VERSION, getPackageName(), ITEM_TYPE_INAPP, query);
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			// A bad response code or a missing list yields an empty list, not an error.
			if (details.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK || list == null)
			{
				return products;
			}
			for (String json : list)
			{
				JSONObject object = new JSONObject(json);
				Product product = new Product();
				product.id = object.optString("productId");
				product.price = object.optString("price");
				// optString returns an empty string for a missing key, so absent fields become ""
				// rather than null.
				product.priceAmountMicros = object.optString("price_amount_micros");
				product.priceCurrencyCode = object.optString("price_currency_code");
				product.description = object.optString("description");
				products.add(product);
			}
		}
		catch (RemoteException e)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to read the products");
		}
		catch (JSONException e)
		{
			// A JSON error keeps the products parsed before it.
			DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable product details");
		}
		return products;
	}

	/**
	 * Asks the store for the purchase screen, shows it from the activity and waits for its result.
	 */
	@Override
	public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload)
	{
		try
		{
			Bundle buy = _billingService.getBuyIntent(API_VERSION, getPackageName(), productId, ITEM_TYPE_INAPP, developerPayload);
			int responseCode = buy.getInt("RESPONSE_CODE");
			// Already-owned and unavailable each get their own response, separate from the plain
			// ERROR returned for other codes.
			if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
			{
				return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
			}
			if (responseCode == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE)
			{
				return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
			}
			if (responseCode != BILLING_RESPONSE_RESULT_OK)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "The store answered %d to the purchase of %s", responseCode, productId);
				return new PurchaseResponse(Response.ERROR, null);
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// The latch and a default ERROR response are set under the same lock that
			// onActivityResult holds. A result that arrives without usable purchase data therefore
			// still ends the wait with ERROR.
			synchronized (this)
			{
				_purchaseLatch = new CountDownLatch(1);
				_purchaseResponse = new PurchaseResponse(Response.ERROR, null);
			}
			// The store's screen is started first. await then blocks until onActivityResult counts
			// the latch down.
			activity.startPurchaseFlow(buyIntent.getIntentSender());
			_purchaseLatch.await();
			return _purchaseResponse;
		}
		catch (RemoteException e)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, e, "The purchase of %s failed", productId);
		}
		catch (InterruptedException e)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "The purchase of %s was interrupted", productId);
		}
		return new PurchaseResponse(Response.ERROR, null);
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If no purchase has been started, there is nothing to complete, so results that arrive
		// then are ignored.
		if (_purchaseLatch == null)
		{
			return;
		}
		// A missing RESPONSE_CODE extra counts as OK. A cancelled result, missing data or a
		// nonzero code all leave the preset ERROR response in place.
		if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK)
		{
			try
			{
				// The Receipt constructor parses the purchase JSON. If parsing fails, the response
				// stays ERROR, but the latch is still released below.
				Receipt receipt = new Receipt(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				_purchaseResponse = new PurchaseResponse(Response.OK, receipt);
			}
			catch (JSONException e)
			{
				DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data");
			}
		}
		// The latch is counted down on every path past the null check, so a failed or cancelled
		// result still wakes the waiting purchase.
		_purchaseLatch.countDown();
	}

	private String getPackageName()
	{
		return MainApplication.getAppContext().getPackageName();
	}
}
