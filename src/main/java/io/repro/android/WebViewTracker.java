/*
 * Wraps an app's WebViewClient so that the wrapper can be installed on a WebView without changing
 * how the app handles it. Each overridden callback is passed to the wrapped client, or to the base
 * WebViewClient when none was given. The two URL-loading checks first look for links using the
 * "repro" scheme. Such a link is consumed instead of loaded: its host names an action, its "data"
 * query parameter carries a JSON object and its path segments pick a user-profile type and
 * operation. The link then passes through a parse step and a dispatcher to one handler per action.
 * Each handler checks OptInStatus, then calls Tracker or Repro. The only instance state is the
 * wrapped client; all tracking logic is static and keeps no state between links.
 */
package io.repro.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.tracking.WebViewStandardEventPropertiesConverter;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subclass rather than a plain delegate, so it can be handed to WebView.setWebViewClient in
 * place of the app's own client while still forwarding to it.
 */
final class WebViewTracker extends WebViewClient {

    private static String REPRO_SCHEME = "repro";

    /**
     * May be null. Every proxied callback tests it on each call and falls back to the superclass
     * implementation when it is null.
     */
    private final WebViewClient mClient;

    /**
     * Accepts null when the app had no client of its own, in which case the default WebViewClient
     * behaviour applies to everything that is not a tracking link.
     */
    WebViewTracker(WebViewClient client) {
        mClient = client;
    }

    /**
     * Proxied
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // The same two-way branch recurs in every proxied callback below: the wrapped client
        // receives the unchanged arguments, otherwise the inherited default runs, so wrapping does
        // not alter the app's behaviour.
        if (mClient == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            mClient.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend,
            Message resend) {
        if (mClient == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            mClient.onFormResubmission(view, dontResend, resend);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        if (mClient == null) {
            super.onLoadResource(view, url);
        } else {
            mClient.onLoadResource(view, url);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (mClient == null) {
            super.onPageCommitVisible(view, url);
        } else {
            mClient.onPageCommitVisible(view, url);
        }
    }
    /**
     * Proxied
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (mClient == null) {
            super.onPageFinished(view, url);
        } else {
            mClient.onPageFinished(view, url);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mClient == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            mClient.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onReceivedClientCertRequest(WebView view,
            ClientCertRequest request) {
        if (mClient == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            mClient.onReceivedClientCertRequest(view, request);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        if (mClient == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            mClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
        if (mClient == null) {
            super.onReceivedError(view, request, error);
        } else {
            mClient.onReceivedError(view, request, error);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view,
            HttpAuthHandler handler, String host, String realm) {
        if (mClient == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            mClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        if (mClient == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            mClient.onReceivedHttpError(view, request, errorResponse);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onReceivedLoginRequest(WebView view, String realm,
            String account, String args) {
        if (mClient == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            mClient.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        if (mClient == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            mClient.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Proxied
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The boolean from whichever handler runs is returned unchanged, so the wrapped client's
        // answer about the lost render process reaches the WebView as is.
        if (mClient == null) {
            return super.onRenderProcessGone(view, detail);
        } else {
            return mClient.onRenderProcessGone(view, detail);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (mClient == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            mClient.onScaleChanged(view, oldScale, newScale);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg,
            Message continueMsg) {
        if (mClient == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            mClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    /**
     * Proxied
     */
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (mClient == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            mClient.onUnhandledKeyEvent(view, event);
        }
    }

    /**
     * Proxied
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
            WebResourceRequest request) {
        // The response, or null from the handler, is returned as is. A null still lets the WebView
        // load the resource itself.
        if (mClient == null) {
            return super.shouldInterceptRequest(view, request);
        } else {
            return mClient.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Proxied
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Older string-based overload, proxied the same way as the request-based one so both
        // framework paths keep the wrapped client's interception.
        if (mClient == null) {
            return super.shouldInterceptRequest(view, url);
        } else {
            return mClient.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Proxied
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Returns the chosen handler's answer so key handling decisions stay with the app's
        // client.
        if (mClient == null) {
            return super.shouldOverrideKeyEvent(view, event);
        } else {
            return mClient.shouldOverrideKeyEvent(view, event);
        }
    }

    /**
     * Proxied
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Parsed only to read the scheme, host, query and path. The original string is still what
        // is forwarded to the wrapped client.
        Uri uri = Uri.parse(url);
        // A tracking link is handled here and never reaches the wrapped client. Returning true
        // tells the WebView not to navigate, so the page stays where it is.
        if (isReproJavaScriptWebViewTrackingUrl(uri)) {
            actualParseAndEvaluateReproWebViewUrl(uri);
            return true;
        }

        // Any other URL is left entirely to the wrapped client or the default, which decides
        // whether the WebView loads it.
        if (mClient == null) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            return mClient.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Proxied
     *
     * @param view this view
     * @param request the request
     * @return the return value of client if any
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        // Request-based overload used by newer WebView versions. It performs the same interception
        // as the string overload, with the Uri already supplied by the request.
        Uri uri = request.getUrl();
        if (isReproJavaScriptWebViewTrackingUrl(uri)) {
            actualParseAndEvaluateReproWebViewUrl(uri);
            return true;
        }

        if (mClient == null) {
            return super.shouldOverrideUrlLoading(view, request);
        } else {
            return mClient.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * Uri.getScheme returns null for a relative link, and equals(null) is false, so such links are
     * never treated as tracking links.
     */
    public static boolean isReproJavaScriptWebViewTrackingUrl(Uri uri) {
        return REPRO_SCHEME.equals(uri.getScheme());
    }

    public static void actualParseAndEvaluateReproWebViewUrl(Uri uri) {
        String method = uri.getHost();
        String data = uri.getQueryParameter("data");

        callSDKMethod(method, data, uri.getPathSegments());
    }

    /**
     * Method and data are both untrusted page input. A link without a host gives a null method,
     * and switching on null throws NullPointerException. Malformed data makes the JSONObject
     * constructor throw JSONException. Both land in the catch below instead of escaping into the
     * WebView callback.
     */
    private static void callSDKMethod(String method, String data, List<String> pathSegments) {
        try {
            // The data is parsed into a JSONObject only inside a matching case. An unknown method
            // name falls to the default and is ignored without logging or parsing.
            switch (method) {
                case "track":
                    track(new JSONObject(data));
                    break;
                case "trackViewContent":
                    trackViewContent(new JSONObject(data));
                    break;
                case "trackSearch":
                    trackSearch(new JSONObject(data));
                    break;
                case "trackAddToCart":
                    trackAddToCart(new JSONObject(data));
                    break;
                case "trackAddToWishlist":
                    trackAddToWishlist(new JSONObject(data));
                    break;
                case "trackInitiateCheckout":
                    trackInitiateCheckout(new JSONObject(data));
                    break;
                case "trackAddPaymentInfo":
                    trackAddPaymentInfo(new JSONObject(data));
                    break;
                case "trackPurchase":
                    trackPurchase(new JSONObject(data));
                    break;
                case "trackShare":
                    trackShare(new JSONObject(data));
                    break;
                case "trackLead":
                    trackLead(new JSONObject(data));
                    break;
                case "trackCompleteRegistration":
                    trackCompleteRegistration(new JSONObject(data));
                    break;
                case "setUserProfile":
                    // Only the user-profile actions receive the path segments. The tracking
                    // actions ignore any path on the link.
                    setUserProfile(pathSegments, new JSONObject(data));
                    break;
                case "deleteUserProfile":
                    deleteUserProfile(pathSegments, new JSONObject(data));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Every exception from parsing or from a handler ends here, including JSONException
            // from a missing required key such as "name" or "properties". It is reported once with
            // its cause, and the link still counts as handled.
            Assert.assertFailed("Failed to call SDK method via WebView", e);
        }
    }

    /**
     * Expects data like {"name":"Login","properties":{"via":"web"}}. The opt-in check comes first,
     * so an opted-out user causes no tracking even though the JSON was already parsed.
     */
    private static void track(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling track method via WebView: end user opted out.");
            return;
        }

        // getString throws JSONException when "name" is absent, which aborts the call and is
        // reported by callSDKMethod.
        String event = json.getString("name");
        // optJSONObject yields null when "properties" is missing or is not an object, so the event
        // is still tracked, with null properties.
        JSONObject properties = json.optJSONObject("properties");

        Tracker.track(event, properties);
        Log.i("WebView: track " + event + " with " + properties);
    }

    /**
     * Shares its error handling with the other standard-event handlers below. A ConvertException
     * from the converter is logged here and drops the event, while a missing "properties" key
     * makes json.get throw JSONException, which propagates to callSDKMethod instead.
     */
    private static void trackViewContent(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackViewContent method via WebView: end user opted out.");
            return;
        }

        try {
            // The content id is read from the top level of the data object, not from inside
            // "properties". A problem with it raises ConvertException before anything is tracked.
            String contentId = WebViewStandardEventPropertiesConverter.getStringProperty(
                    json, "contentId");
            ViewContentProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToViewContentProperties(json.get("properties"));

            // Reached only when both conversions succeeded, so an event is tracked either fully
            // formed or not at all.
            Tracker.trackViewContent(contentId, properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            // Logged at error level, but the link is still reported as handled to the WebView.
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Unlike view-content and add-to-cart, search takes no content id. Only the "properties" value
     * is converted.
     */
    private static void trackSearch(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackSearch method via WebView: end user opted out.");
            return;
        }

        try {
            SearchProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToSearchProperties(json.get("properties"));

            Tracker.trackSearch(properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Same shape as trackViewContent: a top-level "contentId" plus a converted "properties" value.
     * Either conversion failing drops the event.
     */
    private static void trackAddToCart(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddToCart method via WebView: end user opted out.");
            return;
        }

        try {
            String contentId = WebViewStandardEventPropertiesConverter.getStringProperty(
                    json, "contentId");
            AddToCartProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToAddToCartProperties(json.get("properties"));

            Tracker.trackAddToCart(contentId, properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Takes properties only. A missing "properties" key surfaces as JSONException in
     * callSDKMethod, not as the local log message.
     */
    private static void trackAddToWishlist(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddToWishlist method via WebView: end user opted out.");
            return;
        }

        try {
            AddToWishlistProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToAddToWishlistProperties(json.get("properties"));

            Tracker.trackAddToWishlist(properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Properties-only handler with the same opt-in gate and local ConvertException handling as
     * trackSearch.
     */
    private static void trackInitiateCheckout(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackInitiateCheckout method via WebView: end user opted out.");
            return;
        }

        try {
            InitiateCheckoutProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToInitiateCheckoutProperties(json.get("properties"));

            Tracker.trackInitiateCheckout(properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Properties-only handler following the same pattern as trackSearch.
     */
    private static void trackAddPaymentInfo(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddPaymentInfo method via WebView: end user opted out.");
            return;
        }

        try {
            AddPaymentInfoProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToAddPaymentInfoProperties(json.get("properties"));

            Tracker.trackAddPaymentInfo(properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Needs the most input of the handlers: top-level "contentId", plus "value" and "currency"
     * read from inside the properties object, plus the full properties conversion. The steps run
     * in that order and the first failure stops the rest, so nothing is tracked.
     */
    private static void trackPurchase(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackPurchase method via WebView: end user opted out.");
            return;
        }

        try {
            String contentId = WebViewStandardEventPropertiesConverter.getStringProperty(
                    json, "contentId");
            // Value and currency are read from the same properties object that is converted below,
            // e.g. {"properties":{"value":1200.0,"currency":"JPY"}}.
            double value = WebViewStandardEventPropertiesConverter.getDoubleProperty(
                    json.get("properties"), "value");
            String currency = WebViewStandardEventPropertiesConverter.getStringProperty(
                    json.get("properties"), "currency");
            PurchaseProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToPurchaseProperties(json.get("properties"));

            // Value and currency are passed as separate arguments as well as remaining inside the
            // converted properties.
            Tracker.trackPurchase(contentId, value, currency, properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Properties-only handler with the same pattern as trackSearch.
     */
    private static void trackShare(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackShare method via WebView: end user opted out.");
            return;
        }

        try {
            ShareProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToShareProperties(json.get("properties"));

            Tracker.trackShare(properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Properties-only handler with the same pattern as trackSearch.
     */
    private static void trackLead(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackLead method via WebView: end user opted out.");
            return;
        }

        try {
            LeadProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToLeadProperties(json.get("properties"));

            Tracker.trackLead(properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Properties-only handler with the same pattern as trackSearch.
     */
    private static void trackCompleteRegistration(JSONObject json) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackCompleteRegistration method via WebView: end user opted out.");
            return;
        }

        try {
            CompleteRegistrationProperties properties = WebViewStandardEventPropertiesConverter
                    .convertToCompleteRegistrationProperties(json.get("properties"));

            Tracker.trackCompleteRegistration(properties);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Routes on the number of path segments. For example, "standard/Age" with two segments calls
     * setStandardUserProfile("Age", json), and "custom/int/increment" with three calls
     * setCustomUserProfileWithOperation("int", "increment", json).
     */
    private static void setUserProfile(List<String> pathSegments, JSONObject json) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling setUserProfile method via WebView: end user opted out.");
            return;
        }

        // Path is "<standard|custom>/<type>" or "<standard|custom>/<type>/<operation>"
        if (pathSegments.size() == 2) {
            if ("standard".equals(pathSegments.get(0))) {
                setStandardUserProfile(pathSegments.get(1), json);
            } else if ("custom".equals(pathSegments.get(0))) {
                setCustomUserProfile(pathSegments.get(1), json);
            } else {
                Log.w("setUserProfile: invalid type specified " + pathSegments.get(0));
            }
        } else if (pathSegments.size() == 3) {
            if ("standard".equals(pathSegments.get(0))) {
                setStandardUserProfileWithOperation(pathSegments.get(1), pathSegments.get(2), json);
            } else if ("custom".equals(pathSegments.get(0))) {
                setCustomUserProfileWithOperation(pathSegments.get(1), pathSegments.get(2), json);
            } else {
                Log.w("setUserProfile: invalid type specified " + pathSegments.get(0));
            }
        } else {
            Log.w("setUserProfile: invalid path segments count: " + pathSegments.size());
        }
    }

    /**
     * The "value" entry is read once as a string. optString turns a number into text, e.g. 30
     * becomes "30", and an absent entry becomes "". That string is what EmailAddress stores and
     * what the other branches print in their warnings.
     */
    private static void setStandardUserProfile(String type, JSONObject json) {
        String value = json.optString("value", "");

        switch (type) {
            case "EmailAddress":
                // An absent or empty address is rejected, so "" never reaches Repro.
                if (value.isEmpty()) {
                    Log.w("setStandardUserProfile/EmailAddress: invalid value");
                } else {
                    Repro.setUserEmailAddress(value);
                }
                break;
            case "DateOfBirth":
                // Long.MIN_VALUE is the sentinel for a missing or unreadable value, so that exact
                // number is also rejected. Any other number is taken as milliseconds since the
                // epoch by the Date constructor.
                long longValue = json.optLong("value", Long.MIN_VALUE);
                if (longValue == Long.MIN_VALUE) {
                    Log.w("setStandardUserProfile/DateOfBirth: invalid date value " + value);
                } else {
                    Repro.setUserDateOfBirth(new Date(longValue));
                }
                break;
            case "Age":
                // Integer.MIN_VALUE marks a missing or unreadable value. A fractional number is
                // cut by optInt, e.g. 30.7 becomes age 30.
                int age = json.optInt("value", Integer.MIN_VALUE);
                if (age == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Age: invalid value " + value);
                } else {
                    Repro.setUserAge(age);
                }
                break;
            case "Gender":
                // Gender is sent as a number and goes through two checks: it must be readable, and
                // fromInt must map it to a non-null UserProfileGender. A number that maps to null
                // is logged and not set.
                int genderNumber = json.optInt("value", Integer.MIN_VALUE);
                if (genderNumber == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Gender: invalid value " + value);
                } else {
                    UserProfileGender gender = UserProfileGender.fromInt(genderNumber);
                    if (gender == null) {
                        Log.w("setStandardUserProfile/Gender: invalid value " + value);
                    } else {
                        Repro.setUserGender(gender);
                    }
                }
                break;
            case "Prefecture":
                // Same two checks as Gender, using UserProfilePrefecture.fromInt to map the
                // number.
                int prefectureNumber = json.optInt("value", Integer.MIN_VALUE);
                if (prefectureNumber == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + value);
                } else {
                    UserProfilePrefecture prefecture = UserProfilePrefecture.fromInt(prefectureNumber);
                    if (prefecture == null) {
                        Log.w("setStandardUserProfile/Prefecture: invalid value " + value);
                    } else {
                        Repro.setUserResidencePrefecture(prefecture);
                    }
                }
                break;
            default:
                Log.w("setStandardUserProfile: invalid type specified " + type);
                break;
        }
    }

    /**
     * Three-segment standard paths. "onlyIfAbsent" supports the same five types as
     * setStandardUserProfile, while "increment" and "decrement" apply only to Age. Any other
     * pairing, e.g. "Gender/increment", only logs.
     */
    private static void setStandardUserProfileWithOperation(
            String type, String operation, JSONObject json)
    {
        // Validation mirrors setStandardUserProfile case by case, but the value goes to the
        // onlySetIfAbsent variant of each Repro setter.
        if ("onlyIfAbsent".equals(operation)) {
            String value = json.optString("value", "");

            switch (type) {
                case "EmailAddress":
                    if (value.isEmpty()) {
                        Log.w("onlySetIfAbsentStandardUserProfile/EmailAddress: invalid value");
                    } else {
                        Repro.onlySetIfAbsentUserEmailAddress(value);
                    }
                    break;
                case "DateOfBirth":
                    long longValue = json.optLong("value", Long.MIN_VALUE);
                    if (longValue == Long.MIN_VALUE) {
                        Log.w("onlySetIfAbsentStandardUserProfile/DateOfBirth: invalid date value " + value);
                    } else {
                        Repro.onlySetIfAbsentUserDateOfBirth(new Date(longValue));
                    }
                    break;
                case "Age":
                    int age = json.optInt("value", Integer.MIN_VALUE);
                    if (age == Integer.MIN_VALUE) {
                        Log.w("onlySetIfAbsentStandardUserProfile/Age: invalid value " + value);
                    } else {
                        Repro.onlySetIfAbsentUserAge(age);
                    }
                    break;
                case "Gender":
                    int genderNumber = json.optInt("value", Integer.MIN_VALUE);
                    if (genderNumber == Integer.MIN_VALUE) {
                        Log.w("onlySetIfAbsentStandardUserProfile/Gender: invalid value " + value);
                    } else {
                        UserProfileGender gender = UserProfileGender.fromInt(genderNumber);
                        if (gender == null) {
                            Log.w("onlySetIfAbsentStandardUserProfile/Gender: invalid value " + value);
                        } else {
                            Repro.onlySetIfAbsentUserGender(gender);
                        }
                    }
                    break;
                case "Prefecture":
                    int prefectureNumber = json.optInt("value", Integer.MIN_VALUE);
                    if (prefectureNumber == Integer.MIN_VALUE) {
                        Log.w("onlySetIfAbsentStandardUserProfile/Prefecture: invalid value " + value);
                    } else {
                        UserProfilePrefecture prefecture = UserProfilePrefecture.fromInt(prefectureNumber);
                        if (prefecture == null) {
                            Log.w("onlySetIfAbsentStandardUserProfile/Prefecture: invalid value " + value);
                        } else {
                            Repro.onlySetIfAbsentUserResidencePrefecture(prefecture);
                        }
                    }
                    break;
                default:
                    Log.w("onlySetIfAbsentStandardUserProfile: invalid type specified " + type);
                    break;
            }
        } else if ("increment".equals(operation) && "Age".equals(type)) {
            // Increment and decrement read the "amount" entry rather than "value", e.g.
            // "standard/Age/increment" with {"amount":1}. Integer.MIN_VALUE again marks a missing
            // amount.
            int amount = json.optInt("amount", Integer.MIN_VALUE);
            if (amount == Integer.MIN_VALUE) {
                Log.w("incrementUserAge: invalid amount");
            } else {
                Repro.incrementUserAgeBy(amount);
            }
        } else if ("decrement".equals(operation) && "Age".equals(type)) {
            int amount = json.optInt("amount", Integer.MIN_VALUE);
            if (amount == Integer.MIN_VALUE) {
                Log.w("decrementUserAge: invalid amount");
            } else {
                Repro.decrementUserAgeBy(amount);
            }
        } else {
            Log.w("setStandardUserProfileWithOperation: invalid operation "
                    + operation + " for type " + type);
        }
    }

    private static void setCustomUserProfileWithOperation(
            String type, String operation, JSONObject json)
    {
        // The key is required for every operation and is checked before the operation or type is
        // looked at. An absent "key" makes optString return the null fallback, and the call stops
        // here.
        String key = json.optString("key", null);
        if (key == null) {
            Log.w("setCustomUserProfileWithOperation/" + type
                    + ": the key was given null");
            return;
        }

        // Same four types and sentinels as setCustomUserProfile, routed to the onlySetIfAbsent
        // variants.
        if ("onlyIfAbsent".equals(operation)) {
            switch (type) {
                case "date":
                    long longValue = json.optLong("value", Long.MIN_VALUE);
                    if (longValue == Long.MIN_VALUE) {
                        Log.w("onlySetIfAbsentCustomUserProfile/date: invalid value");
                    } else {
                        Repro.onlySetIfAbsentDateUserProfile(key, new Date(longValue));
                    }
                    break;
                case "int":
                    int intValue = json.optInt("value", Integer.MIN_VALUE);
                    if (intValue == Integer.MIN_VALUE) {
                        Log.w("onlySetIfAbsentCustomUserProfile/int: invalid value");
                    } else {
                        Repro.onlySetIfAbsentIntUserProfile(key, intValue);
                    }
                    break;
                case "double":
                    // Double.MIN_VALUE is the smallest positive double, not the most negative one.
                    // As a sentinel it catches only an absent or unreadable value and that one
                    // tiny number, so 0.0 and negative values pass through.
                    double doubleValue = json.optDouble("value", Double.MIN_VALUE);
                    if (doubleValue == Double.MIN_VALUE) {
                        Log.w("onlySetIfAbsentCustomUserProfile/double: invalid value");
                    } else {
                        Repro.onlySetIfAbsentDoubleUserProfile(key, doubleValue);
                    }
                    break;
                case "string":
                    // Null only when "value" is absent. A numeric value is accepted as its text
                    // form, e.g. 5 is stored as "5".
                    String string = json.optString("value", null);
                    if (string == null) {
                        Log.w("onlySetIfAbsentCustomUserProfile/string: key or value was given null");
                    } else {
                        Repro.onlySetIfAbsentStringUserProfile(key, string);
                    }
                    break;
                default:
                    Log.w("onlySetIfAbsentCustomUserProfile: invalid type specified " + type);
                    break;
            }
        } else if ("increment".equals(operation)) {
            switch (type) {
                case "int":
                    // Amounts come from "amount", e.g. "custom/int/increment" with
                    // {"key":"points","amount":10}.
                    int intValue = json.optInt("amount", Integer.MIN_VALUE);
                    if (intValue == Integer.MIN_VALUE) {
                        Log.w("incrementCustomUserProfile/int: invalid amount");
                    } else {
                        Repro.incrementIntUserProfileBy(key, intValue);
                    }
                    break;
                case "double":
                    double doubleValue = json.optDouble("amount", Double.MIN_VALUE);
                    if (doubleValue == Double.MIN_VALUE) {
                        Log.w("incrementCustomUserProfile/double: invalid amount");
                    } else {
                        Repro.incrementDoubleUserProfileBy(key, doubleValue);
                    }
                    break;
                default:
                    Log.w("incrementCustomUserProfile: invalid type specified " + type);
                    break;
            }
        } else if ("decrement".equals(operation)) {
            switch (type) {
                case "int":
                    int intValue = json.optInt("amount", Integer.MIN_VALUE);
                    if (intValue == Integer.MIN_VALUE) {
                        Log.w("decrementCustomUserProfile/int: invalid amount");
                    } else {
                        Repro.decrementIntUserProfileBy(key, intValue);
                    }
                    break;
                case "double":
                    double doubleValue = json.optDouble("amount", Double.MIN_VALUE);
                    if (doubleValue == Double.MIN_VALUE) {
                        Log.w("decrementCustomUserProfile/double: invalid amount");
                    } else {
                        Repro.decrementDoubleUserProfileBy(key, doubleValue);
                    }
                    break;
                default:
                    Log.w("decrementCustomUserProfile: invalid type specified " + type);
                    break;
            }
        } else {
            Log.w("setCustomUserProfileWithOperation: invalid operation " + operation
                    + " for type " + type);
        }
    }

    /**
     * Two-segment custom paths, e.g. "custom/double" with {"key":"score","value":4.5}. The key
     * check runs before the type switch, so a missing key is reported even when the type is also
     * invalid.
     */
    private static void setCustomUserProfile(String type, JSONObject json) {
        String key = json.optString("key", null);
        // This string form of "value" is used only in warning messages. Each case reads the typed
        // value again on its own.
        String value = json.optString("value", "");
        if (key == null) {
            Log.w("setCustomUserProfile/" + type + ": the key was given null");
            return;
        }

        switch (type) {
            case "date":
                // A value equal to the sentinel Long.MIN_VALUE, or a missing value, is rejected.
                // Otherwise the number is milliseconds since the epoch.
                long longValue = json.optLong("value", Long.MIN_VALUE);
                if (longValue == Long.MIN_VALUE) {
                    Log.w("setCustomUserProfile/date: invalid value " + value);
                } else {
                    Repro.setDateUserProfile(key, new Date(longValue));
                }
                break;
            case "int":
                // Integer.MIN_VALUE marks a missing or unreadable value. Fractions are cut by
                // optInt, as for the standard Age profile.
                int intValue = json.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {
                    Log.w("setCustomUserProfile/int: invalid value " + value);
                } else {
                    Repro.setIntUserProfile(key, intValue);
                }
                break;
            case "double":
                // Same Double.MIN_VALUE sentinel as the onlyIfAbsent branch: 0.0 and negative
                // numbers are stored, and only an absent value or that smallest positive double is
                // rejected.
                double doubleValue = json.optDouble("value", Double.MIN_VALUE);
                if (doubleValue == Double.MIN_VALUE) {
                    Log.w("setCustomUserProfile/double: invalid value " + value);
                } else {
                    Repro.setDoubleUserProfile(key, doubleValue);
                }
                break;
            case "string":
                // The message mentions the key as well, but the key was already checked above, so
                // only an absent value reaches this warning.
                String string = json.optString("value", null);
                if (string == null) {
                    Log.w("setCustomUserProfile/string: key or value was given null");
                } else {
                    Repro.setStringUserProfile(key, string);
                }
                break;
            default:
                Log.w("setCustomUserProfile: invalid type specified " + type);
                break;
        }
    }


    private static void deleteUserProfile(List<String> pathSegments, JSONObject json) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling deleteUserProfile method via WebView: end user opted out.");
            return;
        }

        // The segment count is checked before get(0), so an empty path never indexes into the list
        // and goes straight to the final warning.
        if (pathSegments.size() == 1 && "custom".equals(pathSegments.get(0))) {
            String key = json.optString("key", null);
            if (key == null) {
                Log.w("deleteUserProfile/custom: the key was given null");
            } else {
                Repro.deleteUserProfile(key);
            }
        } else if (pathSegments.size() == 2 && "standard".equals(pathSegments.get(0))) {
            String profile = pathSegments.get(1);

            // Accepts the same five profile names as setStandardUserProfile, so a type can be
            // deleted through the same name it is set with.
            switch (profile) {
                case "EmailAddress":
                    Repro.deleteUserEmailAddress();
                    break;
                case "DateOfBirth":
                    Repro.deleteUserDateOfBirth();
                    break;
                case "Age":
                    Repro.deleteUserAge();
                    break;
                case "Gender":
                    Repro.deleteUserGender();
                    break;
                case "Prefecture":
                    Repro.deleteUserResidencePrefecture();
                    break;
                default:
                    Log.w("deleteUserProfile/standard: invalid profile type " + profile);
                    break;
            }
        } else {
            // Covers wrong counts, e.g. "custom/int", and unknown first segments alike, without
            // saying which one failed.
            Log.w("deleteUserProfile: invalid path segments");
        }
    }
}
