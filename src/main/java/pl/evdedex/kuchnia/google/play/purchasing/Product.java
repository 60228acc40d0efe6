/*
 * Holds one store product's id, display price, price in micros with its currency code, and
 * description, all as plain strings.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

/**
 * A product as the store describes it: its id, display price and description.
 */
public class Product
{
	public enum Type
	{
		SINGLE,
		SUBSCRIPTION
	}

	public String id;
	public String price;
	public String priceAmountMicros;
	public String priceCurrencyCode;
	public String description;
}
