/*
 * Turns app calls into tracked events, each carrying a name, a type, property maps and a
 * timestamp. Custom and standard events are first checked by an EventValidator; invalid ones are
 * only logged. Internal events for lifecycle, user profile, in-app message and push activity skip
 * that check. Every accepted event passes through the synchronized trackInternal. There it is
 * counted, logged, and either written to the current session directory or held in sTmpEvents until
 * writeTemporaryEventsToFile or clearTmpEvents runs. It is then handed to
 * Mediator.showInAppMessage.
 */
package io.repro.android;

import android.content.Context;

import io.repro.android.event_chunk_upload.EventChunkUploader;
import io.repro.android.event_chunk_upload.EventChunkUploaderList;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventFileUtil;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.EventProtocol.EventType;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.EventValidator;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StandardEventProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.util.WhitespaceRemover;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and its synchronized methods all lock on the class object, so
 * tracking, flushing and clearing the buffer never overlap each other.
 */
public final class Tracker {

    /**
     * Events tracked while Session.getCurrentSessionDir() returns null are kept here in tracking
     * order; the synchronized methods of this class are the ones that read or change it.
     */
    static List<Event> sTmpEvents = new ArrayList<>();

    /**
     * A custom event with no properties; the name is checked only after WhitespaceRemover has
     * processed it, so validation and the recorded event both use the processed name.
     */
    public static void track(final String eventName) {
        final String sanitizedEventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        final EventValidator validator = new EventValidator(sanitizedEventName, null, null);
        if (validator.validateCustomEvent()) {
            // A shared empty map is passed, so nothing downstream may add keys to it.
            trackInternal(EventType.EventTypeCustom, sanitizedEventName, Collections.<String, Object>emptyMap());
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Same flow as the name-only overload, but the validator sees the caller's map, which may be
     * null.
     */
    public static void track(final String eventName, final Map<String, Object> properties) {
        final String sanitizedEventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        final EventValidator validator = new EventValidator(sanitizedEventName, properties, null);
        if (validator.validateCustomEvent()) {
            // A null map passed validation is replaced by an empty map, so trackInternal can
            // always iterate the properties.
            trackInternal(EventType.EventTypeCustom, sanitizedEventName, properties != null ? properties : Collections.<String, Object>emptyMap());
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Copies the JSON object's top-level keys into a new map and then follows the same
     * validate-then-track flow as the map overload; a null JSON object gives an empty map.
     */
    public static void track(final String eventName, final JSONObject properties) {
        final Map<String, Object> propertiesMap = new HashMap<String, Object>();
        if (properties != null) {
            // JSONObject.keys() returns a raw Iterator here, so each key is cast to String.
            Iterator i = properties.keys();
            try {
                while (i.hasNext()) {
                    String key = (String) i.next();
                    // Only the top level is flattened: a nested JSONObject or JSONArray value is
                    // stored as that object, not turned into a Map or List.
                    propertiesMap.put(key, properties.get(key));
                }
            } catch (JSONException e) {
                // If this call returns, the keys copied before the exception stay in the map and
                // are still validated and tracked.
                Assert.assertFailed("Invalid property", e);
            }
        }

        final String sanitizedEventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        final EventValidator validator = new EventValidator(sanitizedEventName, propertiesMap, null);
        if (validator.validateCustomEvent()) {
            trackInternal(EventType.EventTypeCustom, sanitizedEventName, propertiesMap);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Adds a fresh request_id and update_command "set" to the caller's map in place, so the caller
     * sees these two keys afterwards and any existing values for them are overwritten.
     */
    static void trackInternalEventSetUserProfile(final Map<String, Object> properties, final boolean showInAppMessage) {
        properties.put("request_id", UUID.randomUUID().toString());
        properties.put("update_command", "set");

        if (showInAppMessage) {
            // With showInAppMessage true the event goes only to Mediator: it is not counted,
            // logged, written to a file or buffered, because trackInternal is never called.
            Mediator.showInAppMessage(new Event.EventBuilder()
                    .setType(EventProtocol.EventType.EventTypeInternalUpdateUserProfile)
                    .setName("___repro___update_user_profile")
                    .setProperties(properties)
                    .build());

        } else {
            trackInternal(EventProtocol.EventType.EventTypeInternalUpdateUserProfile, "___repro___update_user_profile", properties);
        }
    }

    /**
     * Same as the "set" path without the in-app branch; the command string "set_if_absent" is the
     * only difference in the recorded properties.
     */
    static void trackInternalEventSetUserProfileIfAbsent(final Map<String, Object> properties) {
        properties.put("request_id", UUID.randomUUID().toString());
        properties.put("update_command", "set_if_absent");

        trackInternal(EventProtocol.EventType.EventTypeInternalUpdateUserProfile, "___repro___update_user_profile", properties);
    }

    /**
     * Builds a delete command for one profile key; every profile command gets its own random
     * request_id, so two deletes of the same key still differ.
     */
    static void trackInternalEventDeleteUserProfile(final String key) {
        // Double-brace initialization creates an anonymous HashMap subclass that captures key; the
        // raw type is accepted as the Map parameter through an unchecked conversion.
        HashMap properties = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", "delete");
            put("key", key);
        }};
        trackInternal(EventProtocol.EventType.EventTypeInternalUpdateUserProfile, "___repro___update_user_profile", properties);
    }

    /**
     * Records both the requested change and the value computed on the device, sent as
     * client_computed_value.
     */
    static void trackInternalEventIncrementUserProfile(final String key, final String type, final Number value, final Number incrementedValue) {
        trackInternalEventChangeUserProfile(key, type, value, incrementedValue, "increment");
    }

    /**
     * Mirrors the increment method; only the command string differs, so the decrementedValue
     * argument becomes client_computed_value.
     */
    static void trackInternalEventDecrementUserProfile(final String key, final String type, final Number value, final Number decrementedValue) {
        trackInternalEventChangeUserProfile(key, type, value, decrementedValue, "decrement");
    }

    /**
     * Shared body for increment and decrement: the caller chooses the command, and value and
     * changedValue are stored as given, with no arithmetic here.
     */
    private static void trackInternalEventChangeUserProfile(final String key, final String type, final Number value, final Number changedValue, String updateCmd) {
        HashMap properties = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", updateCmd);
            put("key", key);
            put("type", type);
            put("value", value);
            put("client_computed_value", changedValue);
        }};
        trackInternal(EventProtocol.EventType.EventTypeInternalUpdateUserProfile, "___repro___update_user_profile", properties);
    }

    /**
     * Sends the two provided identifiers as properties of the link event; null arguments are
     * stored as null and become JSON null when logged.
     */
    static void trackInternalEventLinkLineId(final String lineProvidedUserId, final String lineProvidedChannelId) {
        final Map<String, Object> properties = new HashMap<>();
        properties.put("line_provided_user_id", lineProvidedUserId);
        properties.put("line_provided_channel_id", lineProvidedChannelId);
        trackInternal(EventProtocol.EventType.EventTypeInternalLinkLineId, "___repro___link_line_id", properties);
    }

    /**
     * Same property layout as the link method, but with the unlink event type and name, so the two
     * events can be told apart only by type and name.
     */
    static void trackInternalEventUnlinkLineId(final String lineProvidedUserId, final String lineProvidedChannelId) {
        final Map<String, Object> properties = new HashMap<>();
        properties.put("line_provided_user_id", lineProvidedUserId);
        properties.put("line_provided_channel_id", lineProvidedChannelId);
        trackInternal(EventProtocol.EventType.EventTypeInternalUnlinkLineId, "___repro___unlink_line_id", properties);
    }

    /**
     * Uses the standard-event validation path even though the event is tracked with the
     * remote-config-activated internal type; a failed check logs the error and records nothing.
     */
    public static void trackGetRemoteConfig(final Map<String, Object> remoteConfig) {
        final EventValidator validator = new EventValidator("___repro___get_remote_config", remoteConfig, null);
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeInternalRemoteConfigActivated, "___repro___get_remote_config", remoteConfig);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }


    // ===================== internal event =====================

    static void trackFirstLaunch() {
        // Tracked with no properties; the per-name occurrence counter still increments on each
        // call.
        trackInternal(EventType.EventTypeInternalFirstLaunch, "___repro___first_launch", Collections.<String, Object>emptyMap());
    }

    /**
     * The foreground event records whether notifications are enabled at that moment.
     */
    static void trackMoveToForeground() {
        trackInternal(EventType.EventTypeInternalMoveToForeground, "___repro___move_to_foreground", buildPushEnabledProperty());

        // The new session id is assigned only after the foreground event has been recorded, so
        // that event is handled before the change.
        Config.session.setSessionId(UUID.randomUUID().toString());
    }

    /**
     * Queries the notification setting through the application context on every call, so the value
     * reflects the current system setting rather than a cached one.
     */
    private static Map<String, Object> buildPushEnabledProperty() {
        final Context context = Utils.getApplication();
        final Map<String, Object> properties = new HashMap<String, Object>() {{
            put("push_enabled", PushNotification.areNotificationsEnabled(context));
        }};
        return properties;
    }

    /**
     * Tracks the background event first and then empties the buffer. An event buffered for lack of
     * a session directory, including this one, is therefore dropped rather than written later.
     */
    static void trackMoveToBackground() {
        trackInternal(EventType.EventTypeInternalMoveToBackground, "___repro___move_to_background", Collections.<String, Object>emptyMap());
        clearTmpEvents();
    }

    /**
     * args is passed as the event's metadata; extras and timestamp are null, so the event gets the
     * current time.
     */
    public static void trackShowInAppMessage(final JSONObject args, Map<String, Object> properties) {
        trackInternal(EventProtocol.EventType.EventTypeInternalShowInAppMessage, "___repro___show_in_app_message", properties, args, null, null);
    }

    /**
     * Like trackShowInAppMessage, but the caller's JSON arrives as metadata, with no extras and
     * the current time.
     */
    public static void trackClickInAppMessageButton(Map<String, Object> properties, final JSONObject metadata) {
        trackInternal(EventProtocol.EventType.EventTypeInternalClickInAppMessageButton, "___repro___click_in_app_message_button", properties, metadata, null, null);
    }

    /**
     * Delegates with a null timestamp, which trackInternal turns into the current time.
     */
    static void trackOpenPushNotification(final String reproId) {
        trackOpenPushNotification(reproId, null);
    }

    /**
     * The push identifier is stored under the key "repro"; a non-null timestamp lets a
     * notification opened earlier be recorded with that earlier time.
     */
    static void trackOpenPushNotification(final String reproId, Date timestamp) {
        final HashMap<String, Object> properties = new HashMap<String, Object>() {{
            put("repro", reproId);
        }};
        trackInternal(EventType.EventTypeInternalOpenPushNotification, "___repro___open_push_notification", properties, null, null, timestamp);
    }


    // ===================== standard event =====================

    static void trackViewContent(final StringProperty contentId, ViewContentProperties properties) {
        // A null properties object is replaced by a default instance so the isXxxSet checks below
        // need no null guards; otherwise a clone is used, so later changes by the caller do not
        // affect this event.
        if (properties == null) {
            properties = new ViewContentProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___view_content";
        final Map<String, Object> standardProperties = new HashMap<>();
        // content_id comes only from the separate argument; a null or unset StringProperty leaves
        // the key out, and the required-name check below then fails validation.
        if (contentId != null && contentId.isSet()) {
            standardProperties.put("content_id", contentId.getValue());
        }
        if (properties.isValueSet()) {
            standardProperties.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            standardProperties.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            standardProperties.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            standardProperties.put("content_category", properties.getContentCategory());
        }
        // Extras are taken from the same cloned object the standard keys were read from, so both
        // describe one snapshot.
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        // Only keys actually put into standardProperties count as present, so an unset field is
        // treated as missing rather than as null.
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Same clone, collect, validate flow as view content, but with no required property, so an
     * empty SearchProperties still produces a valid event if the validator accepts it.
     */
    static void trackSearch(SearchProperties properties) {
        if (properties == null) {
            properties = new SearchProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___search";
        final Map<String, Object> standardProperties = new HashMap<>();
        if (properties.isValueSet()) {
            standardProperties.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            standardProperties.put("currency", properties.getCurrency());
        }
        if (properties.isContentCategorySet()) {
            standardProperties.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            standardProperties.put("content_id", properties.getContentId());
        }
        if (properties.isSearchStringSet()) {
            standardProperties.put("search_string", properties.getSearchString());
        }
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Identical in shape to trackViewContent, including content_id being required and taken only
     * from the separate argument.
     */
    static void trackAddToCart(final StringProperty contentId, AddToCartProperties properties) {
        if (properties == null) {
            properties = new AddToCartProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___add_to_cart";
        final Map<String, Object> standardProperties = new HashMap<>();
        if (contentId != null && contentId.isSet()) {
            standardProperties.put("content_id", contentId.getValue());
        }
        if (properties.isValueSet()) {
            standardProperties.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            standardProperties.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            standardProperties.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            standardProperties.put("content_category", properties.getContentCategory());
        }
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Here content_id is an optional field of the properties object rather than a required
     * argument.
     */
    static void trackAddToWishlist(AddToWishlistProperties properties) {
        if (properties == null) {
            properties = new AddToWishlistProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___add_to_wishlist";
        final Map<String, Object> standardProperties = new HashMap<>();
        if (properties.isValueSet()) {
            standardProperties.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            standardProperties.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            standardProperties.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            standardProperties.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            standardProperties.put("content_id", properties.getContentId());
        }
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Adds num_items to the add-to-wishlist field set; nothing is required.
     */
    static void trackInitiateCheckout(InitiateCheckoutProperties properties) {
        if (properties == null) {
            properties = new InitiateCheckoutProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___initiate_checkout";
        final Map<String, Object> standardProperties = new HashMap<>();
        if (properties.isValueSet()) {
            standardProperties.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            standardProperties.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            standardProperties.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            standardProperties.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            standardProperties.put("content_id", properties.getContentId());
        }
        if (properties.isNumItemsSet()) {
            standardProperties.put("num_items", properties.getNumItems());
        }
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Collects value, currency, content category and content id; no field is required.
     */
    static void trackAddPaymentInfo(AddPaymentInfoProperties properties) {
        if (properties == null) {
            properties = new AddPaymentInfoProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___add_payment_info";
        final Map<String, Object> standardProperties = new HashMap<>();
        if (properties.isValueSet()) {
            standardProperties.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            standardProperties.put("currency", properties.getCurrency());
        }
        if (properties.isContentCategorySet()) {
            standardProperties.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            standardProperties.put("content_id", properties.getContentId());
        }
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * The three required fields arrive as separate arguments; each is added only when non-null and
     * set. For example, a set contentId and value with a null currency give a map without
     * currency, which fails the required-name check.
     */
    static void trackPurchase(StringProperty contentId, DoubleProperty value, StringProperty currency, PurchaseProperties properties) {
        if (properties == null) {
            properties = new PurchaseProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___purchase";
        final Map<String, Object> standardProperties = new HashMap<>();
        if (contentId != null && contentId.isSet()) {
            standardProperties.put("content_id", contentId.getValue());
        }
        if (value != null && value.isSet()) {
            standardProperties.put("value", value.getValue());
        }
        if (currency != null && currency.isSet()) {
            standardProperties.put("currency", currency.getValue());
        }
        if (properties.isContentNameSet()) {
            standardProperties.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            standardProperties.put("content_category", properties.getContentCategory());
        }
        if (properties.isNumItemsSet()) {
            standardProperties.put("num_items", properties.getNumItems());
        }
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        // All three names must be present in standardProperties for validateStandardEvent to be
        // reached with them satisfied.
        validator.setRequiredPropertyName("content_id", "value", "currency");
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Share has no value or currency fields; it collects category, name, id and service name, none
     * of them required.
     */
    static void trackShare(ShareProperties properties) {
        if (properties == null) {
            properties = new ShareProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___share";
        final Map<String, Object> standardProperties = new HashMap<>();
        if (properties.isContentCategorySet()) {
            standardProperties.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentNameSet()) {
            standardProperties.put("content_name", properties.getContentName());
        }
        if (properties.isContentIdSet()) {
            standardProperties.put("content_id", properties.getContentId());
        }
        if (properties.isServiceNameSet()) {
            standardProperties.put("service_name", properties.getServiceName());
        }
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Lead collects value, currency, content name and category, with nothing required.
     */
    static void trackLead(LeadProperties properties) {
        if (properties == null) {
            properties = new LeadProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___lead";
        final Map<String, Object> standardProperties = new HashMap<>();
        if (properties.isValueSet()) {
            standardProperties.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            standardProperties.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            standardProperties.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            standardProperties.put("content_category", properties.getContentCategory());
        }
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Registration adds a status field to value, currency and content name; nothing is required.
     */
    static void trackCompleteRegistration(CompleteRegistrationProperties properties) {
        if (properties == null) {
            properties = new CompleteRegistrationProperties();
        } else {
            properties = properties.clone();
        }

        final String eventName = "___repro___complete_registration";
        final Map<String, Object> standardProperties = new HashMap<>();
        if (properties.isValueSet()) {
            standardProperties.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            standardProperties.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            standardProperties.put("content_name", properties.getContentName());
        }
        if (properties.isStatusSet()) {
            standardProperties.put("status", properties.getStatus());
        }
        final Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        final EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Returns a new map, never null, so the caller's extras are not modified. Keys listed by
     * getStandardKeys() are dropped with an info log, so a standard field can only be set through
     * its own property.
     */
    private static Map<String, Object> pullOutExtrasFromProperties(StandardEventProperties properties) {
        // Arrays.asList gives a list view, so each contains check is a linear scan of the standard
        // key names.
        final List<String> standardKeysList = Arrays.asList(properties.getStandardKeys());
        final Map<String, Object> extrasMap = properties.getExtras();
        final Map<String, Object> resultMap = new HashMap<>();
        if (extrasMap != null) {
            for (Map.Entry<String, Object> entry : extrasMap.entrySet()) {
                // Example: if getStandardKeys() contains "value", extras {"value": 5, "color":
                // "red"} come back as {"color": "red"}, with one log line for "value".
                if (standardKeysList.contains(entry.getKey())) {
                    final String standardKeyName = entry.getKey();
                    Log.i("Ignore \"" + standardKeyName + "\" key in extras property: " +
                            "Use \"" + standardKeyName + "\" property of \"" + properties.getClass().getSimpleName() + "\".");
                    continue;
                }
                resultMap.put(entry.getKey(), entry.getValue());
            }
        }
        // With null extras the result is an empty map, so trackInternal still gets a non-null
        // extras map for standard events.
        return resultMap;
    }

    /**
     * Converts one level of a map to JSON for debug logging; an entry that JSONObject.put rejects
     * is skipped, and the rest are kept.
     */
    private static JSONObject propertiesMapToJSON(Map<String, Object> properties) {
        JSONObject jsonProperties = new JSONObject();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object value = entry.getValue();

            try {
                // Null values become JSONObject.NULL so the key is kept in the output rather than
                // being treated as a removal.
                if (value == null) {
                    value = JSONObject.NULL;
                }

                // org.json rejects NaN and infinite doubles with a JSONException, so a property
                // such as Double.NaN is left out of the logged JSON.
                jsonProperties.put(entry.getKey(), value);
            } catch (JSONException e) {
            }
        }
        return jsonProperties;
    }

    /**
     * Convenience form with no metadata, no extras and the current time; it holds the same class
     * lock as the full form.
     */
    private static synchronized void trackInternal(EventType type, String eventName,
                                                   Map<String, Object> properties) {
        trackInternal(type, eventName, properties, null, null, null);
    }

    /**
     * Single sink for every tracked event. Because it is synchronized on the class, counting, file
     * writes, buffering and uploader restarts happen one event at a time. properties must not be
     * null, since they are converted for logging.
     */
    private static synchronized void trackInternal(EventType type, String eventName, Map<String, Object> properties,
                                                   JSONObject metadata, Map<String, Object> extras,
                                                   Date timestamp) {
        // The occurrence counter is incremented for every event built here, whether it is later
        // written or only buffered, so the tracked count reflects calls rather than stored events.
        final Event event = new Event.EventBuilder()
                .setName(eventName)
                .setType(type)
                .setProperties(properties)
                .setExtras(extras)
                .setMetadata(metadata)
                .setTimestamp(timestamp != null ? timestamp : new Date())
                .setTrackedCount(OccurrenceTriggerCounter.increment(eventName)).build();
        // The event's JSON form is logged before any storage step, so it appears even if the event
        // is later only buffered.
        Log.event(event.toJson());

        // Extras are converted only when present; internal events pass null and log no extras
        // part.
        final JSONObject jsonProperties = propertiesMapToJSON(properties);
        final JSONObject jsonExtras = (extras != null) ? propertiesMapToJSON(extras) : null;
        try {
            // Names with the internal prefix are labelled "standard" and have the prefix stripped,
            // so "___repro___purchase" logs as name=purchase. toString(4) indents by four spaces,
            // and its JSONException is swallowed so logging never stops tracking.
            Log.d("Track "
                    + (eventName.startsWith("___repro___") ? "standard" : "custom") + " event "
                    + "name=" + eventName.replaceFirst("^___repro___", "")
                    + (jsonProperties != null ? " properties=" + jsonProperties.toString(4) : "")
                    + (jsonExtras != null ? " extras=" + jsonExtras.toString(4) : "")
            );
        } catch (JSONException e) {}

        // Without a session directory the event is kept in memory until it can be written.
        if (Session.getCurrentSessionDir() != null) {
            // After each file write the uploader for the current session is restarted if it has
            // stopped, so new files do not wait for another trigger.
            EventFileUtil.writeEventToFile(event, Session.getCurrentSessionDir());
            runEventChunkUploaderIfStopped();
        } else {
            // Buffered events keep the timestamp and tracked count assigned above, and are written
            // later by writeTemporaryEventsToFile.
            sTmpEvents.add(event);
        }
        // Called for every event tracked through this method, including buffered ones, so in-app
        // message triggers do not depend on storage.
        Mediator.showInAppMessage(event);
    }

    /**
     * Flushes the buffer in tracking order into the current session directory and then empties it;
     * it is synchronized so no event is added between the writes and the clear.
     */
    static synchronized void writeTemporaryEventsToFile() {
        // The early return keeps the buffer intact, so a later call can still write the events.
        if (Config.getSessionID() == null) {
            Log.e("Cannot create files of temporary events without the current session directory.");
            return;
        }
        // Each event goes through the same file writer as a directly tracked event.
        for (Event event : sTmpEvents) {
            EventFileUtil.writeEventToFile(event, Session.getCurrentSessionDir());
        }
        // Clearing after the loop means a failure part way through the writes leaves the events in
        // the buffer.
        clearTmpEvents();
    }

    /**
     * Takes the class lock so it cannot run while trackInternal is adding an event.
     */
    static synchronized void clearTmpEvents() {
        sTmpEvents.clear();
    }

    /**
     * Runs inside trackInternal's class lock. Uploaders are looked up by the session directory's
     * name, and only one that reports it is not uploading is started again.
     */
    private static void runEventChunkUploaderIfStopped() {
        final File currentSessionDir = Session.getCurrentSessionDir();
        // A directory that is set but no longer on disk is treated the same as no session, so no
        // uploader is started.
        if (currentSessionDir == null || !currentSessionDir.exists()) {
            return;
        }
        // No uploader registered under this directory name means nothing is restarted here.
        EventChunkUploader uploader = EventChunkUploaderList.get(currentSessionDir.getName());
        if (uploader == null) {
            return;
        }
        // An uploader that is still uploading is left alone, so repeated events do not start it
        // twice.
        if (!uploader.getIsKeepUploading()) {
            Log.v("EventChunkUploader: Restart event chunk upload. uploader session dir name: " + currentSessionDir.getName());
            // run() is called directly, so whatever it does happens on the tracking thread while
            // the class lock is held.
            uploader.run();
        }
    }
}
