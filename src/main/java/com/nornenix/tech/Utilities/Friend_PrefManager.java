/*
 * Wraps one private SharedPreferences file named vpn-welcome with typed getters and setters for
 * login flags, account fields, server-download markers, expiry and deactivation data,
 * failed-attempt counters and VPN connection settings. Each setter opens a fresh editor, writes
 * one key, then calls apply and commit, and each getter reads that same key with a fixed default.
 * Instances built on the same context read and write the same file, so a value set through one
 * manager is seen by the others. clearPreferenceData empties the file, after which every getter
 * falls back to its default.
 */
package com.nornenix.tech.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;

public class Friend_PrefManager {
    /**
     * IS_LOGGED_IN backs setFirstTimeLogin and isFirstTimeLogin, while LOGGED_IN backs setIsLogin
     * and isLoggedIn; the two flags are stored and read independently.
     */
    private static final String IS_LOGGED_IN = "IsLoggedIn";
    private static final String LOGGED_IN = "LoggedIn";
    private static final String MOBILE_NUMBER = "mobile_number";
    private static final String USER_NAME = "user_name";
    private static final String KEY = "key";
    private static final String PASSWORD = "password";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String IS_FIRST_TIME_SERVER_DOWNLOADED = "IsFirstTimeServerDownloaded";
    private static final String KEEP_ALIVE = "keep_alive";
    private static final String IS_VALIDITY_EXPIRED = "is_validity_expired";
    private static final String INVALID_PASSWORD = "invalid_password";
    private static final String MAX_FAILED_RE_ATTEMPT = "max_failed_re_attempt";
    private static final String WRONG_VOUCHER_APPLIED_COUNT = "wrong_voucher_applied_count";
    private static final String LAST_WRONG_ATTEMPT_TIMESTAMP = "last_wrong_attempt_timestamp";
    private static final String DOMAIN_NAME = "domain_name";
    private static final String DEACTIVATION_TIME = "deactivation_time";
    private static final String DEACTIVATION_TIME_STAMP = "deactivation_time_stamp";
    private static final String LAST_TIME_SERVER_DOWNLOADED_TIMESTAMP = "last_time_server_downloaded_timestamp";
    private static final String IS_COUNTRY_SERVER_DOWNLOADE_ONCE = "is_country_server_downloaded_once";
    private static final String IS_UI_ENABLED = "is_ui_enabled";
    private static final String IS_PROVISINING_DONE = "is_provisining_done";
    private static final String CONNECTION_STATE = "connection_state";
    private static final String CONNECTION_WITH_SERVER = "connection_with_server";
    private static final String IS_LOGOUT_DONE = "is_logout_done";
    /**
     * File name for every value in this class; renaming it or any key constant leaves values
     * stored under the old name unread.
     */
    private static final String PREF_NAME = "vpn-welcome";
    private static final String REMEMBER_ME = "remember_me";
    private static final String IMEI = "imei";
    private static final String VPN_MODE = "vpn_mode";
    /**
     * Zero is the value of Context.MODE_PRIVATE, so the file is created private to the app.
     */
    private int PRIVATE_MODE = 0;
    private SharedPreferences pref;
    /**
     * Replaced with a new editor from pref by every setter; no getter uses it.
     */
    private SharedPreferences.Editor editor;
    private Context _context;

    public Friend_PrefManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        // apply updates the in-memory values at once, so a getter called right afterwards sees the
        // new flag; commit then runs on the same editor and its boolean result is ignored. Every
        // setter below follows this pattern.
        editor = pref.edit();
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.apply();
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install or a cleared file reports a first launch until
        // setFirstTimeLaunch(false) is stored.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLogin(boolean isLoggedIn) {
        editor = pref.edit();
        editor.putBoolean(IS_LOGGED_IN, isLoggedIn);
        editor.apply();
        editor.commit();
    }

    public void setIsLogin(boolean isFirstTime) {
        editor = pref.edit();
        editor.putBoolean(LOGGED_IN, isFirstTime);
        editor.apply();
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(LOGGED_IN, false);
    }

    public boolean isFirstTimeLogin() {
        // Also defaults to true, unlike isLoggedIn, which defaults to false; after
        // clearPreferenceData both return these defaults.
        return pref.getBoolean(IS_LOGGED_IN, true);
    }

    public boolean getIsFirstTimeServerDownloaded() {
        // Defaults to false, the opposite of the first-launch and first-login getters, so a
        // missing key reads as not yet downloaded.
        return pref.getBoolean(IS_FIRST_TIME_SERVER_DOWNLOADED, false);
    }

    public void setIsFirstTimeServerDownloaded(boolean isFirstTime) {
        editor = pref.edit();
        editor.putBoolean(IS_FIRST_TIME_SERVER_DOWNLOADED, isFirstTime);
        editor.apply();
        editor.commit();
    }

    public String getMobileNumber() {
        // A missing value reads as an empty string here; getImei returns null, and getDomainNames
        // and getVpnMode return their own defaults instead.
        return pref.getString(MOBILE_NUMBER, "");
    }

    public void setMobileNumber(String key) {
        editor = pref.edit();
        editor.putString(MOBILE_NUMBER, key);
        editor.apply();
        editor.commit();
    }

    public String getKey() {
        return pref.getString(KEY, "");
    }

    public void setKey(String key) {
        editor = pref.edit();
        editor.putString(KEY, key);
        editor.apply();
        editor.commit();
    }

    public void setIsValidityExpired(boolean isValidityExpired) {
        editor = pref.edit();
        editor.putBoolean(IS_VALIDITY_EXPIRED, isValidityExpired);
        editor.apply();
        editor.commit();
    }

    public boolean isValidityExpired() {
        return pref.getBoolean(IS_VALIDITY_EXPIRED, false);
    }

    public void setPasswordInvalid(boolean isPasswordInvalid) {
        editor = pref.edit();
        editor.putBoolean(INVALID_PASSWORD, isPasswordInvalid);
        editor.apply();
        editor.commit();
    }

    public boolean isPasswordInvalid() {
        return pref.getBoolean(INVALID_PASSWORD, false);
    }

    public void setMaxFailedAttempt(int mMaxFilledAttempt) {
        editor = pref.edit();
        // Stores the number exactly as given; nothing in this class counts or increments attempts.
        editor.putInt(MAX_FAILED_RE_ATTEMPT, mMaxFilledAttempt);
        editor.apply();
        editor.commit();
    }

    public int getMaxFailedAttempt() {
        return pref.getInt(MAX_FAILED_RE_ATTEMPT, 0);
    }

    public void setKeepAliveTime(int keepAlive) {
        editor = pref.edit();
        editor.putInt(KEEP_ALIVE, keepAlive);
        editor.apply();
        editor.commit();
    }

    public void setDeactivationDate(String mDeactivationTime) {
        editor = pref.edit();
        editor.putString(DEACTIVATION_TIME, mDeactivationTime);
        editor.apply();
        editor.commit();
    }

    public String getDeactivationDate() {
        return pref.getString(DEACTIVATION_TIME, "");
    }

    public void setDeactivationTimeStamp(long mExpiredTime) {
        editor = pref.edit();
        editor.putLong(DEACTIVATION_TIME_STAMP, mExpiredTime);
        editor.apply();
        editor.commit();
    }

    public long getDeactivationTimeStamp() {
        // With nothing stored, the default is the current time, so each call returns a different
        // value until setDeactivationTimeStamp runs.
        return pref.getLong(DEACTIVATION_TIME_STAMP, System.currentTimeMillis());
    }

    public void setDomainNames(String mDomainName) {
        editor = pref.edit();
        editor.putString(DOMAIN_NAME, mDomainName);
        editor.apply();
        editor.commit();
    }

    public String getDomainNames() {
        // Without a stored domain, this fixed host name is returned.
        return pref.getString(DOMAIN_NAME, "app.vpnservice.example");

    }

    public int getKeepAliveTime() {
        return pref.getInt(KEEP_ALIVE, 0);
    }

    public void setUserName(String userName) {
        editor = pref.edit();
        editor.putString(USER_NAME, userName);
        editor.apply();
        editor.commit();
    }

    public String getUserName() {
        return pref.getString(USER_NAME, "");

    }

    public void setPassword(String password) {
        editor = pref.edit();
        editor.putString(PASSWORD, password);
        editor.apply();
        editor.commit();
    }

    public String getPassword() {
        return pref.getString(PASSWORD, "");

    }

    /**
     * Paired with setLastWrongAttemptTimestamp; this class stores both values but applies no limit
     * or time window itself.
     */
    public void setWrongVoucherAppliedCount(int wrongVoucherAppliedCount) {
        editor = pref.edit();
        editor.putInt(WRONG_VOUCHER_APPLIED_COUNT, wrongVoucherAppliedCount);
        editor.apply();
        editor.commit();
    }

    public int getWrongVoucherAppliedCount() {
        return pref.getInt(WRONG_VOUCHER_APPLIED_COUNT, 0);

    }

    public void setLastWrongAttemptTimestamp(long timestamp) {
        editor = pref.edit();
        editor.putLong(LAST_WRONG_ATTEMPT_TIMESTAMP, timestamp);
        editor.apply();
        editor.commit();
    }

    public Long getLastWrongAttemptTimestamp() {
        // pref.getLong returns a primitive that is boxed to Long, so the default comes back as a
        // Long holding 0, never as null.
        return pref.getLong(LAST_WRONG_ATTEMPT_TIMESTAMP, 0);

    }

    public void setLastTimeServerDownloadedTimestamp(long timestamp) {
        editor = pref.edit();
        editor.putLong(LAST_TIME_SERVER_DOWNLOADED_TIMESTAMP, timestamp);
        editor.apply();
        editor.commit();
    }

    public long getLastTimeServerDownloadedTimestamp() {
        return pref.getLong(LAST_TIME_SERVER_DOWNLOADED_TIMESTAMP, 0);
    }

    public void setIsCountryServerDownloadeOnce(boolean isCountryServerDownloadeOnce) {
        editor = pref.edit();
        editor.putBoolean(IS_COUNTRY_SERVER_DOWNLOADE_ONCE, isCountryServerDownloadeOnce);
        editor.apply();
        editor.commit();
    }

    public boolean getIsCountryServerDownloadeOnce() {
        // Kept apart from IS_FIRST_TIME_SERVER_DOWNLOADED; both flags default to false and are set
        // independently.
        return pref.getBoolean(IS_COUNTRY_SERVER_DOWNLOADE_ONCE, false);
    }

    public void setIsUiEnabled(boolean isUiEnabled) {
        editor = pref.edit();
        editor.putBoolean(IS_UI_ENABLED, isUiEnabled);
        editor.apply();
        editor.commit();
    }

    public boolean getIsUiEnabled() {
        return pref.getBoolean(IS_UI_ENABLED, false);
    }

    public void clearPreferenceData() {
        editor = pref.edit();
        // Removes every key in the file, including user name, password and device identifier;
        // getters then return their defaults, such as true for isFirstTimeLaunch and null for
        // getImei.
        editor.clear().apply();
        editor.commit();
    }

    public boolean getIsProvisiningDone() {
        return pref.getBoolean(IS_PROVISINING_DONE, false);
    }

    public void setIsProvisiningDone(boolean isProvisiningDone) {
        editor = pref.edit();
        editor.putBoolean(IS_PROVISINING_DONE, isProvisiningDone);
        editor.apply();
        editor.commit();
    }

    public Friend_ConnectActivity.VPN_CONNECTION_STATE getConnectionState() {
        // A missing entry reads as -1 and is handed to getEnum; the mapping from stored ids back
        // to states is defined by getEnum.
        return Friend_ConnectActivity.VPN_CONNECTION_STATE.getEnum(pref.getInt(CONNECTION_STATE, -1));
    }

    public void setConnectionState(Friend_ConnectActivity.VPN_CONNECTION_STATE connectionState) {
        editor = pref.edit();
        // Only the state's id is stored, so ids must stay stable for getConnectionState to map
        // saved values back; a null state throws here.
        editor.putInt(CONNECTION_STATE, connectionState.getId());
        editor.apply();
        editor.commit();
    }

    public String getConnectionWithServer() {
        return pref.getString(CONNECTION_WITH_SERVER, "");
    }

    public void setConnectionWithServer(String connectionWithServer) {
        editor = pref.edit();
        editor.putString(CONNECTION_WITH_SERVER, connectionWithServer);
        editor.apply();
        editor.commit();
    }

    public void setIsLogoutDone(boolean isLogoutDone) {
        editor = pref.edit();
        editor.putBoolean(IS_LOGOUT_DONE, isLogoutDone);
        editor.apply();
        editor.commit();
    }

    public boolean isLogOutDone() {
        // clearPreferenceData removes this flag too, so it reads false again after a clear.
        return pref.getBoolean(IS_LOGOUT_DONE, false);
    }

    public void setRememberMe(boolean isRememberme) {
        editor = pref.edit();
        editor.putBoolean(REMEMBER_ME, isRememberme);
        editor.apply();
        editor.commit();
    }

    public boolean isRemeberMeOn() {
        return pref.getBoolean(REMEMBER_ME, false);
    }

    public String getImei() {

        // Unlike the other string getters, a missing value here is null, so callers must check
        // before use.
        return pref.getString(IMEI, null);
    }

    public void setImei(String imeiOrDevId) {

        editor = pref.edit();
        editor.putString(IMEI, imeiOrDevId);
        editor.apply();
        editor.commit();
    }

    public String getVpnMode() {
        // The mode is stored as a string, and with no stored value the text 0 is returned.
        return pref.getString(VPN_MODE, "0");
    }

    public void setVpnMode(String mode) {
        editor = pref.edit();
        editor.putString(VPN_MODE, mode);
        editor.apply();
        editor.commit();
    }
}
