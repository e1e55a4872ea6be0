/*
 * Keeps the SDK's settings, timestamps, queued text and credentials in one private
 * SharedPreferences file through a process-wide instance made by getInstance. Every typed accessor
 * goes through the put/get primitives, which digest the key and, for strings only, encrypt the
 * value. Those primitives always act on the static instance, so getInstance must run before any
 * accessor. Pop methods read a value and blank it, and date getters seed a missing timestamp with
 * the current time. The is…Due methods compare a stored timestamp plus an interval against the
 * clock, and credential getters prefer an in-memory field filled by the matching setter.
 */
package cc.selvozo.linkaccount.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cc.selvozo.linkaccount.crypto.DigestUtil;
import cc.selvozo.linkaccount.crypto.StringCipher;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class PrefsStore {
    public static final String PREFS_NAME = "link_account";

    /**
     * Filled on the first getInstance call. Every put/get primitive reads and writes through this,
     * not through this object, so an object made with the no-arg constructor works only once this
     * is set.
     */
    public static PrefsStore instance = null;
    public SharedPreferences prefs = null;
    public Context context;

    /**
     * Static, so every object sees the same value; disableSdk sets it false and nothing in this
     * class sets it back to true.
     */
    public static boolean sdkEnabled = true;

    /**
     * Gates logDebug: while false, messages passed to logDebug are dropped.
     */
    public static boolean debugEnabled = false;

    /**
     * One editor is kept for the instance's lifetime; each put applies it, which updates the
     * in-memory map at once and writes to disk in the background.
     */
    public SharedPreferences.Editor prefsEditor = null;

    /**
     * Mutable static name of the gal flag entry, read by isGalEnabled and setGalEnabled; changing
     * it makes both use a different stored entry.
     */
    public static String galKey = "lkme_is_gal";

    public static final String KEY_IP = "IP";

    /**
     * Null until setForceUpdateAppInfo runs in this process; from then on it overrides the stored
     * flag.
     */
    public Boolean forceUpdateAppInfo = null;

    public static final int DEFAULT_RETRY_INTERVAL = 0;
    public static final String KEY_APP_VERSION = "lkme_app_version";
    public static final String KEY_TIMEOUT = "lkme_timeout";
    public static final String KEY_SYSTEM_READ_DATE = "lkme_system_read_date";
    public static final String KEY_RETRY_COUNT = "lkme_retry_count";
    public static final String KEY_RETRY_INTERVAL = "lkme_retry_interval";
    public static final String KEY_APP_LIST_UPDATE_DATE = "lkme_app_list_ud";
    public static final String KEY_GAL_INTERVAL = "lkme_gal_interval";
    public static final String KEY_GAL_REQ_INTERVAL = "lkme_gal_req_interval";
    public static final String KEY_LC_UPDATE_DATE = "lkme_lc_ud";
    public static final String KEY_IS_LC = "lkme_is_lc";
    public static final String KEY_LC_FINE = "lkme_lc_fine";
    public static final String KEY_LC_INTERVAL = "lkme_lc_interval";
    public static final String KEY_KEEP_TRACKING = "lkme_keep_tracking";
    public static final String KEY_MIN_TIME = "lkme_min_time";
    public static final String KEY_MIN_DISTANCE = "lkme_min_distance";
    public static final String KEY_DELAY = "lkme_delay";
    public static final String KEY_PERIOD = "lkme_period";
    public static final String KEY_DURATION = "lkme_duration";
    public static final String KEY_LC_DATA = "lkme_lc_data";
    public static final String KEY_SI_DATA = "lkme_si_data";
    public static final String KEY_LC_UP = "lkme_lc_up";
    public static final String KEY_PCHKLST_INTERVAL= "lkme_p_chklst_interval";
    public static final String KEY_PCHKLST_VERSION= "lkme_p_chklst_version";
    public static final String KEY_PCHKLST_LIST = "lkme_p_chklst_list";
    public static final String KEY_PCHKLST_DATE = "lkme_p_chklst_date";
    public static final String KEY_PCHKLST_RESULT = "lkme_p_chklst_result";
    public static final String KEY_LC_DISABLED = "lc_disabled";
    public static final String KEY_HTTP_SERVER_URI_SCHEME = "http_server_uri_scheme";
    public static final String KEY_APP_KEY = "APP_KEY";
    public static final String KEY_CM_APP_ID = "CM_APP_ID";
    public static final String KEY_CM_APP_KEY = "CM_APP_KEY";
    public static final String KEY_CT_APP_ID = "CT_APP_ID";
    public static final String KEY_CT_APP_SECRET = "CT_APP_SECRET";
    public static final String KEY_CU_CLIENT_ID = "CU_CLIENT_ID";
    public static final String KEY_CU_CLIENT_SECRET = "CU_CLIENT_SECRET";
    public static final String KEY_IMEI = "lkme_imei";
    public static final String KEY_IMSI = "lkme_imsi";
    public static final String KEY_MAC = "lkme_mac";
    public static final String KEY_MICRO = "lkme_micro";
    public static final String KEY_QQ = "lkme_qq";
    public static final String KEY_CARRIER = "carrier";
    public static final String KEY_DEVICE_ID = "lkme_device_id";
    public static final String KEY_ACCOUNT = "lkme_account";
    public static final String KEY_SDK_IS_INIT = "sdk_is_init";
    public static final String KEY_CACHE_WHITE = "cache_white";
    public static final String KEY_DAL_CU = "dal_cu";
    public static final String KEY_DAL_CM = "dal_cm";
    public static final String KEY_DAL_CT = "dal_ct";
    public static final String KEY_WORK = "WORK";
    public static final String KEY_ALLOW_CELLULAR = "ALLOW_CELLULAR";
    public static final String KEY_USE_DEFAULT_AUTH_ACTIVITY = "USE_DEFAULT_AUTH_ACTIVITY";
    public static final String KEY_FORCE_UPDATE_APP_INFO = "FORCE_UPDATE_APP_INFO";
    public static final String KEY_MIIT_OAID = "miit_oaid";
    public static final String KEY_SWITCH_CA = "switch_ca";
    public static final String KEY_SWITCH_IMI = "switch_imi";
    public static final String KEY_SWITCH_IMS = "switch_ims";
    public static final String KEY_SWITCH_MC = "switch_mc";
    public static final String KEY_PNUM = "p_num";
    public static final String KEY_CONFIG_VERSION = "config_version";

    /**
     * Default for absent strings, and the value written to blank an entry after a pop.
     */
    public static final String EMPTY = "";
    public static final String DEFAULT_ROUTER_URL = "https://router.sdk.example";
    public static final int DEFAULT_RETRY_COUNT = 2;
    public static final int DEFAULT_TIMEOUT = 5500;

    private static final String CIPHER_KEY = "PREFS_CIPHER_KEY";

    /**
     * In-memory copies filled by the credential setters; while one is null, its getter falls back
     * to the stored, decrypted value.
     */
    public String cuClientId;
    public String cuClientSecret;
    public String ctAppId;
    public String ctAppSecret;
    public String cmAppId;
    public String cmAppKey;
    public String appKey;

    public PrefsStore() {
    }

    /**
     * Opens the private preferences file named PREFS_NAME and creates the editor that all later
     * writes share.
     */
    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        this.context = context;
    }

    /**
     * The first caller's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public void logDebug(String tag, String log) {
        if (debugEnabled) Log.i(tag, log);
    }

    public boolean isEnabled() {
        return sdkEnabled;
    }

    public void disableSdk() {
        sdkEnabled = false;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }



    // Keys are stored digested; string values are stored encrypted.

    public void putString(String key, String value) {
        // Put and get digest the same raw name, so a value is found again only by passing the same
        // key constant through these methods; the entry name in the file is the digest, not the
        // constant.
        key = DigestUtil.digest(key);
        value = StringCipher.encrypt(value, CIPHER_KEY);

        PrefsStore.instance.prefsEditor.putString(key, value);
        PrefsStore.instance.prefsEditor.apply();
    }

    public String getString(String key) {
        key = DigestUtil.digest(key);
        // An absent key yields EMPTY before decryption; callers compare the result with EMPTY to
        // treat the entry as unset.
        return StringCipher.decrypt(PrefsStore.instance.prefs.getString(key,EMPTY), CIPHER_KEY);
    }

    /**
     * Numeric and boolean values are written as plain values; only their keys are digested.
     */
    public void putInt(String key, int value) {
        key = DigestUtil.digest(key);

        PrefsStore.instance.prefsEditor.putInt(key, value);
        PrefsStore.instance.prefsEditor.apply();
    }

    public int getInt(String key, int defaultValue) {
        key = DigestUtil.digest(key);
        return PrefsStore.instance.prefs.getInt(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        key = DigestUtil.digest(key);
        PrefsStore.instance.prefsEditor.putFloat(key, value);
        PrefsStore.instance.prefsEditor.apply();
    }

    public float getFloat(String key) {
        key = DigestUtil.digest(key);
        // Absent keys read as 0f here, as 0 in getLong and as false in getBoolean; the date
        // getters and flags below rely on those defaults.
        return PrefsStore.instance.prefs.getFloat(key, 0f );
    }

    public void putLong(String key, long value) {
        key = DigestUtil.digest(key);
        PrefsStore.instance.prefsEditor.putLong(key, value);
        PrefsStore.instance.prefsEditor.apply();
    }

    public long getLong(String key) {
        key = DigestUtil.digest(key);
        return PrefsStore.instance.prefs.getLong(key, 0);
    }

    public void putBoolean(String key, Boolean value) {
        key = DigestUtil.digest(key);
        // The Boolean argument is unboxed for putBoolean, so passing null throws
        // NullPointerException.
        PrefsStore.instance.prefsEditor.putBoolean(key, value);
        PrefsStore.instance.prefsEditor.apply();
    }

    public boolean getBoolean(String key) {
        key = DigestUtil.digest(key);
        return PrefsStore.instance.prefs.getBoolean(key, false);
    }





    public String getAppVersion() {
        return getString(KEY_APP_VERSION);
    }

    public void setAppVersion(String value) {
        putString(KEY_APP_VERSION, value);
    }

    public int getTimeout() {
        // Falls back to DEFAULT_TIMEOUT, 5500, until setTimeout stores a value.
        return getInt(KEY_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public void setTimeout(int value) {
        putInt(KEY_TIMEOUT, value);
    }





    public void setSystemReadDate() {
        // Stored in whole seconds, unlike the other timestamps here, which are milliseconds:
        // 12,345 ms is stored as 12.
        putLong(KEY_SYSTEM_READ_DATE, Calendar.getInstance().getTimeInMillis()/1000);
    }

    public int getRetryCount() {
        // Falls back to DEFAULT_RETRY_COUNT, 2, and getRetryInterval falls back to
        // DEFAULT_RETRY_INTERVAL, 0, until a value is stored.
        return getInt(KEY_RETRY_COUNT, DEFAULT_RETRY_COUNT);
    }

    public void setRetryCount(int value) {
        putInt(KEY_RETRY_COUNT, value);
    }

    public int getRetryInterval() {
        return getInt(KEY_RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL);
    }

    public void setRetryInterval(int value) {
        putInt(KEY_RETRY_INTERVAL, value);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean isAppListUpdateDue() {
        // With no stored date this seeds it with the current time, so the first due moment is one
        // interval away.
        long appListUpdateDate = getAppListUpdateDate();
        // The interval is stored in days; the default of 1 becomes 86,400,000 ms.
        long appListUpdateInterval = TimeUnit.DAYS.toMillis(getGalInterval());
        // The time check runs before isGalEnabled; both must hold, so while the flag is false no
        // update is due however old the date.
        return System.currentTimeMillis() > appListUpdateDate + appListUpdateInterval && isGalEnabled();
    }

    public int getGalInterval() {
        return getInt(KEY_GAL_INTERVAL, 1);
    }

    public void setGalInterval(int value) {
        putInt(KEY_GAL_INTERVAL, value );
    }

    public int getGalReqInterval() {
        return getInt(KEY_GAL_REQ_INTERVAL,10);
    }

    public void setGalReqInterval(int value) {
        putInt(KEY_GAL_REQ_INTERVAL,value);
    }

    public void setAppListUpdateNow() {
        putLong(KEY_APP_LIST_UPDATE_DATE, System.currentTimeMillis());
    }


    public boolean isGalEnabled() {
        // Reads the entry named by galKey; false while it was never set.
        return getBoolean(galKey);
    }

    public void setGalEnabled(boolean value) {
        putBoolean(galKey, value);
    }



    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean isLcDue() {
        long lcUpdateDate = getLcUpdateDate();
        // The interval is stored in seconds; the default of 60 becomes 60,000 ms, counted from a
        // date that getLcUpdateDate seeds on first use.
        long lcInterval = TimeUnit.SECONDS.toMillis(getLcInterval());
        return System.currentTimeMillis() > lcUpdateDate + lcInterval && isLcEnabled();
    }

    public boolean isLcEnabled() {
        return getBoolean(KEY_IS_LC);
    }

    public void setLcEnabled(boolean value) {
        putBoolean(KEY_IS_LC, value);
    }

    public boolean isLcFine(){
        return getBoolean(KEY_LC_FINE);
    }

    public void setLcFine(boolean value){
        putBoolean(KEY_LC_FINE,value);
    }

    public int getLcInterval() {
        return getInt(KEY_LC_INTERVAL, 60);
    }

    public void setLcInterval(int value) {
        putInt(KEY_LC_INTERVAL, value);
    }

    public boolean isKeepTracking() {
        return getBoolean(KEY_KEEP_TRACKING);
    }

    public void setKeepTracking(boolean value) {
        putBoolean(KEY_KEEP_TRACKING, value);
    }

    public int getMinTime() {
        // Defaults when nothing is stored: 10 here, 0 for getMinDistance, 60 for getDelay, 30 for
        // getPeriod and 0 for getDuration.
        return getInt(KEY_MIN_TIME, 10);
    }

    public void setMinTime(int value) {
        putInt(KEY_MIN_TIME, value);
    }

    public int getMinDistance() {
        return getInt(KEY_MIN_DISTANCE, 0);
    }

    public void setMinDistance(int value) {
        putInt(KEY_MIN_DISTANCE, value);
    }

    public int getDelay() {
        return getInt(KEY_DELAY, 60);
    }

    public void setDelay(int value) {
        putInt(KEY_DELAY, value);
    }

    public int getPeriod() {
        return getInt(KEY_PERIOD, 30);
    }

    public void setPeriod(int value) {
        putInt(KEY_PERIOD, value);
    }

    public int getDuration() {
        return getInt(KEY_DURATION, 0);
    }

    public void setDuration(int value) {
        putInt(KEY_DURATION, value);
    }

    /**
     * Blanks by writing EMPTY through putString, so the entry holds an encrypted empty string
     * rather than being removed.
     */
    private void clearLcData() { putString(KEY_LC_DATA, EMPTY); }


    public void appendLcData(String value, boolean isAppend) {
        // Empty or null input returns before popping, so stored data stays untouched.
        if(TextUtils.isEmpty(value)) return;
        // Popping clears the entry and the put below rewrites it, so the pair acts as one
        // read-modify-write.
        String prev = popLcData();
        String current;
        // Example: with "a" stored, appendLcData("b", true) stores "a;b"; with isAppend false it
        // stores "b" and drops "a".
        if(isAppend && !TextUtils.isEmpty(prev)) {
            current = prev +";" + value;
        } else {
            current = value;
        }
        putString(KEY_LC_DATA, current);
    }

    /**
     * Returns the stored text or EMPTY and always leaves the entry blank, so a second call
     * straight after returns EMPTY.
     */
    public String popLcData() {
        String lcData;
        if (!TextUtils.equals(getString(KEY_LC_DATA), EMPTY)) {
            lcData = getString(KEY_LC_DATA);
        } else {
            lcData = EMPTY;
        }
        clearLcData();
        return lcData;
    }

    private void clearSiData() { putString(KEY_SI_DATA, EMPTY); }


    /**
     * Entries are joined by ';'. The newest reads "value,start", and it gains ",end" when a
     * different value, or the same value after 3 minutes, closes it.
     */
    public void recordSiData(String value) {
        if(TextUtils.isEmpty(value)) return;
        String prev = popSiData();
        if(TextUtils.isEmpty(prev)) {
            // First entry: "x" recorded at time 1000 stores "x,1000".
            putString(KEY_SI_DATA, value + "," + System.currentTimeMillis());
        }else {
            String[] previous = TextUtils.split(prev, ";");
            // Only the last entry is examined; earlier ones are carried along as text.
            String lastRequest = previous[previous.length-1];
            // 判断上一个请求与现在的请求是否是一个
            int lastSplitIndex = lastRequest.lastIndexOf(",");

            if(lastSplitIndex != -1){
                String prevSiData = lastRequest.substring(0,lastSplitIndex);
                String prevSiTime = lastRequest.substring(lastSplitIndex+1);
                // 若没有超出有效时间则存储一条即可
                if( prevSiData.equalsIgnoreCase(value) && System.currentTimeMillis() - Long.valueOf(prevSiTime) < TimeUnit.MINUTES.toMillis(3)){
                    putString(KEY_SI_DATA, prev);
                    return;
                }else{
                    // Example: "x,1000" plus "y" at 5000 gives "x,1000,5000;y,5000", then "z" at
                    // 7000 gives "x,1000,5000;y,5000,7000;z,7000". The clock is read twice, so end
                    // and start may differ by a millisecond.
                    putString(KEY_SI_DATA, prev+ "," + System.currentTimeMillis()
                            + ";" + value + "," + System.currentTimeMillis());
                    return;
                }
            }
            // Reached only when the last entry has no comma; it is closed and the new entry
            // appended the same way.
            putString(KEY_SI_DATA, prev + "," + System.currentTimeMillis()
                    + ";" + value + "," + System.currentTimeMillis());
        }
    }

    /**
     * Same contract as popLcData: returns the stored text or EMPTY and leaves the entry blank.
     */
    public String popSiData() {
        String siData;
        if (!TextUtils.equals(getString(KEY_SI_DATA), EMPTY)) {
            siData = getString(KEY_SI_DATA);
        } else {
            siData = EMPTY;
        }
        clearSiData();
        return siData;
    }

    public boolean isLcUp() {
        return getBoolean(KEY_LC_UP);
    }

    public void setLcUp(boolean value) {
        putBoolean(KEY_LC_UP, value);
    }

    public void setLcUpdateNow() {
        putLong(KEY_LC_UPDATE_DATE, System.currentTimeMillis());
    }

    /**
     * Zero means never set: the current time is stored and a fresh clock reading returned, so the
     * two can differ by the time between the calls.
     */
    public long getLcUpdateDate() {
        if (getLong(KEY_LC_UPDATE_DATE) == 0) {
            setLcUpdateNow();
            return System.currentTimeMillis();
        }
        return getLong(KEY_LC_UPDATE_DATE);
    }

    public long getAppListUpdateDate() {
        // Same seeding as getLcUpdateDate, which makes isAppListUpdateDue start counting from the
        // first check.
        if(getLong(KEY_APP_LIST_UPDATE_DATE)==0){
            setAppListUpdateNow();
            return System.currentTimeMillis();
        }
        return getLong(KEY_APP_LIST_UPDATE_DATE);
    }

    public void setPChklstInterval(int value) {
        putInt(KEY_PCHKLST_INTERVAL, value);
    }

    public int getPChklstInterval() {
        // Measured in hours by isPChklstDue; the default of 24 becomes 86,400,000 ms.
        return getInt(KEY_PCHKLST_INTERVAL, 24);
    }


    public int getPChklstVersion() {
        // Reads -1 while no version has been stored.
        return getInt(KEY_PCHKLST_VERSION, -1);
    }

    public void setPChklstVersion(int value) {
        putInt(KEY_PCHKLST_VERSION, value);
    }

    public void setPChklstList(String value) {
        putString(KEY_PCHKLST_LIST, value);
    }

    public String getPChklstList() {
        if (!TextUtils.equals(getString(KEY_PCHKLST_LIST), EMPTY)) {
            return getString(KEY_PCHKLST_LIST);
        } else {
            return EMPTY;
        }
    }

    public void setPChklstDateNow() {
        putLong(KEY_PCHKLST_DATE, System.currentTimeMillis());
    }

    public long getPChklstDate() {
        // Same seeding as the other date getters: the first read stores and returns the current
        // time.
        if (getLong(KEY_PCHKLST_DATE) == 0) {
            setPChklstDateNow();
            return System.currentTimeMillis();
        }
        return getLong(KEY_PCHKLST_DATE);
    }

    public boolean isPChklstDue() {
        // Due only when a list is stored and no result is pending
        if (getLong(KEY_PCHKLST_DATE) == 0) {
            return !TextUtils.isEmpty(getPChklstList()) && TextUtils.isEmpty(getPChklstResult());
        }
        // Example: with a stored date of 1,000 and the default 24 hours, this is due only once the
        // clock passes 86,401,000 ms, and only with a list stored and no result pending.
        return System.currentTimeMillis() > (getPChklstDate() + TimeUnit.HOURS.toMillis(getPChklstInterval())) && !TextUtils.isEmpty(getPChklstList()) && TextUtils.isEmpty(getPChklstResult());
    }

    private void clearPChklstResult() {
        putString(KEY_PCHKLST_RESULT, EMPTY);
    }

    /**
     * Reading the result also clears it, which lets isPChklstDue return true again.
     */
    public String popPChklstResult() {
        String result;
        if (!TextUtils.equals(getString(KEY_PCHKLST_RESULT), EMPTY)) {
            result = getString(KEY_PCHKLST_RESULT);
        } else {
            result = EMPTY;
        }
        clearPChklstResult();
        return result;
    }

    public void setPChklstResult(String value) {
        putString(KEY_PCHKLST_RESULT, value);
    }

    public String getPChklstResult() {
        if (!TextUtils.equals(getString(KEY_PCHKLST_RESULT), EMPTY)) {
            return getString(KEY_PCHKLST_RESULT);
        } else {
            return EMPTY;
        }
    }

    public boolean isLcDisabled() {
        return getBoolean(KEY_LC_DISABLED);
    }

    public void setLcDisabled(boolean value) {
        putBoolean(KEY_LC_DISABLED, value);
    }

    public void setHttpServerUriScheme(String value) {
        putString(KEY_HTTP_SERVER_URI_SCHEME, value);
    }

    /**
     * Read-once: the scheme is returned and the entry blanked, so only the first caller after
     * setHttpServerUriScheme sees it.
     */
    public String popHttpServerUriScheme() {
        String serverUriScheme;

        if (TextUtils.equals(getString(KEY_HTTP_SERVER_URI_SCHEME), EMPTY)) {
            serverUriScheme = EMPTY;
        } else {
            serverUriScheme = getString(KEY_HTTP_SERVER_URI_SCHEME);
        }

        setHttpServerUriScheme(EMPTY);
        return serverUriScheme;
    }

    public String getRouterUrl() {
        // Returns the constant and never reads the store.
        return DEFAULT_ROUTER_URL;
    }

    public String getAppKey() {
        // Prefers the field filled by setAppKey in this process; otherwise it decrypts the stored
        // copy, so a key stored in an earlier run is still found. The CT, CM and CU getters below
        // follow the same rule.
        if (appKey == null) {
            return getString(KEY_APP_KEY);
        } else {
            return appKey;
        }
    }

    public void setAppKey(String appKey) {
        // Updates the field and the stored copy together, so both lookup paths agree.
        this.appKey = appKey;
        putString(KEY_APP_KEY, appKey);
    }

    public String getCtAppId() {
        if (ctAppId == null) {
            return getString(KEY_CT_APP_ID);
        } else {
            return ctAppId;
        }
    }

    public void setCtAppId(String ctAppId) {
        this.ctAppId = ctAppId;
        putString(KEY_CT_APP_ID, ctAppId);
    }

    public String getCtAppSecret() {
        if (ctAppSecret == null) {
            return getString(KEY_CT_APP_SECRET);
        } else {
            return ctAppSecret;
        }
    }

    public void setCtAppSecret(String ctAppSecret) {
        this.ctAppSecret = ctAppSecret;
        putString(KEY_CT_APP_SECRET, ctAppSecret);
    }

    public String getCmAppId() {
        if (cmAppId == null) {
            return getString(KEY_CM_APP_ID);
        } else {
            return cmAppId;
        }
    }


    public void setCmAppId(String cmAppId) {
        this.cmAppId = cmAppId;
        putString(KEY_CM_APP_ID, cmAppId);
    }

    public String getCmAppKey() {
        if (cmAppKey == null) {
            return getString(KEY_CM_APP_KEY);
        } else {
            return cmAppKey;
        }
    }

    public void setCmAppKey(String cmAppKey) {
        this.cmAppKey = cmAppKey;
        putString(KEY_CM_APP_KEY, cmAppKey);
    }

    public String getCuClientId() {
        if (cuClientId == null) {
            return getString(KEY_CU_CLIENT_ID);
        } else {
            return cuClientId;
        }
    }

    public void setCuClientId(String cuClientId) {
        this.cuClientId = cuClientId;
        putString(KEY_CU_CLIENT_ID, cuClientId);
    }

    public String getCuClientSecret() {
        if (cuClientSecret == null) {
            return getString(KEY_CU_CLIENT_SECRET);
        } else {
            return cuClientSecret;
        }
    }

    public void setCuClientSecret(String cuClientSecret) {
        this.cuClientSecret = cuClientSecret;
        putString(KEY_CU_CLIENT_SECRET, cuClientSecret);
    }

    public String getImei() {
        return getString(KEY_IMEI);
    }

    public void setImei(String values){
        putString(KEY_IMEI,values);
    }

    public String getImsi() {
        return getString(KEY_IMSI);
    }

    public void setImsi(String values){
        putString(KEY_IMSI,values);
    }

    public String getMac() {
        return getString(KEY_MAC);
    }

    public void setMac(String values){
        putString(KEY_MAC,values);
    }

    public String getMicro(){
        // Returns the stored value, or EMPTY when it equals EMPTY; getQq works the same way.
        if (!TextUtils.equals(getString(KEY_MICRO), EMPTY)) {
            return getString(KEY_MICRO);
        } else {
            return EMPTY;
        }
    }

    public void setMicro(String values){
        putString(KEY_MICRO,values);
    }

    public String getQq(){
        if (!TextUtils.equals(getString(KEY_QQ), EMPTY)) {
            return getString(KEY_QQ);
        } else {
            return EMPTY;
        }
    }

    public void setQq(String values){
        putString(KEY_QQ,values);
    }

    public String getIp(){
        String ipStr = getString(KEY_IP);
        // Keeps only the first comma-separated entry, e.g. "h1,h2" gives "h1"; with nothing stored
        // a fixed host is returned.
        if(!TextUtils.isEmpty(ipStr)){
            String[] ips = ipStr.split(",");
            return ips[0];
        }
        return "account.sdk.example";
    }

    public void setIp(String values){
        putString(KEY_IP,values);
    }

    public String getCarrier() {
        return getString(KEY_CARRIER);
    }

    public void setCarrier(String values){
        putString(KEY_CARRIER,values);
    }

    public String getDeviceId() {
        return getString(KEY_DEVICE_ID);
    }

    public void setDeviceId(String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    public void setAccount(String values) {
        putString(KEY_ACCOUNT,values);
    }

    public  String getAccount() {
        return getString(KEY_ACCOUNT);
    }

    public boolean isSdkInit() {
        return getBoolean(KEY_SDK_IS_INIT);
    }

    public void setSdkInit(boolean value) {
        putBoolean(KEY_SDK_IS_INIT, value);
    }

    public boolean isCacheWhite() {
        return getBoolean(KEY_CACHE_WHITE);
    }

    public void setCacheWhite(boolean value) {
        putBoolean(KEY_CACHE_WHITE, value);
    }

    public boolean isDalCu() {
        // Each of these flags reads false until its setter stores true.
        return getBoolean(KEY_DAL_CU);
    }

    public void setDalCu(boolean value) {
        putBoolean(KEY_DAL_CU, value);
    }

    public boolean isDalCm() {
        return getBoolean(KEY_DAL_CM);
    }

    public void setDalCm(boolean value) {
        putBoolean(KEY_DAL_CM, value);
    }

    public boolean isDalCt() {
        return getBoolean(KEY_DAL_CT);
    }

    public void setDalCt(boolean value) {
        putBoolean(KEY_DAL_CT, value);
    }

    public boolean isWork() {
        return getBoolean(KEY_WORK);
    }

    public void setWork(boolean value) {
        putBoolean(KEY_WORK, value);
    }

    public boolean isAllowCellular() {
        return getBoolean(KEY_ALLOW_CELLULAR);
    }

    public void setAllowCellular(boolean value) {
        putBoolean(KEY_ALLOW_CELLULAR, value);
    }

    public boolean isUseDefaultAuthActivity() {
        return getBoolean(KEY_USE_DEFAULT_AUTH_ACTIVITY);
    }

    public void setUseDefaultAuthActivity(boolean value) {
        putBoolean(KEY_USE_DEFAULT_AUTH_ACTIVITY, value);
    }

    public boolean isForceUpdateAppInfo() {
        // Once set, the in-memory value wins, so later changes to the stored flag are not seen in
        // this process.
        if(forceUpdateAppInfo != null) return forceUpdateAppInfo;
        return getBoolean(KEY_FORCE_UPDATE_APP_INFO);
    }

    public void setForceUpdateAppInfo(boolean value) {
        forceUpdateAppInfo = value;
        putBoolean(KEY_FORCE_UPDATE_APP_INFO, value);
    }

    public String getMiitOaid(){
        return getString(KEY_MIIT_OAID);
    }

    public void setMiitOaid(String miit_oaid) {
        // Empty or null input is ignored, so a value stored earlier survives.
        if(!TextUtils.isEmpty(miit_oaid)) putString(KEY_MIIT_OAID, miit_oaid);
    }

    public boolean isSwitchIms() {
        return getBoolean(KEY_SWITCH_IMS);
    }

    public void setSwitchIms(boolean value) {
        putBoolean(KEY_SWITCH_IMS, value);
    }

    public boolean isSwitchImi() {
        return getBoolean(KEY_SWITCH_IMI);
    }

    public void setSwitchImi(boolean value) {
        putBoolean(KEY_SWITCH_IMI, value);
    }

    public boolean isSwitchCa() {
        return getBoolean(KEY_SWITCH_CA);
    }

    public void setSwitchCa(boolean value) {
        putBoolean(KEY_SWITCH_CA, value);
    }

    public boolean isSwitchMc() {
        return getBoolean(KEY_SWITCH_MC);
    }

    public void setSwitchMc(boolean value) {
        putBoolean(KEY_SWITCH_MC, value);
    }

    public Integer getConfigVersion() {
        // The default 20 is boxed into Integer; setConfigVersion unboxes its argument, so passing
        // null throws NullPointerException.
        return getInt(KEY_CONFIG_VERSION, 20);
    }

    public void setConfigVersion(Integer value) {
        putInt(KEY_CONFIG_VERSION, value);
    }

    public String getPNum() {
        return getString(KEY_PNUM);
    }

    public void setPNum(String pNum) {
        putString(KEY_PNUM, pNum);
    }
}
