/*
 * Wraps PurchaseBilling in a singleton that runs each store operation as connect, act, then
 * disconnect, and reports results to the public listener as JSON strings. Every public operation
 * goes through connectService, which shows a non-cancelable blocker dialog once the billing
 * connection succeeds and then runs the operation. Success callbacks and most error paths call
 * disconnectService, which closes the connection and dismisses that dialog. initPurchase must run
 * first, since it supplies the context used to read alert texts from a JSON asset and the flag
 * that turns dialogs on.
 */
package com.renralia.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.renralia.purchase.billing.PurchaseBilling;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    /**
     * productsJSON and purchasedJSON are PurchaseBilling's JSON objects rendered with toString.
     */
    public interface PurchaseListener {
        void getProductsListener(String productsJSON);

        void checkPurchasedListener(String purchasedJSON);

        void purchasedListener(String productId, String data, String signature, boolean restored);

        void failedListener(int error);
    }

    private interface PurchaseBillingListener {
        void connectServiceListener();
    }

    private static Purchase sPurchaseInstance;
    private Context mContext;
    /**
     * Defaults to false, so no dialog appears until initPurchase sets it.
     */
    private boolean mShowAlert;
    public PurchaseListener listener;
    /**
     * Holds the blocker dialog while a billing request is running; it is null when none is
     * showing.
     */
    private AlertDialog blockerAlert = null;

    private Purchase() {
    }

    /**
     * Lazily creates the single instance; every caller of this method shares the state below.
     */
    public static Purchase sharedManager() {
        if (sPurchaseInstance == null) {
            sPurchaseInstance = new Purchase();
        }

        return sPurchaseInstance;
    }

    public void initPurchase(final Activity activity, boolean showAlert) {
        if (activity == null) {
            PurchaseLogger.logError("PURCHASE_ERROR", "initPurchase:Activity is null");
            return;
        }
        // getPurchaseMessage reads assets through this context; while it is null, every message
        // lookup returns the placeholder text.
        mContext = activity.getApplicationContext();
        PurchaseBilling.sharedManager().initPurchaseBilling(activity);
        mShowAlert = showAlert;
    }

    public void getProducts(final ArrayList<String> productIds, final Activity activity) {
        PurchaseLogger.logDebug("getProducts");
        this.connectService(new PurchaseBillingListener() {
            @Override
            public void connectServiceListener() {
                PurchaseBilling.sharedManager().queryProductDetailsAsync(productIds, new PurchaseBilling.ProductsResponseListener() {
                    @Override
                    public void onProductsResponse(JSONObject productJSON) {
                        // Disconnects before notifying, so the blocker dialog is dismissed before
                        // the host sees the result.
                        disconnectService();
                        if (listener != null) {
                            listener.getProductsListener(productJSON.toString());
                        }
                    }

                    @Override
                    public void onFailedProductsResponse(int error) {
                        // returnError disconnects, passes the code to the listener and shows an
                        // error alert.
                        Purchase.this.returnError(error, activity);
                    }
                });
            }
        }, activity);
    }

    public void checkPurchased(final ArrayList<String> productIds, final Activity activity) {
        PurchaseLogger.logDebug("checkPurchased");

        this.connectService(new PurchaseBillingListener() {
            @Override
            public void connectServiceListener() {
                PurchaseBilling.sharedManager().queryPurchases(productIds, new PurchaseBilling.CheckPurchasedResponseListener() {

                    @Override
                    public void onCheckPurchasedResponse(JSONObject purchasedJSON) {
                        disconnectService();
                        if (listener != null) {
                            listener.checkPurchasedListener(purchasedJSON.toString());
                        }
                    }

                    @Override
                    public void onFailedCheckPurchasedResponse(int error) {
                        Purchase.this.returnError(error, activity);
                    }
                });
            }
        }, activity);

    }

    public void startPurchase(final String productId, final String accountId, final Activity activity) {
        PurchaseLogger.logDebug("startPurchase");

        this.connectService(new PurchaseBillingListener() {
            @Override
            public void connectServiceListener() {
                PurchaseBilling.sharedManager().launchBillingFlow(productId, accountId,
                        activity, new PurchaseBilling.PurchasedResponseListener() {

                            @Override
                            public void onPurchasedResponse(String purchaseJSON, String developerPayload, boolean restore) {
                                Purchase.this.responsePurchased(purchaseJSON, developerPayload, restore, activity);
                            }

                            @Override
                            public void onFailedPurchasedResponse(int error) {
                                Purchase.this.returnError(error, activity);
                            }
                        }
                );
            }
        }, activity);
    }

    public void finishPurchase(final String productId, final boolean consumable, final Activity activity) {
        PurchaseLogger.logDebug("finishPurchase");

        this.connectService(new PurchaseBillingListener() {
            @Override
            public void connectServiceListener() {
                // Only a success callback is given here, so this path closes the connection only
                // when PurchaseBilling reports completion.
                PurchaseBilling.sharedManager().ConsumeAcknowledgePurchase(productId, consumable,
                        new PurchaseBilling.FinishPurchaseResponseListener() {
                            @Override
                            public void onFinishPurchaseResponse() {
                                disconnectService();
                            }
                        });
            }
        }, activity);

    }

    private void connectService(final PurchaseBillingListener purchaseBillingListener, final Activity activity) {
        PurchaseLogger.logDebug("connectService");
        // The connecting text is read from the asset file's CONNECTING entry before the connection
        // attempt starts.
        final String connectMessage = getPurchaseMessage(PurchaseConstants.PURCHASE_CONNECTING_MESSAGE_KEY);
        PurchaseBilling.sharedManager().connectBillingClientService(new PurchaseBilling.BillingClientListener() {
            @Override
            public void stateListener() {
                // The blocker is shown before the operation begins so it covers the whole request;
                // its dismissal depends on the operation later reaching disconnectService.
                Purchase.this.enableBlockerAlert(connectMessage, activity);
                purchaseBillingListener.connectServiceListener();
            }

            @Override
            public void failedListener(int error) {
                // A failed connection never runs the operation.
                Purchase.this.returnError(error, activity);
            }
        });
    }

    private void disconnectService() {
        PurchaseLogger.logDebug("disconnectService");
        PurchaseBilling.sharedManager().disconnectBillingClientService();
        // Error paths also reach this, so it must cope with no dialog showing, which the null
        // check in disableBlockerAlert handles.
        this.disableBlockerAlert();
    }

    private void responsePurchased(String purchaseJSON, String developerPayload, boolean restore, final Activity activity) {
        disconnectService();

        try {
            JSONObject json = new JSONObject(purchaseJSON);
            // optString returns an empty string when productId is absent, so the endsWith check
            // below never sees null.
            String productId = json.optString(PurchaseConstants.PRODUCT_ID_KEY);

            if (listener != null) {
                // The raw purchase JSON fills the data argument, and developerPayload fills the
                // signature argument.
                listener.purchasedListener(productId, purchaseJSON, developerPayload, restore);
            }
            String message = getPurchaseMessage(PurchaseConstants.PURCHASE_PURCHASED_MESSAGE_KEY);

            // A product ID ending in .rew, for example coins.rew, switches the text to the
            // PLAYPOINTS entry.
            if (productId.endsWith(".rew")) {
                message = getPurchaseMessage(PurchaseConstants.PURCHASE_PLAYPOINTS_MESSAGE_KEY);
            }

            // An empty text, from a missing key or an unreadable file, falls back to FINISH.
            this.showConfirmAlert("", (message.length() > 0) ? message : "FINISH", activity);

        } catch (JSONException e) {
            // When the purchase JSON cannot be parsed, the listener is never told of the purchase;
            // the failure is reported as code 0 instead.
            this.returnError(0, activity);
        }
    }

    private void returnError(int error, Activity activity) {
        // When a double start request occurs, SERVICE refrains from disconnecting.
        if (error != PurchaseConstants.PURCHASE_ERROR_DOUBLE_REQUEST) {
            // Skipping this for a double request also leaves the blocker dialog up, since
            // disconnectService is what dismisses it.
            this.disconnectService();
        }

        if (listener != null) {
            listener.failedListener(error);
        }

        // Error codes double as keys into the message file: error 3 looks up the key "3", and
        // ERROR is used when that entry is absent.
        String message = getPurchaseMessage(String.valueOf(error));
        this.showConfirmAlert("", (message.length() > 0) ? message : "ERROR", activity);
    }

    private void enableBlockerAlert(final String message, final Activity activity) {
        if (!mShowAlert) {
            return;
        }
        if (activity == null) {
            PurchaseLogger.logError("PURCHASE_ERROR", "enableBlockerAlert:Activity is null");
            return;
        }
        // Dialogs must be built on the UI thread, so creation is posted there, and blockerAlert is
        // assigned only when the runnable runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                // Not cancelable, so the user cannot close it; only disableBlockerAlert removes
                // it.
                builder.setCancelable(false);
                blockerAlert = builder.create();
                blockerAlert.show();
            }
        });
    }

    private void disableBlockerAlert() {
        if (blockerAlert != null) {
            blockerAlert.dismiss();
            blockerAlert = null;
        }
    }

    private void showConfirmAlert(final String title, final String message, final Activity activity) {
        if (!mShowAlert) {
            return;
        }
        if (activity == null) {
            PurchaseLogger.logError("PURCHASE_ERROR", "showConfirmAlert:Activity is null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String button = getPurchaseMessage(PurchaseConstants.PURCHASE_CONFIRM_BUTTON_KEY);
                if (button.length() <= 0) {
                    button = "OK";
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(title);
                alert.setMessage(message);
                // A null click listener still closes the dialog when the button is pressed, which
                // is the only way out since it is not cancelable.
                alert.setPositiveButton(button, null);
                alert.setCancelable(false);

                AlertDialog dialog = alert.create();
                dialog.show();

            }
        });
    }

    /**
     * Reads and parses the whole asset file on every call. Returns the string under key, or an
     * empty string when the file cannot be read, is not valid JSON or lacks the key; callers treat
     * empty as a signal to use their fallback.
     */
    private String getPurchaseMessage(String key) {
        if (mContext == null) {
            return "Initialization error";
        }

        String message = "";

        BufferedReader reader = null;
        InputStream is = null;

        try {
            is = mContext.getAssets().open(PurchaseConstants.PURCHASE_MESSAGE_FILE);

            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            String json = "";
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, which JSON parsing accepts because line
                // breaks between tokens are only whitespace.
                json += line;
            }

            JSONObject jsonObject = new JSONObject(json);

            // getString throws JSONException for a missing key, so a missing key takes the Format
            // Error path and leaves message empty.
            message = jsonObject.getString(key);

        } catch (IOException e) {
            PurchaseLogger.logError("PURCHASE_ERROR", PurchaseConstants.PURCHASE_MESSAGE_FILE + " Read Error");
        } catch (JSONException e) {
            PurchaseLogger.logError("PURCHASE_ERROR", PurchaseConstants.PURCHASE_MESSAGE_FILE + " Format Error KEY:" + key);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return message;
    }

}
