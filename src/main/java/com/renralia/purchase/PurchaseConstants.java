/*
 * Holds the integer error codes passed to failedListener, the keys read from the alert-text asset
 * file, that file's name and JSON field names for purchase data. The error codes also act as
 * message keys, because returnError looks up String.valueOf(code).
 */
package com.renralia.purchase;

public class PurchaseConstants {

	public static final int PURCHASE_ERROR_UNKNOWN = 1;
	public static final int PURCHASE_ERROR_PAYMENT_CANCELLED = 3;
	public static final int PURCHASE_ERROR_NETWORK = 0;
	public static final int PURCHASE_ERROR_ITEM_ALREADY_OWNED = 7;
	public static final int PURCHASE_ERROR_STATE_PENDING = 60;
	public static final int PURCHASE_ERROR_INIT = 100;
	public static final int PURCHASE_ERROR_INPUT = 101;
	/**
	 * The only code for which returnError keeps the billing connection open.
	 */
	public static final int PURCHASE_ERROR_DOUBLE_REQUEST = 102;
	
	public static final String PURCHASE_CONFIRM_BUTTON_KEY = "BUTTON";
	public static final String PURCHASE_CONNECTING_MESSAGE_KEY = "CONNECTING";
	public static final String PURCHASE_PURCHASED_MESSAGE_KEY = "PURCHASED";
	public static final String PURCHASE_PLAYPOINTS_MESSAGE_KEY = "PLAYPOINTS";
	
	public static final String PURCHASE_MESSAGE_FILE = "purchase_message_aos.json";

	public static final String RESTORE_KEY = "restore";
	public static final String DATA_SIGNATURE_KEY = "dataSignature";
	public static final String PURCHASE_DATA_KEY = "purchaseData";
	public static final String PRODUCT_ID_KEY = "productId";

}
