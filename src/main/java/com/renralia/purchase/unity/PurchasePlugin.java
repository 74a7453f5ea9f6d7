/*
 * Bridges the Purchase manager singleton to Unity: Unity calls the public methods with a target
 * object name, and results come back as JSON strings through UnityPlayer.UnitySendMessage. The
 * constructor installs one listener on Purchase.sharedManager(), so a plugin must be constructed
 * before any request whose result it should forward. getProducts, checkPurchased and startPurchase
 * store the target name in callbackObject, which every callback reads, so the most recent of those
 * calls decides which Unity object receives each later result. The request methods post their work
 * to the current activity's UI thread and return at once.
 */
package com.renralia.purchase.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.renralia.purchase.Purchase;
import com.renralia.purchase.PurchaseConstants;
import com.renralia.purchase.PurchaseLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main execution is performed by the PurchasePlugin class.
 */
public class PurchasePlugin {
	private final String CALLBACK_METHOD_GETPRODUCTS 	= "CallBackGetProducts";
	private final String CALLBACK_METHOD_CHECKPURCHASED	= "CallBackCheckPurchased";
	private final String CALLBACK_METHOD_PURCHASED 	 	= "CallBackPurchased";
	private final String CALLBACK_METHOD_FAILED 	 	= "CallBackFailed";

	/**
	 * Name of the Unity object that every callback is sent to. It starts empty, each request that
	 * takes an objectName overwrites it, and initPurchase and finishPurchase leave it unchanged.
	 */
	private String callbackObject = "";

	/**
	 * Purchase基本処理
	 */
	public PurchasePlugin() {
		// Assigning the field replaces any listener the shared manager held before, so the last
		// PurchasePlugin constructed is the one whose callbacks are installed.
		Purchase.sharedManager().listener = new Purchase.PurchaseListener() {
			@Override
			public void getProductsListener(String results) {
				PurchaseLogger.logDebug(String.format("getProductsListener:%s", results));

				// If results is not a JSON object, the parse exception is swallowed and an empty
				// object {} is still sent. Otherwise a result such as {a:1} goes out as
				// {products:{a:1}}.
				JSONObject jsonObj = new JSONObject();
				try {
					JSONObject jsonResults = new JSONObject(results);
					jsonObj.put("products", jsonResults);
				} catch (JSONException e) {}

				UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_METHOD_GETPRODUCTS, jsonObj.toString());
			}

			@Override
			public void checkPurchasedListener(String results) {
				PurchaseLogger.logDebug(String.format("checkPurchasedListener:%s", results));

				// Wraps the result the same way as getProductsListener but under the key results;
				// a parse failure still sends {}.
				JSONObject jsonObj = new JSONObject();
				try {
					JSONObject jsonResults = new JSONObject(results);
					jsonObj.put("results", jsonResults);
				} catch (JSONException e) {}

				UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_METHOD_CHECKPURCHASED, jsonObj.toString());
			}

			@Override
			public void purchasedListener(String productId, String purchaseData, String dataSignature, boolean restore) {
				PurchaseLogger.logDebug(String.format("purchasedListener:productId=%s, purchaseData=%s, dataSignature=%s, restore=%b",
						productId, purchaseData, dataSignature, restore));

				// Flattens the four arguments into one object, e.g. productId p1 with restore
				// false gives {productId:p1, purchaseData:…, dataSignature:…, restore:false}.
				JSONObject results = new JSONObject();
				try {
					results.put("productId", productId);
					results.put("purchaseData", purchaseData);
					results.put("dataSignature", dataSignature);
					results.put("restore", restore);
				}catch (JSONException e) {}

				UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_METHOD_PURCHASED, results.toString());
			}

			@Override
			public void failedListener(int errorCode) {
				// Failures from the manager reuse returnFailed, so they reach Unity in the same
				// form as the input errors raised below.
				returnFailed(errorCode);
			}
        };
    }

    /**
     * Purchase初期化
     */
    public void initPurchase(boolean isTestMode) {
		// Runs on the caller's thread, unlike the other requests, and does not change
		// callbackObject.
		Activity activity = UnityPlayer.currentActivity;
		Purchase.sharedManager().initPurchase(activity, isTestMode);
    }

    /**
     * Products取得
     */
    public void getProducts(final String productIds, final String objectName) {

		final Activity activity = UnityPlayer.currentActivity;
		// Set before posting, so the name is already in place when the UI-thread work runs or
		// reports an input failure. A later request can replace it before the result arrives.
		callbackObject = objectName;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//productIdsのJSONArrayをリストに格納
				ArrayList<String> pids = new ArrayList<String>();
				try {
					// productIds must be a JSON array string, e.g. [a,b] becomes the list a, b. On
					// a parse error Unity gets CallBackFailed with PURCHASE_ERROR_INPUT, and the
					// manager is not called.
					JSONArray array = new JSONArray(productIds);
					for (int i=0; i < array.length(); i++) {
						pids.add(array.getString(i));
					}
				}
				catch (JSONException e) {
					returnFailed(PurchaseConstants.PURCHASE_ERROR_INPUT);
					return;
				}

				Purchase.sharedManager().getProducts(pids, activity);
			}
		});
	}

	/**
	 * Purchased確認
	 */
	public void checkPurchased(final String productIds, final String objectName) {

		final Activity activity = UnityPlayer.currentActivity;
		callbackObject = objectName;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//productIdsのJSONArrayをリストに格納
				ArrayList<String> pids = new ArrayList<String>();
				try {
					// Uses the same parsing and failure path as getProducts.
					JSONArray array = new JSONArray(productIds);
					for (int i=0; i < array.length(); i++) {
						pids.add(array.getString(i));
					}
				}
				catch (JSONException e) {
					returnFailed(PurchaseConstants.PURCHASE_ERROR_INPUT);
					return;
				}
				Purchase.sharedManager().checkPurchased(pids, activity);
			}
		});
	}

	/**
	 * Purchase開始
	 */
	public void startPurchase(final String productId, final String uniqueId, final String objectName) {
		final Activity activity = UnityPlayer.currentActivity;
		callbackObject = objectName;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Purchase.sharedManager().startPurchase(productId, uniqueId, activity);
			}
		});
	}

	/**
	 * Purchase完了
	 */
	public void finishPurchase(final String productId, final boolean consumable) {
		final Activity activity = UnityPlayer.currentActivity;

		// Takes no objectName, so any callback this triggers goes to whichever object the last
		// request set.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Purchase.sharedManager().finishPurchase(productId, consumable, activity);
			}
		});
	}

	/**
	 * 失敗コールバック
	 */
	private void returnFailed(int errorCode) {
		// Sends {errorCode:n} to CallBackFailed on the current callbackObject. Both the listener
		// and the input checks on the UI thread use it.
		JSONObject results = new JSONObject();
		try {
			results.put("errorCode", errorCode);
		}catch (JSONException e) {}

		UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_METHOD_FAILED, results.toString());
	}
}
