/*
 * Holds one in-app purchase receipt in a single immutable shape for Google, Amazon and Samsung
 * stores. Each constructor reads its store's format, sets marketplace, product id, token and type,
 * and sets every field of the other stores to null or false. toString turns the receipt back into
 * its marketplace's form, and store-specific fields are meaningful only when marketplace matches.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.model.Marketplace;

public class Receipt
{
    /**
     * Purchase states in Google purchase data; fromInt matches on these codes, so they must stay
     * 0, 1 and 2 as read from the JSON.
     */
    public static enum State
    {
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        /** Value sent by Google */
        private final int _state;



        private State(int state)
        {
            _state = state;
        }



        public int toInt()
        {
            return _state;
        }



        /**
         * Linear scan of the three constants; any other code, such as 3, throws
         * IllegalArgumentException, which is unchecked and so escapes the Google constructor
         * despite its throws clause.
         */
        public static State fromInt(int state)
        {
            for (State s : values())
            {
                if (s.toInt() == state) return s;
            }

            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

	/**
	 * Builds a Samsung receipt from a Bundle; null throws. Missing string keys read as null, a
	 * missing isTest as false and a missing orderType as 0.
	 */
	public Receipt(Bundle receipt)
	{
		if (null == receipt)
		{
			throw new IllegalArgumentException("receipt should not be null");
		}
		
		marketplace = Marketplace.SAMSUNG;
		productId = receipt.getString("adobeProductId");
		purchaseToken = receipt.getString("purchaseId");
		userId = receipt.getString("userId");
		samsungDeviceId = receipt.getString("deviceId");
		samsungIsTest = receipt.getBoolean("isTest");
		samsungPublisherId = receipt.getString("publisherId");
		samsungProductId = receipt.getString("samsungProductId");
		
		// Only orderType 4 means a subscription; every other value, a missing key included,
		// becomes SINGLE, and toString writes SINGLE back as 1, so a code such as 2 does not
		// round-trip.
		if (receipt.getInt("orderType") == 4) {
			type = Product.Type.SUBSCRIPTION;
		}
		else {
			type = Product.Type.SINGLE;
		}
		
		googleOrderId = null;
		googleSignature = null;
		googleOriginalJson = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		
		// Samsung receipts carry no subscription period, so both dates stay null even for
		// subscriptions.
		subscriptionStartDate = subscriptionEndDate = null;
	}
	
	
	
	/**
	 * Construct a Receipt from amazon purchasing receipt
	 * 
	 * @param receipt Amazon receipt.
	 * @param userId Amazon user id.
	 * @throws IllegalArgumentException if the receipt is null
	 */
	public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException
	{
		if (null == receipt)
		{
			throw new IllegalArgumentException("receipt should not be null");
		}

		marketplace = Marketplace.AMAZON;
		// userId is stored as given, null included; only the receipt itself is checked.
		this.userId = userId;
		purchaseToken = receipt.getPurchaseToken();
		productId = receipt.getSku();

		// Only subscriptions read the period, and getSubscriptionPeriod is called once for each
		// date.
		if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION)
		{
			type = Product.Type.SUBSCRIPTION;
			subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
			subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
		}
		else
		{
			type = Product.Type.SINGLE;
			subscriptionStartDate = null;
			subscriptionEndDate = null;
		}

		googleOrderId = null;
		googleSignature = null;
		googleOriginalJson = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;

		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}
	
	

	/**
	 * Construct a Receipt from google parameters json encoded.
	 * 
	 * @param googleOriginalJson purchase data JSON from Google
	 * @param signature signature of the purchase data
	 * @throws JSONException if the purchase data is not valid JSON
	 */
	public Receipt(String googleOriginalJson, String signature) throws JSONException
	{
		// Google receipts are always SINGLE here and have no user id or subscription dates,
		// whatever the JSON holds.
		marketplace = Marketplace.GOOGLE;
		userId = null;
		type = Product.Type.SINGLE;
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;

		this.googleOriginalJson = googleOriginalJson;
		this.googleSignature = signature;

		// Parsing runs after the raw JSON and signature are kept; malformed text throws
		// JSONException and no Receipt is made.
		JSONObject object = new JSONObject(this.googleOriginalJson);

		// optString and optLong fall back to an empty string and 0, so a missing purchaseTime
		// gives the 1970 epoch Date and a missing purchaseState reads as 0, which is PURCHASED.
		productId = object.optString("productId");
		purchaseToken = object.optString("purchaseToken");
		googleOrderId = object.optString("orderId");
		googlePackageName = object.optString("packageName");
		googlePurchaseTime =  new Date(object.optLong("purchaseTime"));
		googlePurchaseState = State.fromInt(object.optInt("purchaseState"));
		googlePayload = object.optString("developerPayload");
	}



	/**
	 * Google receipts serialize as signedData plus signature, Amazon as purchaseToken plus userId,
	 * Samsung as Base64 of the keys its constructor reads. A JSON or encoding failure is logged
	 * and falls through to the empty string, as does any other marketplace.
	 */
	@Override
	public String toString()
	{
		JSONObject json = new JSONObject();
		
		try {
			if (marketplace == Marketplace.GOOGLE)
			{
					json.put("signedData", googleOriginalJson);
					json.put("signature", googleSignature);
					return json.toString();
			}
			else if (marketplace == Marketplace.AMAZON)
			{
					json.put("purchaseToken", purchaseToken);
					json.put("userId", userId);
					return json.toString();
			}
			else if (marketplace == Marketplace.SAMSUNG)
			{
				json.put("adobeProductId", productId);
				json.put("purchaseId", purchaseToken);
				json.put("userId", userId);
				// Mirrors the constructor's rule: 4 for subscriptions, 1 for everything else.
				json.put("orderType", (type == Product.Type.SUBSCRIPTION) ? 4 : 1);
				json.put("deviceId", samsungDeviceId);
				json.put("publisherId", samsungPublisherId);
				json.put("samsungProductId", samsungProductId);
				json.put("isTest", samsungIsTest);
				
				// Samsung receipt is returned as Base64 encoded JSON
				String encodedReceiptBundle = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.DEFAULT);			

				// Base64.DEFAULT wraps long output and ends with a newline, so the returned text
				// contains line breaks.
				return encodedReceiptBundle;
			}
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
		} catch (UnsupportedEncodingException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
		}
		
		return "";
	}

	/**
	 * All fields are final and set once in a constructor; fields of another marketplace hold null,
	 * or false for samsungIsTest.
	 */
	public final Marketplace marketplace;

	public final String productId;
	public final String purchaseToken;

	/**
	 * Amazon or Samsung userId. Null for Google receipts.
	 */
	public final String userId;
	
	public final Product.Type type;
	/**
	 * Set only for Amazon subscriptions; null otherwise.
	 */
	public final Date subscriptionStartDate;
	public final Date subscriptionEndDate;
	
	public final String googleOriginalJson;
	public final String googleSignature;
	public final String googleOrderId;
	public final String googlePackageName;
	public final Date googlePurchaseTime;
	public final State googlePurchaseState;
	public final String googlePayload;
	
	// some data from SAMSUNG receipt
	public final String samsungDeviceId;
	public final String samsungPublisherId;
	public final String samsungProductId;
	public final boolean samsungIsTest; // defines if it is a sandbox purchase

}
