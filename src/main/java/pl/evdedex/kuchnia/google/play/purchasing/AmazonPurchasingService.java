/*
 * Adapts AmazonPurchasingManager to the PurchasingService interface, passing calls straight
 * through and turning a missing purchase receipt into an ERROR response.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * The store service for the Amazon app store.
 */
public class AmazonPurchasingService implements PurchasingService
{
	private final AmazonPurchasingManager _manager;

	public AmazonPurchasingService(AmazonPurchasingManager manager)
	{
		_manager = manager;
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException
	{
		return _manager.getReceipts();
	}

	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException
	{
		return _manager.getProducts(productIds);
	}

	@Override
	public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload)
	{
		Receipt receipt = _manager.purchase(productId);
		// A null receipt is the only way to get ERROR here. No separate already-owned or
		// unavailable answer is ever produced.
		return new PurchaseResponse(receipt == null ? Response.ERROR : Response.OK, receipt);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
