package pl.evdedex.kuchnia.google.play.purchasing;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's bridge to the Amazon in-app purchasing SDK.
 */
public class AmazonPurchasingManager
{
	public List<Receipt> getReceipts()
	{
		List<Receipt> receipts = new ArrayList<Receipt>();
		String userId = PurchasingManager.getUserId();
		for (com.amazon.inapp.purchasing.Receipt receipt : PurchasingManager.getReceipts())
		{
			receipts.add(new Receipt(receipt, userId));
		}
		return receipts;
	}

	/**
	 * @return the receipt of the purchase, or null when it did not complete
	 */
	public Receipt purchase(String sku)
	{
		com.amazon.inapp.purchasing.Receipt receipt = PurchasingManager.purchase(sku);
		return receipt == null ? null : new Receipt(receipt, PurchasingManager.getUserId());
	}
}
