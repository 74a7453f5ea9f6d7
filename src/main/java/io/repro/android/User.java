/*
 * Keeps a user's profile as a JSON object that maps each key to a {type, value} entry, loads it
 * from SharedPreferences and writes changes back. Setters, increment/decrement and delete calls
 * clean and validate keys and values on the calling thread, then post the real work to
 * ReproThread. There the profile is changed under profileLock, the change is written to the v3
 * preference file named after a SHA-1 hash of the user id, and an internal tracking event is sent.
 * The typed Value subclasses convert between profile JSON, the string sets kept in preferences,
 * and tracker property maps. On construction the profile is loaded from three preference layouts
 * in turn, merging an anonymous user's data into a newly identified user.
 */
package io.repro.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Patterns;

import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;
import io.repro.android.util.JSONUtils;
import io.repro.android.util.WhitespaceRemover;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one profile for one user id; mUID is fixed at construction and every
 * persistence call targets the v3 preference file derived from it.
 */
final class User {

    /**
     * Load
     */
    User(final String uid, final User oldUser) {
        // A null or empty uid selects the anonymous id, and a non-empty uid is cut to
        // USER_ID_LENGTH_MAX characters. Only a move from the anonymous user to a real id sets the
        // merge id.
        String oldUserIdForMerge = null;
        if (uid == null || uid.isEmpty()) {
            mUID = ANONYMOUS_UID;
        } else {
            mUID = User.trimUid(uid);
            if (oldUser != null && oldUser.mUID.equals(ANONYMOUS_UID)) {
                oldUserIdForMerge = ANONYMOUS_UID;
            }
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final String oldUserIdForMerge2 = oldUserIdForMerge;
        // Loading runs on ReproThread under profileLock, so it is serialized with the other
        // profile tasks that take the same lock. The anonymous profile loads first, so the new
        // user's own entries, loaded afterwards, overwrite duplicate keys. Within each id the
        // order V1, V2, V3 lets newer layouts win when a key appears in several.
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    if (oldUserIdForMerge2 != null) {
                        loadProfileV1(oldUserIdForMerge2);
                        loadProfileV2(oldUserIdForMerge2);
                        loadProfileV3(oldUserIdForMerge2);
                        Log.d("Merge user profile(id=" + oldUserIdForMerge2 + ")");
                    }
                    loadProfileV1(mUID);
                    loadProfileV2(mUID);
                    loadProfileV3(mUID);
                    Log.d("Load user profile(id=" + mUID + "): " + String.valueOf(profile));
                    // The combined profile is written out only after a merge, so the anonymous
                    // entries persist in the new user's v3 file; a plain load leaves storage
                    // untouched.
                    if (oldUserIdForMerge2 != null) {
                        saveToFile();
                    }
                }
            }
        });
    }

    /**
     * Loads without merging, since a null oldUser never sets the merge id.
     */
    User(String uid) {
        this(uid, null);
    }

    // migrate from V1

    static final String SHARED_PREFERENCE_NAME_PREFIX_V1 = "io.repro.user.";

    /**
     * Reads the oldest layout: one preference file per raw user id holding plain strings. Only
     * String entries are kept, each becoming a string-typed profile entry. If getSharedPreferences
     * rejects the file name with IllegalArgumentException, this load just ends.
     */
    private void loadProfileV1(String userId) {
        try {
            SharedPreferences pref;
            try {
                pref = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V1 + userId, 0);
            } catch (IllegalArgumentException e) {
                Log.v("Failed to get shared preference", e);
                return;
            }
            Map<String, ?> map = pref.getAll();
            for (Map.Entry<String, ?> entry: map.entrySet()) {
                Object v = entry.getValue();
                if (v != null && v instanceof String) {
                    profile.put(entry.getKey(), new StringValue((String) v).toJSONObject());
                }
            }

        } catch (Exception e) {
            Assert.assertFailed("Failed to load profile");
        }
    }

    // migrate from V2

    static final String SHARED_PREFERENCE_NAME_PREFIX_V2 = "io.repro.user.v2.";

    /**
     * Reads the second layout, still keyed by the raw user id, whose entries are the type/value
     * string sets decoded by Value.load. Each decoded entry overwrites the profile key of the same
     * name.
     */
    private void loadProfileV2(String userId) {
        try {
            SharedPreferences pref;
            try {
                pref = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V2 + userId, 0);
            } catch (IllegalArgumentException e) {
                Log.v("Failed to get shared preference", e);
                return;
            }
            Map<String, Value<?>> map = Value.load(pref);
            for (Map.Entry<String, Value<?>> entry: map.entrySet()) {
                profile.put(entry.getKey(), entry.getValue().toJSONObject());
            }
        } catch (Exception e) {
            Assert.assertFailed("Failed to load profile");
        }
    }

    // V3

    static final String SHARED_PREFERENCE_NAME_PREFIX_V3 = "io.repro.user.v3.";

    /**
     * Reads the current layout, whose file name uses the SHA-1 hex of the id instead of the raw
     * id, giving a 40-character name part for any id. Any failure skips every entry of this file,
     * including a malformed stored number thrown out of Value.load.
     */
    private void loadProfileV3(String userId) {
        try {
            Map<String, Value<?>> map;
            SharedPreferences pref = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(userId), 0);
            map = Value.load(pref);
            for (Map.Entry<String, Value<?>> entry: map.entrySet()) {
                profile.put(entry.getKey(), entry.getValue().toJSONObject());
            }
        } catch (Exception e) {
            Assert.assertFailed("Failed to load profile");
        }
    }

    /**
     * Caches id to hash so repeated persistence calls for mUID do not rehash; entries are only
     * added, never removed.
     */
    private final Map<String, String> mHashedUIDs = new HashMap<>();

    /**
     * SHA-1 over the id's bytes in the platform default charset, rendered as uppercase hex, so the
     * 20-byte digest gives 40 characters.
     */
    private String getHashedUserID(String uid) throws NoSuchAlgorithmException {
        String r = mHashedUIDs.get(uid);
        if (r != null) { return r; }
        MessageDigest sha1md = MessageDigest.getInstance("SHA-1");
        byte[] user_id_hash_byte_array = sha1md.digest(uid.getBytes());
        String hash_id = byteToHexString(user_id_hash_byte_array);
        mHashedUIDs.put(uid, hash_id);
        return hash_id;
    }

    private String byteToHexString(byte[] hash_byte_array) {
        StringBuilder builder = new StringBuilder();
        for (byte element: hash_byte_array) {
            // %02X on a byte prints its unsigned value in two digits, so 10 becomes "0A" and -1
            // becomes "FF".
            builder.append(String.format(Locale.US, "%02X", element));
        }
        return builder.toString();
    }

    // data properties

    private JSONObject profile = new JSONObject();
    /**
     * Upper bound, in characters, on a profile key; validate checks it after whitespace removal.
     */
    private static final int PROFILE_KEY_LENGTH_MAX = 255;
    final private String mUID; // access only from ReproThread methods except constructor.
    /**
     * Guards profile: loads, increments, deletes, clones, key-value dumps and the put in the set
     * paths all hold it while reading or changing the JSON object.
     */
    private final Object profileLock = new Object();

    // setters

    private static final String ANONYMOUS_UID = "anonymous";

    // custom profile setters

    void setProfile(String key, String value) {
        // These setters wrap the value in its typed Value and mark the call external. The key is
        // stripped of whitespace and may not use the reserved "___repro___" prefix; the ifAbsent
        // overloads keep an existing entry.
        setProfile(key, new StringValue(value), false, false);
    }

    void setProfile(String key, String value, boolean ifAbsent) {
        setProfile(key, new StringValue(value), false, ifAbsent);
    }

    void setProfile(String key, Integer value) {
        setProfile(key, new IntegerValue(value), false, false);
    }

    void setProfile(String key, Integer value, boolean ifAbsent) {
        setProfile(key, new IntegerValue(value), false, ifAbsent);
    }

    void setProfile(String key, Double value) {
        setProfile(key, new DecimalValue(value), false, false);
    }

    void setProfile(String key, Double value, boolean ifAbsent) {
        setProfile(key, new DecimalValue(value), false, ifAbsent);
    }

    void setProfile(String key, Date value) {
        setProfile(key, new DateValue(value), false, false);
    }

    void setProfile(String key, Date value, boolean ifAbsent) {
        setProfile(key, new DateValue(value), false, ifAbsent);
    }

    // profile setters for well-known keys

    static final String PROFILE_NAME_GENDER = "___repro___gender";
    /**
     * Reserved keys start with "___repro___", which validate rejects for external calls, so only
     * the system setters here can write them.
     */
    static final String PROFILE_NAME_EMAIL_ADDRESS = "___repro___email_address";
    static final String PROFILE_NAME_TESTER_CANDIDATE_DATE = "___repro___tester_candidate_date";

    void setGender(UserProfileGender value) {
        setGender(value, false);
    }

    void setGender(UserProfileGender value, boolean ifAbsent) {
        // Passed as an internal call, so the reserved key skips whitespace removal and the prefix
        // check. A gender the switch does not map becomes null and fails StringValue validation.
        setProfile(PROFILE_NAME_GENDER, new GenderValue(value), true, ifAbsent);
    }

    void setEmailAddress(String value) {
        setEmailAddress(value, false);
    }

    void setEmailAddress(String value, boolean ifAbsent) {
        setProfile(PROFILE_NAME_EMAIL_ADDRESS, new EmailAddressValue(value), true, ifAbsent);
    }

    void setTesterCandidateDate(Date value) {
        // Uses the three-argument overload, so the date overwrites any stored one.
        setProfile(PROFILE_NAME_TESTER_CANDIDATE_DATE, new DateValue(value), true);
    }

    static final String PROFILE_NAME_RESIDENCE_PREFECTURE = "___repro___residence_prefecture";

    void setResidencePrefecture(UserProfilePrefecture value) {
        setResidencePrefecture(value, false);
    }

    void setResidencePrefecture(UserProfilePrefecture value, boolean ifAbsent) {
        setProfile(PROFILE_NAME_RESIDENCE_PREFECTURE, new PrefectureValue(value), true, ifAbsent);
    }

    static final String PROFILE_NAME_DATE_OF_BIRTH = "___repro___date_of_birth";

    void setDateOfBirth(Date value) {
        setDateOfBirth(value, false);
    }

    void setDateOfBirth(Date value, boolean ifAbsent) {
        setProfile(PROFILE_NAME_DATE_OF_BIRTH, new DateValue(value), true, ifAbsent);
    }

    static final String PROFILE_NAME_AGE = "___repro___age";

    void setAge(int value) {
        setAge(value, false);
    }

    void setAge(int value, boolean ifAbsent) {
        // Stored as an int entry so incrementAge and decrementAge can change it; if a non-int
        // value sits under this key, those calls log a type mismatch instead.
        setProfile(PROFILE_NAME_AGE, new IntegerValue(value), true, ifAbsent);
    }

    void incrementAge(int amount) {
        changeIntProfile(User.PROFILE_NAME_AGE, amount, true, ChangeOperator.INCREMENT);
    }

    void decrementAge(int amount) {
        changeIntProfile(User.PROFILE_NAME_AGE, amount, true, ChangeOperator.DECREMENT);
    }

    // incrementing/decrementing profile methods

    enum ChangeOperator {
        /**
         * Selects addition or subtraction in the shared change methods and picks the tracking
         * event.
         */
        INCREMENT, DECREMENT,
    }

    void incrementIntProfile(final String key, final int amount, boolean systemKey) {
        changeIntProfile(key, amount, systemKey, ChangeOperator.INCREMENT);
    }

    void decrementIntProfile(final String key, final int amount, boolean systemKey) {
        changeIntProfile(key, amount, systemKey, ChangeOperator.DECREMENT);
    }

    /**
     * For an int amount, validation can fail only on the key. The read-modify-write runs later on
     * ReproThread under profileLock, so no other locked step changes profile between the read and
     * the put.
     */
    private void changeIntProfile(String key, final int amount, boolean systemKey, final ChangeOperator operation) {
        // System keys are used verbatim; user keys lose whitespace before validation.
        String k = systemKey ? key : WhitespaceRemover.remove(key, WhitespaceRemover.TargetType.UserProfileKey);
        if (!validate(k, new IntegerValue(amount), systemKey)) { return; }
        final String key2 = k;
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    try {
                        changeIntOperation(key2, amount, operation);
                    } catch (Exception e) {
                        // Any failure, the type mismatch included, is only logged.
                        Log.e("Failed to " + operation.name().toLowerCase() + " int profile for key: '" + key2 + "'. Reason: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * A missing key counts as 0, and an entry without a type counts as int. Example: stored
     * {"type":"int","value":3}, DECREMENT by 5 gives -2; that replaces the entry in memory and in
     * the v3 file and is tracked with amount 5 and new value -2. A string-typed entry throws
     * before anything changes.
     */
    private void changeIntOperation(String key, int amount, ChangeOperator operation) throws Exception {
        boolean assumeZero = false;
        int oldValue = 0;
        String oldType = IntegerValue.TYPE_NAME;
        JSONObject oldVal = profile.optJSONObject(key);
        if (oldVal == null) {
            assumeZero = true;
        } else {
            oldType = oldVal.optString("type", IntegerValue.TYPE_NAME);
            // optInt coerces a numeric value; a value that can't be read as a number counts as 0.
            oldValue = oldVal.optInt("value", 0);
        }
        if (!IntegerValue.TYPE_NAME.equals(oldType)) {
            throw new IllegalArgumentException("Type mismatch:" + oldValue + " was not " + IntegerValue.TYPE_NAME);
        }
        int newValue = 0;
        switch (operation) {
            case INCREMENT:
                // Java int arithmetic wraps, so Integer.MAX_VALUE incremented by 1 stores
                // Integer.MIN_VALUE.
                newValue = oldValue + amount;
                break;
            case DECREMENT:
                newValue = oldValue - amount;
                break;
        }
        Value<Integer> newVal = new IntegerValue(newValue);
        profile.put(key, newVal.toJSONObject());
        // The v3 file name is rebuilt from mUID each time; after the first call the hash comes
        // from the mHashedUIDs cache.
        String sharedPrefName = SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID);
        Application application = Utils.getApplication();
        SharedPreferences pref = application.getSharedPreferences(sharedPrefName, 0);
        SharedPreferences.Editor editor = pref.edit();
        // Only the changed key is written, as the set {"type:int", "value:-2"} in the example
        // above; commit writes synchronously on this thread.
        editor.putStringSet(key, newVal.toSet());
        editor.commit();
        switch (operation) {
            case INCREMENT:
                Tracker.trackInternalEventIncrementUserProfile(key, IntegerValue.TYPE_NAME, amount, newValue);
                break;
            case DECREMENT:
                Tracker.trackInternalEventDecrementUserProfile(key, IntegerValue.TYPE_NAME, amount, newValue);
                break;
        }
        // assumeZero only changes the log text; the stored and tracked values are the same either
        // way.
        if (assumeZero) {
            Log.i(String.format("%s user profile: %s by %d (Key unset, assuming zero.)", operation.name(), key, amount));
        } else {
            Log.i(String.format("%s user profile '%s' by %d (New Value: %s)", operation.name(), key, amount, newVal.toString()));
        }
    }

    void incrementDoubleProfile(final String key, final double amount, boolean systemKey) {
        changeDoubleProfile(key, amount, systemKey, ChangeOperator.INCREMENT);
    }

    void decrementDoubleProfile(final String key, final double amount, boolean systemKey) {
        changeDoubleProfile(key, amount, systemKey, ChangeOperator.DECREMENT);
    }

    /**
     * Same flow as changeIntProfile for decimal entries; DecimalValue validation rejects a NaN or
     * infinite amount before anything is posted.
     */
    private void changeDoubleProfile(final String key, final double amount, boolean systemKey, final ChangeOperator operation) {
        String k;
        if (systemKey) {
            k = key;
        } else {
            k = WhitespaceRemover.remove(key, WhitespaceRemover.TargetType.UserProfileKey);
        }
        if (!validate(k, new DecimalValue(amount), systemKey)) { return; }
        final String key2 = k;
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    try {
                        changeDoubleOperation(key2, amount, operation);
                    } catch (Exception e) {
                        Log.e("Failed to " + operation.name().toLowerCase() + " double profile for key: '" + key2 + "'. Reason: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Decimal twin of changeIntOperation: a missing key counts as 0.0, so incrementing an unset
     * key by 1.5 stores 1.5. An int-typed entry under the key fails the type check and throws
     * rather than being converted.
     */
    private void changeDoubleOperation(String key, final double amount, ChangeOperator operation) throws Exception {
        boolean assumeZero = false;
        double oldValue = 0.0;
        String oldType = DecimalValue.TYPE_NAME;
        JSONObject oldVal = profile.optJSONObject(key);
        if (oldVal == null) {
            assumeZero = true;
        } else {
            oldType = oldVal.optString("type", DecimalValue.TYPE_NAME);
            oldValue = oldVal.optDouble("value", 0.0);
        }
        if (!DecimalValue.TYPE_NAME.equals(oldType)) {
            throw new IllegalArgumentException("Type mismatch:" + oldValue + " was not " + DecimalValue.TYPE_NAME);
        }
        double newValue = 0.0;
        switch (operation) {
            case INCREMENT:
                newValue = oldValue + amount;
                break;
            case DECREMENT:
                newValue = oldValue - amount;
                break;
        }
        Value<Double> newVal = new DecimalValue(newValue);
        profile.put(key, newVal.toJSONObject());
        String sharedPrefName = SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID);
        Application application = Utils.getApplication();
        SharedPreferences pref = application.getSharedPreferences(sharedPrefName, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(key, newVal.toSet());
        editor.commit();
        switch (operation) {
            case INCREMENT:
                Tracker.trackInternalEventIncrementUserProfile(key, DecimalValue.TYPE_NAME, amount, newValue);
                break;
            case DECREMENT:
                Tracker.trackInternalEventDecrementUserProfile(key, DecimalValue.TYPE_NAME, amount, newValue);
                break;
        }
        if (assumeZero) {
            Log.i(String.format("%s user profile: %s by %f (Key unset, assuming zero.)", operation.name(), key, amount));
        } else {
            Log.i(String.format("%s user profile '%s' by %f (New Value: %s)", operation.name(), key, amount, newVal.toString()));
        }
    }

    // deleting profile methods

    void deleteProfile(String k) {
        // User keys get the same whitespace removal as setProfile, so the delete hits the key that
        // was stored.
        String key = WhitespaceRemover.remove(k, WhitespaceRemover.TargetType.UserProfileKey);
        finalDeleteOfEntry(key);
    }

    /**
     * Standard keys are deleted verbatim, with no whitespace removal.
     */
    void deleteStandardProfile(String k) {
        finalDeleteOfEntry(k);
    }

    /**
     * No validation here. The entry is removed from memory and the v3 file only when the key is
     * present, but the delete event is tracked in every case, even after a logged failure.
     */
    void finalDeleteOfEntry(final String key) {
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    try {
                        if (profile.has(key)) {
                            profile.remove(key);
                            String sharedPrefName = SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID);
                            Application application = Utils.getApplication();
                            SharedPreferences pref = application.getSharedPreferences(sharedPrefName, 0);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove(key);
                            editor.commit();
                            Log.d("Deleted user profile entry: " + key);
                        }
                    } catch (Exception e) {
                        Log.e("Failed to delete profile entry: " + key);
                    }
                    Tracker.trackInternalEventDeleteUserProfile(key);
                }
            }
        });
    }

    // automatic setters

    static final String PROFILE_NAME_LOCALE = "___repro___locale";

    /**
     * Builds a language[-script][-country] tag from the default locale. For example, "zh", "Hant",
     * "TW" gives "zh-Hant-TW", and "en" with country "US" gives "en-US". With no language but
     * country "US" the tag is "-US", which LocaleValue's pattern rejects. An empty tag is not
     * stored at all.
     */
    void setLocale() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage(); // two-letter code or 3-letters one
        String country = locale.getCountry(); // two-letter code or 3-digit code
        String localeStr = "";
        if (language != null && !language.isEmpty()) {
            localeStr += language;
        }
        String script = locale.getScript();
        if (script != null && !script.isEmpty()) {
            localeStr += "-" + script;
        }
        if (country != null && !country.isEmpty()) {
            localeStr += "-" + country;
        }
        if (!localeStr.isEmpty()) {
            setProfile(PROFILE_NAME_LOCALE, new LocaleValue(localeStr), true);
        }
    }

    static final String PROFILE_NAME_TIME_ZONE = "___repro___time_zone";

    /**
     * Stores the default zone's ID as a plain string under the reserved key; an empty ID is
     * skipped.
     */
    void setTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        String id = "";
        if (timeZone != null) {
            id = timeZone.getID(); // like "Asia/Tokyo"
        }
        if (!id.isEmpty()) {
            setProfile(PROFILE_NAME_TIME_ZONE, new StringValue(id), true);
        }
    }

    static final String PROFILE_NAME_LAST_SESSION_DATE = "___repro___last_session_date";

    /**
     * Overwrites any stored date; like locale and time zone, isInternalReproKey excludes this key
     * from set-profile tracking.
     */
    void setLastSessionDate(Date value) {
        setProfile(PROFILE_NAME_LAST_SESSION_DATE, new DateValue(value), true);
    }

    // utillities

    static final private int USER_ID_LENGTH_MAX = 191;

    /**
     * Returns null, empty and short ids unchanged. A longer id keeps its first 191 chars, so a
     * 200-character id loses its last 9, and the cut is logged with both versions.
     */
    static String trimUid(String uid) {
        if (uid == null || uid.isEmpty() || uid.length() <= USER_ID_LENGTH_MAX) {
            return uid;
        }
        String newUID = uid.substring(0, USER_ID_LENGTH_MAX);
        Log.e("Too long user id : The user id must be shorter than " + USER_ID_LENGTH_MAX +
                " characters. It is trimmed to fit within " + USER_ID_LENGTH_MAX + " characters.\n" +
                "original: '" + uid + "'\ntrimmed:  '" + newUID + "'");
        return newUID;
    }

    /**
     * Writes every in-memory entry into the v3 file of mUID in one commit. Entries are added or
     * replaced, not cleared, so keys present only in the file remain. If hashing fails, nothing is
     * written.
     */
    private void saveToFile() {
        SharedPreferences.Editor editor = null;
        try {
            String sharedPrefName = SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID);
            Application application = Utils.getApplication();
            SharedPreferences pref = application.getSharedPreferences(sharedPrefName, 0);
            editor = pref.edit();
        } catch (NoSuchAlgorithmException e) {
            Assert.assertFailed("Failed to save user profile to sharedprefrences", e);
        }
        if (editor == null) { return; }
        Iterator<String> it = profile.keys();
        while (it.hasNext()) {
            String key = it.next();
            Value<?> value = null;
            try {
                // fromJSONObject yields null for an unknown type, which is reported below and
                // leaves that key out of this write.
                value = Value.fromJSONObject(profile.getJSONObject(key));
            } catch (JSONException e) {
                Assert.assertFailed("invalid json object", e);
            }
            if (value != null) {
                editor.putStringSet(key, value.toSet());
            } else {
                Assert.assertFailed("value is null for key: " + key);
            }
        }
        editor.commit();
    }

    /**
     * Overload for system callers that overwrite unconditionally.
     */
    private void setProfile(String key, Value<?> value, boolean isInternalCall) {
        setProfile(key, value, isInternalCall, false);
    }

    /**
     * These automatic keys are stored but never produce set-profile tracking events.
     */
    private boolean isInternalReproKey(String key) {
        return key.equals(PROFILE_NAME_LOCALE)
                || key.equals(PROFILE_NAME_TIME_ZONE)
                || key.equals(PROFILE_NAME_LAST_SESSION_DATE);
    }

    /**
     * Key cleanup and validation happen on the caller's thread, so invalid input is logged and
     * dropped before anything is posted. The store itself runs later on ReproThread, and its
     * errors are only logged.
     */
    private void setProfile(String k, final Value<?> value, boolean internalCall, final boolean ifAbsent) {
        final String key;
        if (!internalCall) {
            key = WhitespaceRemover.remove(k, WhitespaceRemover.TargetType.UserProfileKey);
        } else {
            key = k;
        }
        if (!validate(key, value, internalCall)) { return; }
        Log.d("Set user profile: " + key + " = " + value);
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ifAbsent) {
                        realSetProfileIfAbsent(key, value);
                    } else {
                        realSetProfile(key, value);
                    }
                } catch (Exception e) {
                    Log.e("Failed to set profile");
                }
            }
        });
    }

    /**
     * The flag passed to the tracker is true only when the stored entry equals the new one.
     * Storing 5 over an int 5 passes true; storing it over 4 or over a missing key passes false.
     * Only the comparison and put hold profileLock; tracking and the file write follow outside it.
     */
    private void realSetProfile(String key, Value<?> newValue) throws Exception {
        boolean isUpdate = false;
        synchronized (profileLock) {
            isUpdate = valueIsTheSameAsBefore(key, newValue);
            profile.put(key, newValue.toJSONObject());
        }
        if (!isInternalReproKey(key)) {
            Map<String, Object> eventProperties = newValue.toTrackMap(key);
            if (eventProperties == null) {
                Log.e("Failed to create user profile track event.");
            } else {
                Tracker.trackInternalEventSetUserProfile(eventProperties, isUpdate);
            }
        }
        String sharedPrefName = SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID);
        Application application = Utils.getApplication();
        SharedPreferences pref = application.getSharedPreferences(sharedPrefName, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(key, newValue.toSet());
        editor.commit();
    }

    /**
     * An existing entry is left untouched, and the file is written only when the key was absent.
     * The if-absent event is tracked for non-internal keys either way, carrying the offered value.
     */
    private void realSetProfileIfAbsent(String key, Value<?> newValue) throws Exception {
        boolean doCommit = false;
        synchronized (profileLock) {
            if (profile.has(key)) {
                doCommit = false;
                Log.d("Won't set user profile: " + key + " (already existed)");
            } else {
                profile.put(key, newValue.toJSONObject());
                doCommit = true;
                Log.d(String.format("Set user profile: %s = %s (was absent)", key, newValue));
            }
        }
        if (!isInternalReproKey(key)) {
            Map<String, Object> eventProperties = newValue.toTrackMap(key);
            if (eventProperties == null) {
                Log.e("Failed to create user profile track event.");
            } else {
                Tracker.trackInternalEventSetUserProfileIfAbsent(eventProperties);
            }
        }
        if (doCommit) {
            String sharedPrefName = SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID);
            Application application = Utils.getApplication();
            SharedPreferences pref = application.getSharedPreferences(sharedPrefName, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putStringSet(key, newValue.toSet());
            editor.commit();
        }
    }

    /**
     * True only when an entry exists, decodes to a known type, and matches newValue in type and
     * value; an int 5 and a decimal 5.0 differ by type.
     */
    private boolean valueIsTheSameAsBefore(String key, Value<?> newValue) {
        JSONObject oldProfileValue = profile.optJSONObject(key);
        if (oldProfileValue == null) { return false; }

        Value<?> oldValue = Value.fromJSONObject(oldProfileValue);
        if (oldValue == null) { return false; } // probably Assertion failed

        boolean same = oldValue.equals(newValue);
        return same;
    }

    /**
     * Checks run in order: non-empty key, reserved prefix for non-system keys, key length of at
     * most 255, then the value's own rule. The first failure logs key and value and rejects.
     */
    private boolean validate(String key, Value<?> value, boolean systemKey) {
        if (key == null || key.isEmpty()) {
            Log.e("Validation failed for User Profile: " +
                    "key = " + key + ", value = " + value + ": " +
                    "The key of User Profile can't be empty");
            return false;
        }
        if (! systemKey) {
            if (key.startsWith("___repro___")) {
                Log.e("Validation failed for User Profile: " +
                        "key = " + key + ", value = " + value + ": " +
                        "The key of User Profile can't start with \"___repro___\"");
                return false;
            }
        }
        if (key.length() > PROFILE_KEY_LENGTH_MAX) {
            Log.e("Validation failed for User Profile: " +
                    "key = " + key + ", value = " + value + ": " +
                    "The length of the key of User Profile must be lower than or equals to " + PROFILE_KEY_LENGTH_MAX);
            return false;
        }

        StringBuffer errorMessage = new StringBuffer();
        if (! value.validate(errorMessage)) {
            Log.e("Validation failed for User Profile: " +
                    "key = " + key + ", value = " + value + ": " + errorMessage.toString());
            return false;
        }
        return true;
    }

    /**
     * Typed profile value with three encodings: the profile JSON {"type":t,"value":v}, the
     * preference string set {"type:t","value:v"}, and the tracker map with key, type and value.
     * type holds a subclass's TYPE_NAME.
     */
    private abstract static class Value<T> {
        final protected String type;
        final protected T value;

        Value(String type, T value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            return value + "(" + type + ")";
        }

        abstract boolean validate(StringBuffer errorReason);

        boolean isNull() {
            return value == null;
        }

        // for encoding to json

        JSONObject toJSONObject() throws JSONException {
            // A null value yields no JSON; the setters' validation rejects null before this is
            // reached.
            if (isNull()) { return null; }
            return new JSONObject().put("type", type).put("value", value);
        }

        /**
         * Inverse of toJSONObject for the four base types. An unknown type returns null; a missing
         * field is reported through Assert and also returns null. Gender, email, prefecture and
         * locale values come back as plain StringValue because they share the "string" type.
         */
        static Value<?> fromJSONObject(JSONObject value) {
            Value<?> v = null;
            try {
                String type = (String) value.get("type");
                switch (type) {
                    case StringValue.TYPE_NAME:
                        v = new StringValue(value.getString("value"));
                        return v;
                    case IntegerValue.TYPE_NAME:
                        v = new IntegerValue(value.getInt("value"));
                        return v;
                    case DecimalValue.TYPE_NAME:
                        v = new DecimalValue(value.getDouble("value"));
                        return v;
                    case DateValue.TYPE_NAME:
                        v = new DateValue(value.getString("value"));
                        return v;
                }
            } catch (JSONException e) {
                Assert.assertFailed("unknown format of Value", e);
            }
            return null;
        }

        private static final String TYPE_PREFIX = "type:";
        private static final String VALUE_PREFIX = "value:";

        /**
         * Type and value are separate members because a set has no order; load tells them apart by
         * prefix. Example: DecimalValue 1.5 becomes {"type:decimal", "value:1.5"}.
         */
        Set<String> toSet() {
            if (isNull()) { return null; }
            return new HashSet<String>() {{
                add(TYPE_PREFIX + type);
                add(VALUE_PREFIX + value.toString());
            }};
        }

        // for calling Tracker methods

        Map<String, Object> toTrackMap(final String key) {
            // Returns null when any part is missing; the setters then log a failed track event
            // instead of sending one.
            if (isNull() || key == null || type == null || value == null) { return null; }
            return new HashMap<String, Object>() {{
                put("key", key);
                put("type", type);
                put("value", value);
            }};
        }

        /**
         * Decodes a v2 or v3 preference file, skipping entries that are not sets, lack either
         * prefixed member, or name an unknown type. int and decimal text is parsed here, so a
         * malformed number throws out of load, and the caller applies none of that file's entries.
         */
        static Map<String, Value<?>> load(SharedPreferences pref) {
            Map<String, Value<?>> res = new HashMap<>();
            Map<String, ?> map = pref.getAll();
            for (Map.Entry<String, ?> entry: map.entrySet()) {
                Object v = entry.getValue();
                if (v == null || !(v instanceof Set)) { continue; }
                String type = null;
                String value = null;
                for (Object o: (Set) v) {
                    if (o == null || !(o instanceof String)) {
                        continue;
                    }
                    String s = (String) o;
                    if (s.startsWith(TYPE_PREFIX)) {
                        type = s.substring(TYPE_PREFIX.length());
                    } else if (s.startsWith(VALUE_PREFIX)) {
                        value = s.substring(VALUE_PREFIX.length());
                    }
                }
                if (type == null || value == null) {
                    continue;
                }
                switch (type) {
                    case StringValue.TYPE_NAME:
                        res.put(entry.getKey(), new StringValue(value));
                        break;
                    case IntegerValue.TYPE_NAME:
                        res.put(entry.getKey(), new IntegerValue(Integer.parseInt(value)));
                        break;
                    case DecimalValue.TYPE_NAME:
                        res.put(entry.getKey(), new DecimalValue(Double.parseDouble(value)));
                        break;
                    case DateValue.TYPE_NAME:
                        res.put(entry.getKey(), new DateValue(value));
                        break;
                }
            }
            return res;
        }

        // equality

        @Override
        public boolean equals(Object another) {
            // Equality needs the same type name and Utils.equals on the values; a null type on
            // either side is reported and treated as unequal.
            if (! (another instanceof Value)) return false;

            Value<?> other = (Value<?>) another;

            if (type == null || other.type == null) {
                Assert.assertFailed("User Profile type was null.");
                return false;
            }
            if (! type.equals(other.type)) return false;

            if (! Utils.equals(value, other.value)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }


    /**
     * Plain string entries, and the base of the gender, email, prefecture and locale values, which
     * therefore share the "string" type name and the 255-character cap.
     */
    private static class StringValue extends Value<String> {
        final static String TYPE_NAME = "string";
        private static final int PROFILE_VALUE_LENGTH_MAX = 255;

        StringValue(String value) {
            super(TYPE_NAME, value);
        }

        @Override
        boolean validate(StringBuffer errorReason) {
            if (value == null) {
                errorReason.append("The value of User Profile can't be null");
                return false;
            }
            if (value.length() > PROFILE_VALUE_LENGTH_MAX) {
                errorReason.append("The length of the value of User Profile must be lower than or equals to " +
                        PROFILE_VALUE_LENGTH_MAX);
                return false;
            }
            return true;
        }
    }

    /**
     * Only null is rejected; any int, negatives included, passes.
     */
    private static class IntegerValue extends Value<Integer> {
        final static String TYPE_NAME = "int";

        IntegerValue(Integer value) {
            super(TYPE_NAME, value);
        }

        @Override
        boolean validate(StringBuffer errorReason) {
            if (value == null) {
                errorReason.append("The value of User Profile can't be null");
                return false;
            }
            return true;
        }
    }

    /**
     * Rejects null, NaN and infinities, so decimals set or used as amounts through the setters are
     * finite.
     */
    private static class DecimalValue extends Value<Double> {
        final static String TYPE_NAME = "decimal";

        DecimalValue(Double value) {
            super(TYPE_NAME, value);
        }

        @Override
        boolean validate(StringBuffer errorReason) {
            if (value == null) {
                errorReason.append("The value of User Profile can't be null");
                return false;
            }
            if (Double.isNaN(value)) {
                errorReason.append("The value of Double User Profile can't be NaN");
                return false;
            }
            if (Double.isInfinite(value)) {
                errorReason.append("The value of Double User Profile can't be Inf");
                return false;
            }
            return true;
        }
    }

    /**
     * Dates are held as formatted text rather than Date objects, so the same string passes through
     * JSON and preferences unchanged.
     */
    private static class DateValue extends Value<String> {
        static final String TYPE_NAME = "datetime";

        /**
         * A new formatter is made per call; it formats in GMT with milliseconds, so the epoch
         * instant becomes "1970-01-01 00:00:00.000" whatever the device zone.
         */
        private static SimpleDateFormat getDataFormat() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }

        /**
         * Takes already formatted text as it was stored; it is not reparsed or checked.
         */
        DateValue(String value) { // from decoding jsonobject
            super(TYPE_NAME, value);
        }

        DateValue(Date date) {
            // A null Date becomes a null value, which validate then rejects.
            super(TYPE_NAME, date != null ? getDataFormat().format(date) : null);
        }

        @Override
        boolean validate(StringBuffer errorReason) {
            if (value == null) {
                errorReason.append("The value of User Profile can't be null");
                return false;
            }
            return true;
        }
    }

    private static class GenderValue extends StringValue {
        GenderValue(UserProfileGender value) {
            super(genderToString(value));
        }

        /**
         * Maps the three handled constants to lowercase names; anything else returns null and
         * fails validation.
         */
        private static String genderToString(UserProfileGender value) {
            switch (value) {
                case MALE:
                    return "male";
                case FEMALE:
                    return "female";
                case OTHER:
                    return "other";
            }
            return null;
        }
    }

    /**
     * A string value that must also match the platform e-mail pattern.
     */
    private static class EmailAddressValue extends StringValue {
        EmailAddressValue(String value) {
            super(value);
        }

        @Override
        boolean validate(StringBuffer errorReason) {
            // StringValue checks null and length first, so the matcher never gets null.
            if (!super.validate(errorReason)) { return false; }

            Pattern pE = Patterns.EMAIL_ADDRESS;
            Matcher m = pE.matcher(value);
            // matches() takes the whole text, so an address with surrounding characters fails.
            if (!m.matches()) {
                errorReason.append("The value of Email Address is invalid");
                return false;
            }
            return true;
        }
    }

    private static class PrefectureValue extends StringValue {
        PrefectureValue(UserProfilePrefecture value) {
            // Stored as the enum's toString() text.
            super(value.toString());
        }
    }

    private static class LocaleValue extends StringValue {
        /**
         * Accepts a language of 2 to 8 letters, an optional 4-letter script and an optional
         * 2-letter or 3-digit region, joined by '-'. "en", "zh-Hant-TW" and "es-419" pass; "en_US"
         * fails.
         */
        static Pattern localePattern = Pattern.compile("^[a-zA-Z]{2,8}(-[a-zA-Z]{4})?(-[a-zA-Z]{2}|-[0-9]{3})?$");
        LocaleValue(String value) {
            super(value);
        }

        @Override
        boolean validate(StringBuffer errorReason) {
            if (!super.validate(errorReason)) { return false; }

            Matcher m = localePattern.matcher(value);
            // Because the pattern is anchored at both ends, find() still requires the whole string
            // to match.
            if (!m.find()) {
                errorReason.append("The value of Locale is invalid");
                return false;
            }
            return true;
        }
    }

    /**
     * Blocks the calling thread until a ReproThread task has copied profile with
     * JSONUtils.cloneDeeply under profileLock. If the wait is interrupted, the result is whatever
     * clonedProfile last held: null before any clone, or an earlier copy.
     */
    JSONObject getClonedProfile() {
        final CountDownLatch cloneCompleteLatch = new CountDownLatch(1);
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    clonedProfile = JSONUtils.cloneDeeply(profile);
                    cloneCompleteLatch.countDown();
                }
            }
        });
        try {
            cloneCompleteLatch.await();
        } catch (InterruptedException e) {
            Log.e("Synchronization for profile cloning failed.");
        }
        return clonedProfile;
    }

    /**
     * Hands the copy from the ReproThread task to the waiting caller; each call overwrites it.
     */
    private JSONObject clonedProfile = null;

    /**
     * Flattens each entry to its raw value on the caller's thread under profileLock, so
     * {"k":{"type":"int","value":3}} becomes {"k":3}. An entry that isn't an object with a value
     * is logged and skipped.
     */
    JSONObject dumpKeyValueStyleUserProfile() {
        JSONObject kv = new JSONObject();
        synchronized (profileLock) {
            Iterator<String> keys = profile.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject profileObject;
                try {
                    profileObject = profile.getJSONObject(key);
                    kv.put(key, profileObject.get("value"));
                } catch (JSONException e) {
                    Log.e("Failed to parse user profiles.", e);
                }
            }
        }
        return kv;
    }
}
