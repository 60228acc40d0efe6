/*
 * Stand-in for the store's in-app billing service (Google Play billing, API version 3): the
 * members the app calls, answered by a local store in this process that sells nothing: every
 * purchase is cancelled and no purchase is owned. Only a test's own call (setProduct, setPaid,
 * payAtCheckout) adds a product or marks a purchase paid. The store's purchase screen is not on
 * this host: for a product paid at checkout the store hands out that screen's intent, and the test
 * plays the screen, answering with checkoutResult.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every caller gets one shared in-process LocalStore, which answers the billing calls. Its
 * products come from a catalogue file and from test calls. It sells nothing unless a test marks a
 * product as paid at checkout.
 */
public interface IInAppBillingService {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    class Stub {
        private static final LocalStore STORE = new LocalStore();

        /**
         * Takes a Context, where the Play billing Stub.asInterface takes an IBinder. It returns
         * the same shared store each time and keeps the last caller's application context for
         * purchase intents.
         */
        public static IInAppBillingService asInterface(Context context) {
            STORE._context = context.getApplicationContext();
            return STORE;
        }

        /** Test use only: the user pays for this product at the store's purchase screen. */
        public static void payAtCheckout(String productId) {
            STORE.payAtCheckout(productId);
        }

        /** Test use only: what the purchase screen answers once the user has paid; the user then owns the product. */
        public static Intent checkoutResult(String packageName, String productId) {
            return STORE.checkoutResult(packageName, productId);
        }

        /** Test use only: the store lists this product at this price. */
        public static void setProduct(String productId, String price, long priceAmountMicros, String currencyCode, String description) {
            STORE.setProduct(productId, price, priceAmountMicros, currencyCode, description);
        }

        /** Test use only: the user owns this product, as after a paid purchase. */
        public static void setPaid(String packageName, String productId) {
            STORE.setPaid(packageName, productId);
        }

        /** Test use only: back to the catalogue, with nothing owned. */
        public static void reset() {
            STORE.reset();
        }
    }

    class LocalStore implements IInAppBillingService {
        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;

        private static final java.io.File CATALOGUE = new java.io.File("stubs/store/products.properties");

        private final Map<String, String> _products = new LinkedHashMap<String, String>();
        private final Map<String, String> _owned = new LinkedHashMap<String, String>();
        private final java.util.Set<String> _atCheckout = new java.util.HashSet<String>();
        private Context _context;

        LocalStore() {
            loadCatalogue();
        }

        private void loadCatalogue() {
            if (!CATALOGUE.isFile()) {
                return;
            }
            java.util.Properties catalogue = new java.util.Properties();
            try {
                java.io.Reader reader = new java.io.InputStreamReader(new java.io.FileInputStream(CATALOGUE), "UTF-8");
                try {
                    catalogue.load(reader);
                } finally {
                    reader.close();
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Unreadable " + CATALOGUE, e);
            }
            for (String productId : catalogue.stringPropertyNames()) {
                String[] fields = catalogue.getProperty(productId).split("\\|", -1);
                setProduct(productId, fields[0], Long.parseLong(fields[1]), fields[2], fields[3]);
            }
        }

        synchronized void setProduct(String productId, String price, long priceAmountMicros, String currencyCode, String description) {
            try {
                JSONObject product = new JSONObject();
                product.put("productId", productId);
                product.put("type", "inapp");
                product.put("price", price);
                product.put("price_amount_micros", String.valueOf(priceAmountMicros));
                product.put("price_currency_code", currencyCode);
                product.put("description", description);
                _products.put(productId, product.toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        synchronized void setPaid(String packageName, String productId) {
            try {
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", "local." + productId);
                purchase.put("packageName", packageName);
                purchase.put("productId", productId);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("purchaseToken", "token." + productId);
                _owned.put(productId, purchase.toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        synchronized void payAtCheckout(String productId) {
            _atCheckout.add(productId);
        }

        synchronized Intent checkoutResult(String packageName, String productId) {
            setPaid(packageName, productId);
            Intent result = new Intent();
            result.putExtra("RESPONSE_CODE", RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", _owned.get(productId));
            // The signature is empty, where Google Play signs the purchase data with the
            // developer's key.
            result.putExtra("INAPP_DATA_SIGNATURE", "");
            return result;
        }

        synchronized void reset() {
            _products.clear();
            _owned.clear();
            _atCheckout.clear();
            loadCatalogue();
        }

        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
            for (String id : ids == null ? new ArrayList<String>() : ids) {
                if (_products.containsKey(id)) {
                    details.add(_products.get(id));
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        /**
         * An owned product answers "already owned", one paid at checkout the purchase screen's
         * intent; anything else is a purchase the user cancels.
         */
        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            if (_owned.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            } else if (_atCheckout.contains(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_OK);
                Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            } else {
                // Google Play would offer a purchase screen for any product on sale. Here, an
                // unowned product that is not marked for checkout is answered as cancelled by the
                // user.
                result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            }
            return result;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if ("inapp".equals(type)) {
                for (Map.Entry<String, String> owned : _owned.entrySet()) {
                    items.add(owned.getKey());
                    data.add(owned.getValue());
                    signatures.add("");
                }
            }
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }
    }
}
