/*
 * Wraps the Amazon in-app purchasing SDK's PurchasingManager, turning its receipts and items into
 * the app's Receipt and Product objects. Every receipt is paired with the current user id.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The app's bridge to the Amazon in-app purchasing SDK.
 */
public class AmazonPurchasingManager
{
	public List<Receipt> getReceipts()
	{
		List<Receipt> receipts = new ArrayList<Receipt>();
		// The user id is read once and given to every receipt in the list.
		String userId = PurchasingManager.getUserId();
		for (com.amazon.inapp.purchasing.Receipt receipt : PurchasingManager.getReceipts())
		{
			receipts.add(new Receipt(receipt, userId));
		}
		return receipts;
	}

	/**
	 * The store's items among these product ids, with their prices.
	 */
	public List<Product> getProducts(List<String> productIds)
	{
		List<Product> products = new ArrayList<Product>();
		// Copying into a HashSet drops duplicate ids before the query. Only items that the store
		// returns become products.
		for (Item item : PurchasingManager.getItemData(new HashSet<String>(productIds)).values())
		{
			Product product = new Product();
			product.id = item.getSku();
			product.price = item.getPrice();
			product.description = item.getDescription();
			products.add(product);
		}
		return products;
	}

	/**
	 * @return the receipt of the purchase, or null when it did not complete
	 */
	public Receipt purchase(String sku)
	{
		com.amazon.inapp.purchasing.Receipt receipt = PurchasingManager.purchase(sku);
		// A null SDK receipt yields null rather than a Receipt.
		return receipt == null ? null : new Receipt(receipt, PurchasingManager.getUserId());
	}
}
