/*
 * Collects product details and purchases from billing queries. Each kind is kept both as a list in
 * insertion order and as a map keyed by product id, so callers can test and fetch by id. Details
 * can also be rendered into a JSON object of price, description and title per product id. Repeated
 * add calls build up the same instance, which is how in-app and subscription results are merged.
 */
package com.renralia.purchase.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fresh instance is made for each query chain and filled by the add methods; nothing is ever
 * removed.
 */
public class PurchaseBillingInventory {

  public static final String SKU_KEY_PRICE_NAME = "price";

  public static final String SKU_KEY_DESCRIPTION_NAME = "description";

  public static final String SKU_KEY_TITLE_NAME = "title";

  /**
   * A later entry with the same product id replaces the earlier one, while the list keeps both.
   */
  private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
  /**
   * Keyed by each purchase's first product id only.
   */
  private Map<String, Purchase> mPurchaseMap = new HashMap<>();
  /**
   * Filled only by addProductDetailsToJson, not by addProductDetails.
   */
  private JSONObject mProductDetailsJson = new JSONObject();

  private List<ProductDetails> mProductDetailsList = new ArrayList<>();
  private List<Purchase> mPurchaseList = new ArrayList<>();

  public PurchaseBillingInventory() {}

  public JSONObject getProductDetailsJson() {
    return mProductDetailsJson;
  }

  public List<ProductDetails> getProductDetailsList() {
    return mProductDetailsList;
  }

  public ProductDetails getProductDetails(String productId) {
    return mProductDetailsMap.get(productId);
  }

  public Purchase getPurchase(String productId) {
    return mPurchaseMap.get(productId);
  }

  public List<Purchase> getPurchaseList() {
    return mPurchaseList;
  }

  public boolean hasDetails(String productId) {
    return mProductDetailsMap.containsKey(productId);
  }

  public boolean hasPurchase(String productId) {
    return mPurchaseMap.containsKey(productId);
  }

  /**
   * Adds one entry per details object and overwrites an id already present. In-app items take the
   * one-time offer's formatted price. Anything else takes the first pricing phase of the first
   * subscription offer, so an offer that starts with an introductory phase shows that price.
   */
  public void addProductDetailsToJson(List<ProductDetails> productDetailsList) throws JSONException {
    JSONObject productDetailsJson;
    for (ProductDetails productDetails : productDetailsList) {
      productDetailsJson = new JSONObject();
      String price = null;
      if (BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
        price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
      } else {
        price =
            productDetails
                .getSubscriptionOfferDetails()
                .get(0)
                .getPricingPhases()
                .getPricingPhaseList()
                .get(0)
                .getFormattedPrice();
      }
      productDetailsJson.put(SKU_KEY_PRICE_NAME, price);
      productDetailsJson.put(SKU_KEY_DESCRIPTION_NAME, productDetails.getDescription());
      productDetailsJson.put(SKU_KEY_TITLE_NAME, productDetails.getTitle());
      mProductDetailsJson.put(productDetails.getProductId(), productDetailsJson);
    }
  }

  public void addProductDetails(List<ProductDetails> productDetailsList) {
    mProductDetailsList.addAll(productDetailsList);
    for (ProductDetails productDetails : productDetailsList) {
      mProductDetailsMap.put(productDetails.getProductId(), productDetails);
    }
  }

  /**
   * A multi-product purchase can be found only under its first product id.
   */
  public void addPurchase(List<Purchase> purchaseList) {
    mPurchaseList.addAll(purchaseList);
    for (Purchase purchase : purchaseList) {
      mPurchaseMap.put(purchase.getProducts().get(0), purchase);
    }
  }
}
