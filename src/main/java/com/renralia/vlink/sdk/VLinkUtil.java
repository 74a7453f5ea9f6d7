/*
 * Collects device identifiers for the SDK and keeps its settings in the "VLINK" SharedPreferences
 * file. Each identifier has an on/off flag held in a static Boolean, which is loaded lazily from a
 * preference key defaulting to true and written through by its setter. Each getter returns "" when
 * its flag is off or reading fails. Identifiers that need a permission check it first through
 * isPermissionGranted. The advertising id and the storage id are cached in static fields once
 * nonempty. The storage id lives both in a hidden file on external storage and in the "unique_id"
 * preference, and the file is preferred when it can be read.
 */
package com.renralia.vlink.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.PermissionChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

/**
 * 端末情報取得Util
 */
public class VLinkUtil {

    /**
     * Joined with EXTERNAL_FILE_NAME under the external storage root to give the single path that
     * both the read and the write methods use.
     */
    private static final String EXTERNAL_DIR_NAME = "/.com.renralia/";
    private static final String EXTERNAL_FILE_NAME = ".metadata";
    /**
     * Charset used both to encode the stored id and to decode it.
     */
    private static final String ENC = "UTF-8";

    /**
     * Process-wide caches in which "" means not fetched yet, so an empty result is looked up again
     * on the next call.
     */
    private static String _googlePlayAdId = "";     // googleAdID
    private static String _storageId = "";          // storageID
    /**
     * null means the flag has not yet been loaded from preferences; once loaded, the cached value
     * is returned without reading preferences again.
     */
    private static Boolean _useDeviceId;
    private static Boolean _useSubscriberId;
    private static Boolean _useAndroidId;
    private static Boolean _useBuildSerial;
    private static Boolean _useGooglePlayAdId;
    private static Boolean _useStorageId;

    /**
     * ネットワーク圏外判定
     *
     * @param context context
     * @return True = 圏外 false = 圏内
     */
    public static boolean isConnectOutofRange(Context context){
        boolean isConnectOutOfRange;

        // ネットワークに接続しているかの判定
        if (context == null){
            // A null context is reported as in range, not as out of range.
            return false;
        }
        // ConnectivityManagerクラスの取得（ネットワーク絡みの管理をしてくれる情報が取れる）
        ConnectivityManager connectMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ネットワークが接続されているかを確認
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // out of range.
        if(info == null || !info.isConnected()){
            isConnectOutOfRange = true;
        } else {
            isConnectOutOfRange = false;
        }
        return isConnectOutOfRange;
    }

    /**
     * Preferences Bool型設定
     *
     * @param key Key
     * @param value Value
     */
    public static void setBoolPreferences(Context context, String key, boolean value) {
        if (context == null){
            return;
        }
        SharedPreferences sharedPref =
                context.getSharedPreferences("VLINK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and blocks the calling thread until the value is stored.
        editor.commit();
    }

    /**
     * Preferences Bool型取得
     *
     * @param key Key
     * @return value
     */
    public static boolean isPreferences(Context context, String key) {
        if (context == null){
            return false;
        }
        SharedPreferences sharedPref =
                context.getSharedPreferences("VLINK", Context.MODE_PRIVATE);

        // A missing key and a null context both read as false.
        if (!sharedPref.contains(key)) {
            return false;
        }
        return sharedPref.getBoolean(key, false);
    }

    /**
     * The flag getters call this with true, so every flag is on unless false has been stored for
     * it.
     */
    public static boolean isPreferences(Context context, String key, boolean valueDefault) {
        if (context == null){
            return valueDefault;
        }
        SharedPreferences sharedPref =
                context.getSharedPreferences("VLINK", Context.MODE_PRIVATE);

        if (!sharedPref.contains(key)) {
            return valueDefault;
        }
        return sharedPref.getBoolean(key, valueDefault);
    }


    /**
     * Preferences String型設定
     *
     * @param key Key
     */
    public static void setStrPreferences(Context context, String key, String value) {
        if (context == null){
            return;
        }
        SharedPreferences sharedPref =
                context.getSharedPreferences("VLINK", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Preferences String型取得
     *
     * @param key Key
     * @return value
     */
    public static String getPreferences(Context context, String key) {
        if (context == null){
            return "";
        }
        SharedPreferences sharedPref =
                context.getSharedPreferences("VLINK", Context.MODE_PRIVATE);

        // A missing key and a null context both give "", so callers cannot tell a stored empty
        // string apart from no entry.
        if (!sharedPref.contains(key)) {
            return "";
        }
        return sharedPref.getString(key, "");
    }

    public static void deletePreferences(Context context, String key) {
        if (context == null){
            return;
        }
        // Preferenceからデータ削除する場合
        SharedPreferences sharedPref = context.getSharedPreferences("VLINK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        // Removing a key that does not exist is harmless; commit still runs.
        editor.commit();
    }

    static boolean isUseDeviceId(Context context) {
        // 端末IDを使う（使った）
        if (_useDeviceId == null) {
            // With a null context on the first call this caches true, and later calls keep
            // returning that cached value even if given a real context. The other flag getters
            // follow the same pattern with the keys "ims", "and", "ser", "adv" and "uni".
            _useDeviceId = VLinkUtil.isPreferences(context, "ime", true);
        }
        return _useDeviceId;
    }
    static void setUseDeviceId(Context context, boolean isUseDeviceId) {
        // 端末IDを使う
        _useDeviceId = isUseDeviceId;
        // The cache is updated even when context is null; in that case nothing is persisted, so
        // the choice lasts only for this process.
        VLinkUtil.setBoolPreferences(context, "ime", isUseDeviceId);
    }

    static boolean isUseSubscriberId(Context context) {
        // 契約者情報を使う（使った）
        if (_useSubscriberId == null) {
            _useSubscriberId = VLinkUtil.isPreferences(context, "ims", true);
        }
        return _useSubscriberId;
    }
    static void setUseSubscriberId(Context context, boolean isUseSubscriberId) {
        // 契約者情報を使う
        _useSubscriberId = isUseSubscriberId;
        VLinkUtil.setBoolPreferences(context, "ims", isUseSubscriberId);
    }

    static boolean isUseAndroidId(Context context) {
        // androidIDを使う（使った）
        if (_useAndroidId == null) {
            _useAndroidId = VLinkUtil.isPreferences(context, "and", true);
        }
        return _useAndroidId;
    }
    static void setUseAndroidId(Context context, boolean isUseAndroidId) {
        // androidIDを使う
        _useAndroidId = isUseAndroidId;
        VLinkUtil.setBoolPreferences(context, "and", isUseAndroidId);
    }

    static boolean isUseBuildSerial(Context context) {
        // Build.Serialを使う（使った）
        if (_useBuildSerial == null) {
            _useBuildSerial = VLinkUtil.isPreferences(context, "ser", true);
        }
        return _useBuildSerial;
    }
    static void setUseBuildSerial(Context context, boolean isUseBuildSerial) {
        // Build.Serialを使う
        _useBuildSerial = isUseBuildSerial;
        VLinkUtil.setBoolPreferences(context, "ser", isUseBuildSerial);
    }

    static boolean isUseGooglePlayAdId(Context context) {
        // GoogleAdIdを使う（使った）
        if (_useGooglePlayAdId == null) {
            _useGooglePlayAdId = VLinkUtil.isPreferences(context, "adv", true);
        }
        return _useGooglePlayAdId;
    }
    static void setUseGooglePlayAdId(Context context, boolean isUseGooglePlayAdId) {
        // GoogleAdIdを使う
        _useGooglePlayAdId = isUseGooglePlayAdId;
        VLinkUtil.setBoolPreferences(context, "adv", isUseGooglePlayAdId);
    }

    static boolean isUseStorageId(Context context) {
        // StorageIdを使う（使った）
        if (_useStorageId == null) {
            _useStorageId = VLinkUtil.isPreferences(context, "uni", true);
        }
        return _useStorageId;
    }
    static void setUseStorageId(Context context, boolean isUseStorageId) {
        // StorageIdを使う
        _useStorageId = isUseStorageId;
        VLinkUtil.setBoolPreferences(context, "uni", isUseStorageId);
    }

    /**
     * シリアルNO取得
     *
     * @return シリアルNO
     */
    static String getBuildSerial(Context context) {

        // Serialを使用し無い場合
        if (!VLinkUtil.isUseBuildSerial(context)) {
            return "";
        }

        String buildSerial = "";

        // シリアルNO取得
        try {
            // Any exception reading the field leaves "", which then enters the API 26 retry below.
            buildSerial = Build.SERIAL;
        } catch (Exception e) {
            buildSerial = "";
        }

        // From API 26 Build.SERIAL may be empty or "unknown" (Build.UNKNOWN); getSerial is then
        // tried only if READ_PHONE_STATE is held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android8.0（API Level 26）以上でBuild.SERIALの取得方法
            if (buildSerial == null || "".equals(buildSerial) || "UNKNOWN".equalsIgnoreCase(buildSerial)) {
                try {// パーミッションが無い時例外が発生する
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
                        // Build.getSerial throws SecurityException without the permission; the
                        // catch turns that into "".
                        buildSerial = Build.getSerial();
                    } else {
                        buildSerial = "";
                    }
                } catch (Exception e) {
                    buildSerial = "";
                }
            }
        }

        return buildSerial;
    }

    /**
     * ANDROID ID取得
     *
     * @return ANDROID ID
     */
    static String getAndroidId(Context context) {
        // androidIDを使用しない場合
        if(!VLinkUtil.isUseAndroidId(context)) {
            return "";
        }

        // ANDROID_ID取得
        String androidId = "";
        try {
            // Any exception from the content resolver gives "".
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            androidId = "";
        }

        return androidId;
    }

    /**
     * SubscriberId取得
     *
     * @return SubscriberId
     */
    static String getSubscriberId(Context context) {

        // subscriberIdを使用しない場合
        if (!VLinkUtil.isUseSubscriberId(context)) {
            return "";
        }

        String subscriberId = "";

        try { // パーミッションが無い時例外が発生する
            // If the permission check passes but the platform still refuses access with an
            // exception, the catch returns "".
            if (isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                subscriberId = tm.getSubscriberId();
            } else {
                subscriberId = "";
            }
        } catch (Exception e) {
            subscriberId = "";
        }

        return subscriberId;
    }

    /**
     * デバイスID取得
     *
     * @return deviceId
     */
    static String getDeviceId(Context context) {
        // deviceIdを使用しない場合
        if (!isUseDeviceId(context)) {
            return "";
        }

        String deviceId = "";

        try { // パーミッションが無い時例外が発生する
            // Follows the same permission-then-catch path as getSubscriberId, returning "" on
            // refusal.
            if (isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            } else {
               deviceId = "";
            }
        } catch (Exception e) {
            deviceId = "";
        }

        return deviceId;
    }

    /**
     * GooglePlayAdId取得
     *
     * @return googlePlayAdId
     */
    static String getGooglePlayAdId(Context context) {
        // GooglePlayAdIdを使用しない場合
        if (!VLinkUtil.isUseGooglePlayAdId(context)) {
            return "";
        }

        // The on/off flag is checked before any lookup or background task starts.
        return VLinkUtil.startGooglePlayAdId(context);
    }

    static String startGooglePlayAdId(final Context context) {

        // すでに取得されている場合
        if ((_googlePlayAdId != null) && !"".equals(_googlePlayAdId)) {
            log("startGooglePlayAdId:" + _googlePlayAdId);
            return _googlePlayAdId;
        }

        // メインスレッドか
        // メインスレッド以外
        if (Looper.myLooper() != Looper.getMainLooper()) {
            log("in background");
            String googlePlayAdId = VLinkUtil.getAdID(context);
            log("startGooglePlayAdId:" + googlePlayAdId);
            // Caching an empty result keeps "", so the next call retries.
            _googlePlayAdId = googlePlayAdId;
            return googlePlayAdId;
        } else {
            // メインスレッド
            log("in foreground");

            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                // 別スレッドで実行
                @Override
                protected String doInBackground(String... params) {
                    String googlePlayAdId = VLinkUtil.getAdID(context);
                    log("startGooglePlayAdId:" + googlePlayAdId);
                    return googlePlayAdId;
                }

                // doInBackground()正常終了時の処理
                @Override
                protected void onPostExecute(String str) {
                    // onPostExecute runs on the main thread after doInBackground; from then on
                    // later calls return the id from the cache.
                    _googlePlayAdId = str;
                }
            };

            // 別スレッドで実行
            task.execute();

            // 取得されていない場合は空が返却される
            return _googlePlayAdId;
        }
    }

    private static String getAdID(Context context) {
        String googlePlayAdId = "";
        try {
            // Reflection lets this run whether or not Play services is present; if the class is
            // absent, forName throws and the catch returns "".
            final Class<?> classAdvertisingIdClient =
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            if (classAdvertisingIdClient == null) {
                log("classAdvertisingIdClient is null");
            }

            final Method methodGetAdvertisingIdInfo =
                    classAdvertisingIdClient.getMethod(
                            "getAdvertisingIdInfo",
                            Context.class);

            if (methodGetAdvertisingIdInfo == null) {
                log("methodGetAdvertisingIdInfo is null");
                return "";
            }

            // The null receiver makes this a static call.
            final Object resultGetAdvertisingIdInfo =
                    methodGetAdvertisingIdInfo.invoke(
                            null,
                            context);

            if (resultGetAdvertisingIdInfo == null) {
                log("resultGetAdvertisingIdInfo is null");
                return "";
            }

            final Method methodGetId =
                    resultGetAdvertisingIdInfo.getClass().getMethod(
                            "getId");

            if (methodGetId == null) {
                log("methodGetId is null");
                return "";
            }

            final Object resultGetId = methodGetId.invoke(resultGetAdvertisingIdInfo);

            // A result that is not a String leaves googlePlayAdId as "".
            if (resultGetId instanceof String) {
                googlePlayAdId = (String)resultGetId;
            }

        } catch (final Exception e) {
            // For reflective failures the real error is the cause of InvocationTargetException;
            // log is a no-op in any case.
            log("getAdID Exception:" + String.valueOf(e.getCause()));
            return "";
        }

        return googlePlayAdId;
    }

    /**
     * StorageId取得
     *
     * @return storageId
     */
    static String getStorageId(Context context) {
        // StorageIdを使用しない場合
        if (!VLinkUtil.isUseStorageId(context)) {
            return "";
        }

        // すでに取得されている場合
        if (!"".equals(_storageId)) {
            return _storageId;
        }

        // storageIdを取得出来なかった場合はpreferenceからの値を設定される
        String storageId = "";
        // The file is read only when READ_EXTERNAL_STORAGE is granted; otherwise only the
        // preference is used.
        if (isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // 外部ストレージからのデータ取得
            storageId = VLinkUtil.readExternalStorage();
        } else {
            log("is not granted permission.");
        }

        // 外部ストレージから取得出来た場合
        if (!"".equals(storageId)) {
            // storageIdをpreferenceに保存
            VLinkUtil.setStrPreferences(context, "unique_id", storageId);
            // An id read from the file also overwrites the preference, which keeps the two in
            // step.
            _storageId = storageId;
            return storageId;
        }

        // 外部ストレージから取得出来なかった場合はpreferenceを参照
        _storageId = getPreferences(context, "unique_id");

        // Example: with no readable file and "unique_id"="x", this returns "x" and caches it. If
        // neither source has a value, it returns "", the cache stays empty, and the next call
        // retries.
        return _storageId;
    }

    /**
     * 外部ストレージへIdを保存する
     *
     * @param context
     * @param uniqueId
     */
    static void saveStorageId(Context context, String uniqueId) {

        // An empty id is ignored entirely.
        if ("".equals(uniqueId)) {
            return;
        }

        // The file is written only when WRITE_EXTERNAL_STORAGE is granted, but the preference and
        // the cache are always updated.
        if (isPermissionGranted(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 外部ストレージへの保存処理
            VLinkUtil.writeExternalStorage(uniqueId);
        }
        // preferenceに保存
        VLinkUtil.setStrPreferences(context, "unique_id", uniqueId);
        // writeExternalStorage leaves a file that already holds a value untouched, so the file can
        // keep an older id while the preference and the cache take this one.
        _storageId = uniqueId;
    }

    /**
     * 外部ストレージにデータを書き込む
     *
     * @param uniqueId
     */
    private static void writeExternalStorage(String uniqueId) {
        // 外部ストレージのパスを取得
        String externalPath = Environment.getExternalStorageDirectory().getPath();
        // ファイルオブジェクトを生成
        File mdDir = new File(externalPath, EXTERNAL_DIR_NAME);
        // ディレクトが存在しないか確認
        if (!mdDir.exists() || !mdDir.isDirectory()) {
            // 無ければディレクトリを作成
            try {
                // The delete removes a plain file occupying the directory's name so that mkdir can
                // create the directory; failures are ignored and the write below then fails
                // quietly.
                mdDir.delete();
                mdDir.mkdir();
            } catch (Exception e) {
                // そのまま次の処理に入る
            }
        }

        // ファイルオブジェクトを生成
        File file = new File(externalPath, EXTERNAL_DIR_NAME + EXTERNAL_FILE_NAME);
        if(file.exists()) {
            // ファイルが存在するか
            if(!file.isFile()) {
                // ファイルでない場合削除
                try {
                    // A path that exists but is not a regular file is deleted so that
                    // FileOutputStream can create the file.
                    file.delete();
                } catch (Exception e) {
                    // そのまま次の処理に入る
                }
            } else {
                // すでファイルが存在するので値が含まれるか確認
                String metadata = VLinkUtil.readExternalStorage();
                // An empty result, which includes a file lacking the "vic" prefix or one that
                // could not be read, falls through to a rewrite; any other value is kept.
                if ("".equals(metadata)) {
                    // 無ければ再度保存
                } else {
                    // 保存されているので上書きしない
                    return;
                }
            }
        }
        // ファイルに文字列（UniqueId）を書き込む
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // The "vic" prefix marks valid content: the id "abc" is stored as "vicabc".
            final String metadata = "vic" + uniqueId;
            final byte[] buf = metadata.getBytes(ENC);
            // The stream is closed by try-with-resources, and write errors are ignored.
            fos.write(buf);
        } catch (Exception e) {
            // 出力に失敗した場合は何もしない
        }
    }

    /**
     * 外部ストレージからデータを読み込む
     *
     * @return UniqueId
     */
    private static String readExternalStorage() {

        // 外部ストレージのパスを取得
        String externalPath = Environment.getExternalStorageDirectory().getPath();

        // ファイルオブジェクトを取得
        File file = new File(externalPath, EXTERNAL_DIR_NAME + EXTERNAL_FILE_NAME);

        // ファイルオブジェクトの存在確認
        if (!file.exists() || !file.isFile()) {
            return "";
        }

        String uniqueId = "";

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The buffer is sized from the file length so the whole file is read in one call.
            byte[] buf = new byte[(int) raf.length()];
            raf.readFully(buf);
            String metaData = new String(buf, ENC);
            if(!metaData.startsWith("vic")) {
                return "";
            }
            // The prefix is three characters long, so "vicabc" yields "abc"; a file holding just
            // "vic" yields "".
            uniqueId = metaData.substring(3);
        } catch (Exception e) {
            return "";
        }

        return uniqueId;
    }

    /**
     * パーミッション許可を受けているか
     *
     * @param context
     * @param permission 許可
     * @return true:許可を受けている。false:許可なし
     *
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        try {
            // Any result other than PERMISSION_GRANTED, including a denial by an app operation,
            // counts as not granted.
            if (PermissionChecker.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED) {
                log("is not granted:" + permission);
                return false;
            } else {
                log("is granted:" + permission);
                return true;
            }
        } catch (Exception e) {
            // Permissionに指定されたものが不正だった場合の対処
            log("is permission granted exception:" + String.valueOf(e.getCause()));
            // An exception while checking, such as one caused by a null context, counts as not
            // granted.
            return false;
        }
    }

    // ログは出力しない
    static void log(String message) {
    }

}
