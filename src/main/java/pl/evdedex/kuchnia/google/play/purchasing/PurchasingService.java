/*
 * Defines what the app needs from a store: product details for given ids, the user's receipts, and
 * a blocking purchase flow. The purchase outcome comes back as a Response code, with the receipt
 * when there is one.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import java.util.List;

/**
 * A store: the products it sells, the receipts the user owns, and the purchase flow.
 */
public interface PurchasingService
{
	enum Response
	{
		OK,
		ITEM_ALREADY_OWNED,
		ITEM_UNAVAILABLE,
		ERROR
	}

	class PurchaseResponse
	{
		public Response response;
		public Receipt receipt;

		public PurchaseResponse(Response response, Receipt receipt)
		{
			this.response = response;
			this.receipt = receipt;
		}
	}

	/**
	 * Both lookups may block and end with InterruptedException if the calling thread is
	 * interrupted.
	 */
	List<Receipt> getReceipts() throws InterruptedException;

	List<Product> getProducts(List<String> productIds) throws InterruptedException;

	/**
	 * Runs the store's purchase flow from the activity and waits for its end; call it off the UI
	 * thread.
	 */
	PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload);

	/**
	 * The result of a store screen the activity started for this service.
	 */
	void onActivityResult(int requestCode, int resultCode, android.content.Intent data);
}
