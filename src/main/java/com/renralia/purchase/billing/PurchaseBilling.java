/*
 * Wraps the billing library's BillingClient in one shared instance and turns its callbacks into
 * simpler listener calls that carry product JSON, ownership maps, receipts or integer error codes.
 * Callers first call initPurchaseBilling to capture the application context, then
 * connectBillingClientService to build and connect the client. Every query, purchase and finish
 * method then works through mBillingClient. Product and ownership lookups each chain two
 * asynchronous queries, in-app first and then subscriptions, into one PurchaseBillingInventory. A
 * purchase stores its listener in mPurchasesUpdatedListener, and onPurchasesUpdated later reports
 * the flow's outcome through that field, so only the most recent flow's listener is held.
 */
package com.renralia.purchase.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.renralia.purchase.PurchaseConstants;
import com.renralia.purchase.PurchaseLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the client's purchase-update callbacks itself, because connectBillingClientService
 * registers this instance as the client's listener.
 */
public class PurchaseBilling implements com.android.billingclient.api.PurchasesUpdatedListener {

  /**
   * The single instance handed out by sharedManager, created on its first call.
   */
  private static PurchaseBilling sPurchaseBillingInstance;
  /**
   * Set once from the activity's application context in initPurchaseBilling, and used to build
   * each BillingClient.
   */
  private Context mContext;
  /**
   * Null until connectBillingClientService builds it, and null again after
   * disconnectBillingClientService. Query and purchase methods call it directly, so a connect must
   * come first.
   */
  private BillingClient mBillingClient;
  /**
   * Listener of the purchase flow most recently started by launchBillingFlow. onPurchasesUpdated
   * and the details failures report to it, so a newer launch replaces the listener an earlier flow
   * would have reported to.
   */
  private PurchasesUpdatedListener mPurchasesUpdatedListener;
  /**
   * Set by the first initPurchaseBilling that gets a non-null activity. Later init calls return
   * early, and connect refuses to run while this is false.
   */
  private boolean mIsInit;
  /**
   * Set when a connection starts and cleared only by disconnect or the first init. A second
   * connect without a disconnect fails with the double-request code, even after the first
   * connection has finished or dropped.
   */
  private boolean mIsConnecting;

  private PurchaseBilling() {}

  public static PurchaseBilling sharedManager() {
    if (sPurchaseBillingInstance == null) {
      sPurchaseBillingInstance = new PurchaseBilling();
    }
    return sPurchaseBillingInstance;
  }

  /**
   * Stores the application context once. A null activity is logged and leaves the instance
   * uninitialised, so a later call with a real activity can still succeed.
   */
  public void initPurchaseBilling(Activity activity) {
    // check if activity is null when initializing
    if (activity == null) {
      PurchaseLogger.logError("PURCHASE_ERROR", "initPurchaseBilling:Activity is null");
      return;
    }

    if (mIsInit) {
      return;
    }
    mContext = activity.getApplicationContext();
    mIsInit = true;
    // Clears the flag so a connect is allowed straight after the first init.
    mIsConnecting = false;
  }

  /**
   * Looks up the given ids as both in-app products and subscriptions and returns a JSON object
   * keyed by product id, each entry holding price, description and title. For example, ids [a, b]
   * where only a exists yield an object with a key "a" only. The details chain only ever fails
   * with code 0, and a JSON error also gives 0, so every failure reaches the caller as 0.
   */
  public void queryProductDetailsAsync(
      ArrayList<String> productIds, final ProductsResponseListener productsResponseListener) {
    PurchaseLogger.logDebug("queryProductDetailsAsync");
    querySkuDetailsInappSubsAsync(
        productIds,
        new ProductDetailsInappSubsResponseListener() {
          @Override
          public void onProductDetailsResponse(PurchaseBillingInventory productDetailsInventory) {
            try {
              // Convert to JSON and Callback details for unity
              productDetailsInventory.addProductDetailsToJson(
                  productDetailsInventory.getProductDetailsList());
              productsResponseListener.onProductsResponse(
                  productDetailsInventory.getProductDetailsJson());
            } catch (JSONException e) {
              productsResponseListener.onFailedProductsResponse(0);
            }
          }

          @Override
          public void onFailedProductDetailsResponse(int errorCode) {
            productsResponseListener.onFailedProductsResponse(errorCode);
          }
        });
  }

  /**
   * Builds one product entry per id, all of the same type, and issues a single details query. The
   * BillingResult and the result are forwarded unchanged to the given listener. An empty id list
   * still builds a query, with an empty product list.
   */
  private void queryProductDetailsAsync(
      final List<String> productIds,
      final String productType,
      final ProductDetailsResponseListener productDetailsResponseListener) {
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String productId : productIds) {
      products.add(
          QueryProductDetailsParams.Product.newBuilder()
              .setProductId(productId)
              .setProductType(productType)
              .build());
    }
    QueryProductDetailsParams queryProductDetailsParams =
        QueryProductDetailsParams.newBuilder().setProductList(products).build();
    mBillingClient.queryProductDetailsAsync(
        queryProductDetailsParams,
        new ProductDetailsResponseListener() {
          @Override
          public void onProductDetailsResponse(
              BillingResult billingResult,
              QueryProductDetailsResult queryProductDetailsResult) {
            productDetailsResponseListener.onProductDetailsResponse(
                billingResult, queryProductDetailsResult);
          }
        });
  }

  /**
   * Queries the ids as in-app products, then, inside that callback, as subscriptions. Both sets
   * land in one inventory and the listener fires once, after the second answer. A negative
   * response code from either step reports failure code 0 and stops. Any other code goes on to add
   * whatever details list came back.
   */
  private void querySkuDetailsInappSubsAsync(
      final List<String> productIds,
      final ProductDetailsInappSubsResponseListener productDetailsInappSubsResponseListener) {
    queryProductDetailsAsync(
        productIds,
        BillingClient.ProductType.INAPP,
        new ProductDetailsResponseListener() {
          @Override
          public void onProductDetailsResponse(
              BillingResult billingResult,
              QueryProductDetailsResult queryProductDetailsResult) {
            int responseCode = billingResult.getResponseCode();

            // Only negative codes count as failure here. For example, a code of 2 goes on to the
            // subscription query.
            if (responseCode < 0) {
              productDetailsInappSubsResponseListener.onFailedProductDetailsResponse(0);
              return;
            }

            // The nested subscription callback captures this inventory and adds its own details to
            // it before reporting.
            final PurchaseBillingInventory productDetailsInventory =
                new PurchaseBillingInventory();
            productDetailsInventory.addProductDetails(
                queryProductDetailsResult.getProductDetailsList());
            queryProductDetailsAsync(
                productIds,
                BillingClient.ProductType.SUBS,
                new ProductDetailsResponseListener() {
                  @Override
                  public void onProductDetailsResponse(
                      BillingResult billingResult,
                      QueryProductDetailsResult queryProductDetailsResult) {
                    int responseCode = billingResult.getResponseCode();

                    if (responseCode < 0) {
                      productDetailsInappSubsResponseListener.onFailedProductDetailsResponse(0);
                      return;
                    }

                    productDetailsInventory.addProductDetails(
                        queryProductDetailsResult.getProductDetailsList());
                    productDetailsInappSubsResponseListener.onProductDetailsResponse(
                        productDetailsInventory);
                  }
                });
          }
        });
  }

  /**
   * Reports ownership for each requested id as a JSON object of booleans. For example, ids [a, b]
   * with only a owned give {"a": true, "b": false}. Ownership merges the in-app and subscription
   * purchase queries whatever their purchase state, so a pending purchase also counts as owned. A
   * JSON error reports code 101.
   */
  public void queryPurchases(
      ArrayList<String> productIds,
      CheckPurchasedResponseListener checkPurchasedResponseListener) {
    PurchaseLogger.logDebug("queryPurchases");
    // Query the user's already-owned in-app products and subscriptions.
    queryPurchasesAlreadyOwnedAsync(
        productIds,
        new PurchaseInappSubsResponseListener() {
          @Override
          public void onQueryPurchasesResponse(final PurchaseBillingInventory purchaseInventory) {
            JSONObject ownedJSON = new JSONObject();
            try {
              for (String productId : productIds) {
                ownedJSON.put(productId, purchaseInventory.hasPurchase(productId));
              }
              checkPurchasedResponseListener.onCheckPurchasedResponse(ownedJSON);
            } catch (JSONException e) {
              checkPurchasedResponseListener.onFailedCheckPurchasedResponse(101);
            }
          }
        });
  }

  /**
   * Fetches the user's purchases of one product type and keeps only those whose first product id
   * is in productIds, in productIds order. The listener always receives the original
   * BillingResult. On a non-OK code or an empty result the list is empty, not null. An id listed
   * twice in productIds adds the same purchase twice.
   */
  private void queryPurchasesAsync(
      final List<String> productIds,
      String productType,
      final PurchasesResponseListener purchasesResponseListener) {
    // Created before the query so the callback can fill it; it is what the listener receives even
    // when nothing matched.
    final List<Purchase> purchaseAlreadyOwnedList = new ArrayList<>();
    mBillingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(productType).build(),
        new PurchasesResponseListener() {
          @Override
          public void onQueryPurchasesResponse(
              BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
              for (String productId : productIds) {
                for (Purchase purchase : purchases) {
                  if (productId.equals(purchase.getProducts().get(0))) {
                    purchaseAlreadyOwnedList.add(purchase);
                  }
                }
              }
            }
            purchasesResponseListener.onQueryPurchasesResponse(
                billingResult, purchaseAlreadyOwnedList);
          }
        });
  }

  /**
   * Runs the in-app purchase query, then the subscription query inside its callback, and merges
   * both filtered lists into one inventory. Both BillingResults are ignored, so a failed query
   * adds an empty list and looks the same as owning nothing.
   */
  private void queryPurchasesAlreadyOwnedAsync(
      final List<String> productIds,
      final PurchaseInappSubsResponseListener purchaseInappSubsResponseListener) {
    queryPurchasesAsync(
        productIds,
        BillingClient.ProductType.INAPP,
        new PurchasesResponseListener() {
          @Override
          public void onQueryPurchasesResponse(
              BillingResult billingResult, List<Purchase> purchases) {
            final PurchaseBillingInventory purchaseInventory = new PurchaseBillingInventory();
            purchaseInventory.addPurchase(purchases);
            queryPurchasesAsync(
                productIds,
                BillingClient.ProductType.SUBS,
                new PurchasesResponseListener() {
                  @Override
                  public void onQueryPurchasesResponse(
                      BillingResult billingResult, List<Purchase> purchases) {
                    purchaseInventory.addPurchase(purchases);
                    purchaseInappSubsResponseListener.onQueryPurchasesResponse(purchaseInventory);
                  }
                });
          }
        });
  }

  /**
   * Starts a purchase for productId and reduces the outcome for the caller. A PURCHASED purchase
   * with a receipt and a signature gives onPurchasedResponse. An empty receipt gives 3, an empty
   * signature gives 1, and a PENDING purchase gives 60. restore is true when the product was
   * already owned and no flow was launched. Any other purchase state reaches neither callback.
   */
  public void launchBillingFlow(
      final String productId,
      final String uniqueId,
      final Activity activity,
      final PurchasedResponseListener purchasedResponseListener) {
    launchBillingFlow(
        productId,
        uniqueId,
        activity,
        new PurchasesUpdatedListener() {
          @Override
          public void onPurchasesUpdated(
              final PurchaseBillingInventory purchaseInventory, boolean restore) {
            // Every branch below reads the purchase stored under productId in the inventory it was
            // given.
            PurchaseLogger.logDebug(
                String.format(
                    "launchBillingFlow:purchaseInventory.getPurchase(productId).getOriginalJson=%s",
                    purchaseInventory.getPurchase(productId).getOriginalJson()));
            PurchaseLogger.logDebug(
                String.format(
                    "launchBillingFlow:purchaseInventory.getPurchase(productId).getSignature=%s",
                    purchaseInventory.getPurchase(productId).getSignature()));
            PurchaseLogger.logDebug(String.format("launchBillingFlow:restore=%s", restore));

            // check if purchase is in correct state for verification. if not, call failed callback.
            if (purchaseInventory.getPurchase(productId).getPurchaseState()
                == Purchase.PurchaseState.PURCHASED) {
              if (purchaseInventory.getPurchase(productId).getOriginalJson().isEmpty()) {
                // check for empty receipt
                purchasedResponseListener.onFailedPurchasedResponse(3);
              } else if (purchaseInventory.getPurchase(productId).getSignature().isEmpty()) {
                // check for empty signature
                purchasedResponseListener.onFailedPurchasedResponse(1);
              } else {
                purchasedResponseListener.onPurchasedResponse(
                    purchaseInventory.getPurchase(productId).getOriginalJson(),
                    purchaseInventory.getPurchase(productId).getSignature(),
                    restore);
              }
              // check if purchase requires approval
            } else if (purchaseInventory.getPurchase(productId).getPurchaseState()
                == Purchase.PurchaseState.PENDING) {
              PurchaseLogger.logInfo(
                  "PURCHASE_PENDING",
                  "onPurchasesUpdated() - purchase pending flow : "
                      + purchaseInventory.getPurchase(productId).getPurchaseState());
              purchasedResponseListener.onFailedPurchasedResponse(60);
            }
          }

          @Override
          public void onFailedPurchasesUpdated(int errorCode) {
            purchasedResponseListener.onFailedPurchasedResponse(errorCode);
          }
        });
  }

  /**
   * Registers the listener, then checks ownership first, so an owned product is reported at once
   * as a restore. Otherwise it fetches the product's details and launches the billing UI on the
   * given activity. The purchase outcome arrives later through onPurchasesUpdated.
   */
  private void launchBillingFlow(
      final String productId,
      final String uniqueId,
      final Activity activity,
      final PurchasesUpdatedListener purchasesUpdatedListener) {
    PurchaseLogger.logDebug("launchBillingFlow");
    // Stored before any query, so onPurchasesUpdated and the failure paths below that go through
    // the field report to this flow's listener.
    mPurchasesUpdatedListener = purchasesUpdatedListener;
    // Check if the user has already purchased.
    queryPurchasesAlreadyOwnedAsync(
        Arrays.asList(productId),
        new PurchaseInappSubsResponseListener() {
          @Override
          public void onQueryPurchasesResponse(PurchaseBillingInventory purchaseInventory) {
            // Process the result.
            if (purchaseInventory.hasPurchase(productId)) {
              // An owned product, whether purchased or pending, skips the flow and goes straight
              // to the listener with restore set to true.
              purchasesUpdatedListener.onPurchasesUpdated(purchaseInventory, true);
            } else {
              // Get product details from Billing Library.
              querySkuDetailsInappSubsAsync(
                  Arrays.asList(productId),
                  new ProductDetailsInappSubsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(
                        PurchaseBillingInventory productDetailsInventory) {
                      // An id that neither details query returned fails with code 1.
                      if (!productDetailsInventory.hasDetails(productId)) {
                        mPurchasesUpdatedListener.onFailedPurchasesUpdated(1);
                        return;
                      }
                      // Stays null for in-app products, which are built without an offer token
                      // below.
                      String offerToken = null;
                      if (BillingClient.ProductType.SUBS.equals(
                          productDetailsInventory.getProductDetails(productId).getProductType())) {
                        // subscriptions use the first offer
                        offerToken =
                            productDetailsInventory
                                .getProductDetails(productId)
                                .getSubscriptionOfferDetails()
                                .get(0)
                                .getOfferToken();
                      }
                      List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                          new ArrayList<>();
                      // "subs" is the value of the SUBS constant checked above, so offerToken is
                      // non-null only on this branch.
                      if ("subs".equals(
                          productDetailsInventory.getProductDetails(productId).getProductType())) {
                        productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(
                                    productDetailsInventory.getProductDetails(productId))
                                .setOfferToken(offerToken)
                                .build());
                      } else {
                        productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(
                                    productDetailsInventory.getProductDetails(productId))
                                .build());
                      }
                      // uniqueId is sent with the purchase as the account identifier on the flow
                      // parameters.
                      BillingFlowParams billingFlowParams =
                          BillingFlowParams.newBuilder()
                              .setProductDetailsParamsList(productDetailsParamsList)
                              .setObfuscatedAccountId(uniqueId)
                              .build();

                      // Shows the purchase UI; the outcome is delivered to onPurchasesUpdated, not
                      // returned here.
                      mBillingClient.launchBillingFlow(activity, billingFlowParams);
                    }

                    @Override
                    public void onFailedProductDetailsResponse(int errorCode) {
                      mPurchasesUpdatedListener.onFailedPurchasesUpdated(errorCode);
                    }
                  });
            }
          }
        });
  }

  /**
   * Finishes an owned purchase. A PURCHASED in-app product with consumable true is consumed so it
   * can be bought again. Other PURCHASED cases, where consumable is false or the product is a
   * subscription, are acknowledged. Details are fetched first to learn the product type, then
   * ownership is checked. Finish is signalled after consume, acknowledge, pending and not-owned
   * outcomes, even when the billing call fails. A failed details lookup only logs.
   */
  public void ConsumeAcknowledgePurchase(
      final String productId,
      final boolean consumable,
      final FinishPurchaseResponseListener finishPurchaseResponseListener) {
    PurchaseLogger.logDebug("ConsumeAcknowledgePurchase");
    querySkuDetailsInappSubsAsync(
        Arrays.asList(productId),
        new ProductDetailsInappSubsResponseListener() {
          @Override
          public void onProductDetailsResponse(
              final PurchaseBillingInventory productDetailsInventory) {
            queryPurchasesAlreadyOwnedAsync(
                Arrays.asList(productId),
                new PurchaseInappSubsResponseListener() {
                  @Override
                  public void onQueryPurchasesResponse(
                      final PurchaseBillingInventory purchaseInventory) {
                    if (purchaseInventory.hasPurchase(productId)) {
                      PurchaseLogger.logDebug(
                          String.format(
                              "ConsumeAcknowledgePurchase:purchaseInventory.getPurchase(productId).getProducts=%s",
                              purchaseInventory.getPurchase(productId).getProducts().get(0)));
                      PurchaseLogger.logDebug(
                          String.format(
                              "ConsumeAcknowledgePurchase:purchaseInventory.getPurchase(productId).getPurchaseState=%s",
                              purchaseInventory.getPurchase(productId).getPurchaseState()));
                      PurchaseLogger.logDebug(
                          String.format(
                              "ConsumeAcknowledgePurchase:purchaseInventory.getPurchase(productId).isAcknowledged=%s",
                              purchaseInventory.getPurchase(productId).isAcknowledged()));

                      // only purchased items are consumed or acknowledged
                      if (purchaseInventory.getPurchase(productId).getPurchaseState()
                          == Purchase.PurchaseState.PURCHASED) {
                        if (consumable
                            && productDetailsInventory
                                .getProductDetails(productId)
                                .getProductType()
                                .equals("inapp")) {
                          consumeAsync(
                              purchaseInventory.getPurchase(productId).getPurchaseToken(),
                              new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(
                                    BillingResult billingResult,
                                    String purchaseToken) {
                                  int responseCode = billingResult.getResponseCode();
                                  // Negative codes are only logged; the finish callback runs
                                  // whatever the code.
                                  if (responseCode < 0) {
                                    PurchaseLogger.logError(
                                        "PURCHASE_ERROR_CONSUME", String.valueOf(1));
                                  }
                                  finishPurchaseResponseListener.onFinishPurchaseResponse();
                                }
                              });
                        } else if (!consumable
                            || productDetailsInventory
                                .getProductDetails(productId)
                                .getProductType()
                                .equals("subs")) {
                          acknowledgePurchase(
                              purchaseInventory.getPurchase(productId).getPurchaseToken(),
                              new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(
                                    BillingResult billingResult) {
                                  int responseCode = billingResult.getResponseCode();
                                  // Handled like the consume result: a negative code is logged and
                                  // finish is signalled either way.
                                  if (responseCode < 0) {
                                    PurchaseLogger.logError(
                                        "PURCHASE_ERROR_ACKNOWLEDGE", String.valueOf(1));
                                  }
                                  finishPurchaseResponseListener.onFinishPurchaseResponse();
                                }
                              });
                        }
                      } else if (purchaseInventory.getPurchase(productId).getPurchaseState()
                          == Purchase.PurchaseState.PENDING) {
                        // Pending purchases are left as they are and logged with 60, the same code
                        // the purchase flow uses for a pending state.
                        PurchaseLogger.logInfo("PURCHASE_ERROR_PENDING", String.valueOf(60));
                        finishPurchaseResponseListener.onFinishPurchaseResponse();
                      }
                    } else {
                      // No owned purchase under this id, so it logs and still signals finish.
                      PurchaseLogger.logError("PURCHASE_ERROR_UNKNOWN", String.valueOf(1));
                      finishPurchaseResponseListener.onFinishPurchaseResponse();
                    }
                  }
                });
          }

          @Override
          public void onFailedProductDetailsResponse(int errorCode) {
            // Only logged; finishPurchaseResponseListener is not called on this path.
            PurchaseLogger.logError("PURCHASE_ERROR_UNKNOWN", String.valueOf(1));
          }
        });
  }

  /**
   * Client callback for purchase updates, translated for mPurchasesUpdatedListener. OK with
   * purchases wraps them in a fresh inventory with restore false. OK with an empty list, or any
   * code not handled below, gives 1. A user cancel gives the cancelled constant. Already-owned
   * passes the library's ITEM_ALREADY_OWNED code through unchanged. A launch must have set the
   * listener before this runs.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    PurchaseLogger.logDebug("onPurchasesUpdated");
    int resultCode = billingResult.getResponseCode();

    if (resultCode == BillingClient.BillingResponseCode.OK) {
      if (!purchases.isEmpty()) {
        PurchaseBillingInventory purchaseInventory = new PurchaseBillingInventory();
        purchaseInventory.addPurchase(purchases);
        mPurchasesUpdatedListener.onPurchasesUpdated(purchaseInventory, false);
      } else {
        mPurchasesUpdatedListener.onFailedPurchasesUpdated(1);
      }
    } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
      // Handle an error caused by a user cancelling the purchase flow.
      PurchaseLogger.logDebug(
          "onPurchasesUpdated() - user cancelled the purchase flow - skipping: " + resultCode);
      mPurchasesUpdatedListener.onFailedPurchasesUpdated(PurchaseConstants.PURCHASE_ERROR_PAYMENT_CANCELLED);
    } else if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      // Handle an error caused by the item being already owned.
      PurchaseLogger.logInfo(
          "PURCHASE_ALREADY_OWNED",
          "onPurchasesUpdated() - user owned the purchase flow: " + resultCode);
      mPurchasesUpdatedListener.onFailedPurchasesUpdated(
          BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
    } else {
      // Handle any other error codes.
      PurchaseLogger.logError(
          "PURCHASE_ERROR_UNKNOWN",
          "onPurchasesUpdated() got unknown resultCode: " + resultCode);
      mPurchasesUpdatedListener.onFailedPurchasesUpdated(1);
    }
  }

  /**
   * Builds consume parameters from the token and forwards the client's response unchanged.
   */
  private void consumeAsync(
      final String purchaseToken, final ConsumeResponseListener consumeResponseListener) {
    PurchaseLogger.logDebug("consumeAsync");

    ConsumeParams.Builder consumeParams =
        ConsumeParams.newBuilder().setPurchaseToken(purchaseToken);
    mBillingClient.consumeAsync(
        consumeParams.build(),
        new ConsumeResponseListener() {
          @Override
          public void onConsumeResponse(
              BillingResult billingResult, String purchaseToken) {
            consumeResponseListener.onConsumeResponse(billingResult, purchaseToken);
          }
        });
  }

  /**
   * Builds acknowledge parameters from the token and forwards the client's result unchanged.
   */
  private void acknowledgePurchase(
      final String purchaseToken,
      final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
    PurchaseLogger.logDebug("acknowledgePurchase");
    AcknowledgePurchaseParams.Builder params =
        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken);
    mBillingClient.acknowledgePurchase(
        params.build(),
        new AcknowledgePurchaseResponseListener() {
          @Override
          public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(billingResult);
          }
        });
  }

  /**
   * Needs a prior init and rejects a second call while mIsConnecting is set. Each accepted call
   * builds a new BillingClient, with pending one-time purchases enabled and this object as the
   * purchase listener, then starts the connection. A successful setup calls stateListener. A
   * failed setup gives the unknown-error constant, and a later disconnection gives the network
   * constant, so failedListener can fire after stateListener.
   */
  public void connectBillingClientService(final BillingClientListener billingClientStateListener) {
    PurchaseLogger.logDebug("connectBillingClientService");
    if (!mIsInit) {
      billingClientStateListener.failedListener(PurchaseConstants.PURCHASE_ERROR_INIT);
      return;
    }

    if (mIsConnecting) {
      billingClientStateListener.failedListener(PurchaseConstants.PURCHASE_ERROR_DOUBLE_REQUEST);
      return;
    }
    // Set before the client exists, so a call made while setup is in progress is rejected.
    mIsConnecting = true;

    // Enabling this lets one-time purchases arrive in the PENDING state that launchBillingFlow and
    // ConsumeAcknowledgePurchase handle.
    PendingPurchasesParams pendingPurchasesParams =
        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

    mBillingClient =
        BillingClient.newBuilder(mContext)
            .enablePendingPurchases(pendingPurchasesParams)
            .setListener(this)
            .build();

    mBillingClient.startConnection(
        new BillingClientStateListener() {
          @Override
          public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              billingClientStateListener.stateListener();
            } else {
              billingClientStateListener.failedListener(PurchaseConstants.PURCHASE_ERROR_UNKNOWN);
            }
          }

          @Override
          public void onBillingServiceDisconnected() {
            billingClientStateListener.failedListener(PurchaseConstants.PURCHASE_ERROR_NETWORK);
          }
        });
  }

  /**
   * Ends and drops the client and allows a new connect; it does nothing if no client was built.
   * mIsInit stays set, so init is not needed again.
   */
  public void disconnectBillingClientService() {
    PurchaseLogger.logDebug("disconnectBillingClientService");
    if (mBillingClient != null) {
      mBillingClient.endConnection();
      mBillingClient = null;
      mIsConnecting = false;
    }
  }

  /**
   * Internal result channel of a purchase flow. restore tells whether the purchase was found
   * already owned rather than bought in this flow.
   */
  private interface PurchasesUpdatedListener {
    void onPurchasesUpdated(PurchaseBillingInventory productDetailsInventory, boolean restore);

    void onFailedPurchasesUpdated(int errorCode);
  }

  public interface ProductsResponseListener {
    void onProductsResponse(JSONObject detailsJSON);

    void onFailedProductsResponse(int errorCode);
  }

  public interface PurchasedResponseListener {
    void onPurchasedResponse(String receipt, String signature, boolean restore);

    void onFailedPurchasedResponse(int errorCode);
  }

  public interface CheckPurchasedResponseListener {
    void onCheckPurchasedResponse(JSONObject ownedJSON);

    void onFailedCheckPurchasedResponse(int errorCode);
  }

  /**
   * stateListener signals a ready client; failedListener carries one of the PurchaseConstants
   * error codes.
   */
  public interface BillingClientListener {
    void stateListener();

    void failedListener(int errorCode);
  }

  /**
   * Signals that finishing is over; it carries no outcome.
   */
  public interface FinishPurchaseResponseListener {
    void onFinishPurchaseResponse();
  }

  /**
   * Receives in-app and subscription purchases merged. It has no failure callback because query
   * errors become empty results.
   */
  private interface PurchaseInappSubsResponseListener {
    void onQueryPurchasesResponse(PurchaseBillingInventory purchaseInventory);
  }

  private interface PurchaseHistoryInappSubsResponseListener {
    void onPurchaseHistoryResponse(PurchaseBillingInventory purchaseInventory);

    void onFailedPurchaseHistoryResponse(int errorCode);
  }

  /**
   * Failures from the details chain arrive here as code 0.
   */
  private interface ProductDetailsInappSubsResponseListener {
    void onProductDetailsResponse(PurchaseBillingInventory productDetailsInventory);

    void onFailedProductDetailsResponse(int errorCode);
  }
}
