/*
 * Persists the signed-in state and cached backend objects in one private SharedPreferences file,
 * opened once in the constructor. Object values go through read and write, which convert them to
 * and from Gson JSON strings under fixed keys. Plain strings go through writeString, the register
 * data goes through Gson's tree types, and the deposit flag is a raw boolean. Writing null removes
 * the key, so the getter then returns its default again. Stored text that no longer parses is
 * treated as absent rather than thrown. logout removes a chosen subset of keys in a single edit.
 */
package com.meldalin.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.meldalin.sdk.api.response.Auth;
import com.meldalin.sdk.api.response.BannerDetail;
import com.meldalin.sdk.api.response.Config;
import com.meldalin.sdk.api.response.Profile;
import com.meldalin.sdk.api.response.WalletData;
import com.meldalin.sdk.ui.UIData;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Signed-in state and cached backend data, kept in the SharedPreferences file "meldalin_session".
 * Objects are stored as Gson JSON. The user is signed in when {@link #getAuth()} is not null.
 */
public class Session {

    private static final String PREFERENCES_NAME = "meldalin_session";

    /**
     * Each key names one stored entry. Changing a key string leaves values already saved under the
     * old name unread.
     */
    private static final String KEY_CONFIG = "config";
    private static final String KEY_AUTH = "auth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_GAIYO_TOKEN = "gaiyo_token";
    private static final String KEY_REGISTER_DATA = "register_data";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_WALLET_DATA = "wallet_data";
    private static final String KEY_IS_DEPOSIT_PAID = "is_deposit_paid";
    private static final String KEY_BANNER = "banner";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_LAST_LOCATION = "last_location";
    private static final String KEY_UI_DATA = "ui_data";

    private final SharedPreferences preferences;
    /**
     * One default Gson instance serves every read and write. Fields map by their Java names unless
     * annotated, as UIData's are with SerializedName.
     */
    private final Gson gson = new Gson();

    public Session(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when the key is absent and when the stored JSON fails to parse;
     * JsonSyntaxException is a JsonParseException, so malformed text ends here. The Type parameter
     * lets callers pass generic types such as the banner list's TypeToken.
     */
    private <T> T read(String key, Type type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Null removes the key instead of storing the text "null", so getters see absence. Each call
     * opens its own editor and applies it on its own.
     */
    private void write(String key, Object value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, gson.toJson(value)).apply();
        }
    }

    /**
     * Stores the raw string without JSON quoting, which is why the token getters read it back with
     * getString directly.
     */
    private void writeString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    public Config getConfig() {
        return read(KEY_CONFIG, Config.class);
    }

    public void setConfig(Config config) {
        write(KEY_CONFIG, config);
    }

    public Auth getAuth() {
        return read(KEY_AUTH, Auth.class);
    }

    public void setAuth(Auth auth) {
        write(KEY_AUTH, auth);
    }

    /**
     * The bearer token of the user; "" when there is none.
     */
    public String getToken() {
        // Unlike getGaiyoToken and getPushToken, which return null when absent, this returns ""
        // after clearToken, setToken(null) or logout.
        return preferences.getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        writeString(KEY_TOKEN, token);
    }

    public void clearToken() {
        preferences.edit().remove(KEY_TOKEN).apply();
    }

    public String getGaiyoToken() {
        return preferences.getString(KEY_GAIYO_TOKEN, null);
    }

    public void setGaiyoToken(String gaiyoToken) {
        writeString(KEY_GAIYO_TOKEN, gaiyoToken);
    }

    public void clearGaiyoToken() {
        preferences.edit().remove(KEY_GAIYO_TOKEN).apply();
    }

    /**
     * Sign-up data collected over the registration steps. Each call returns a fresh copy; store
     * changes with {@link #setRegisterData(JsonObject)}.
     */
    public JsonObject getRegisterData() {
        String json = preferences.getString(KEY_REGISTER_DATA, null);
        if (json == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // Text that parses to something other than an object also yields null; for example, a
            // stored "[]" gives null.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public void setRegisterData(JsonObject registerData) {
        writeString(KEY_REGISTER_DATA, registerData == null ? null : registerData.toString());
    }

    public String getPushToken() {
        return preferences.getString(KEY_PUSH_TOKEN, null);
    }

    public void setPushToken(String pushToken) {
        writeString(KEY_PUSH_TOKEN, pushToken);
    }

    public WalletData getWalletData() {
        return read(KEY_WALLET_DATA, WalletData.class);
    }

    public void setWalletData(WalletData walletData) {
        write(KEY_WALLET_DATA, walletData);
    }

    public boolean isDepositPaid() {
        // An absent key means false, which is also the state after logout.
        return preferences.getBoolean(KEY_IS_DEPOSIT_PAID, false);
    }

    public void setDepositPaid(boolean depositPaid) {
        preferences.edit().putBoolean(KEY_IS_DEPOSIT_PAID, depositPaid).apply();
    }

    /**
     * Banners the user closed.
     */
    public ArrayList<BannerDetail> getBanner() {
        // The anonymous TypeToken subclass keeps BannerDetail as the element type at run time;
        // with a raw ArrayList type, Gson would build map elements instead.
        return read(KEY_BANNER, new TypeToken<ArrayList<BannerDetail>>() {
        }.getType());
    }

    public void setBanner(ArrayList<BannerDetail> banner) {
        write(KEY_BANNER, banner);
    }

    public Profile getProfile() {
        return read(KEY_PROFILE, Profile.class);
    }

    public void setProfile(Profile profile) {
        write(KEY_PROFILE, profile);
    }

    public LatLng getLastLocation() {
        return read(KEY_LAST_LOCATION, LatLng.class);
    }

    public void setLastLocation(LatLng lastLocation) {
        write(KEY_LAST_LOCATION, lastLocation);
    }

    /**
     * Theme data. Kotlin reads it as the property {@code uiData} or with {@code getUIData()}.
     */
    public UIData getUIData() {
        return read(KEY_UI_DATA, UIData.class);
    }

    public void setUIData(UIData uiData) {
        write(KEY_UI_DATA, uiData);
    }

    /**
     * Signs the user out: drops auth, token, wallet, profile, the deposit flag and the gaiyo
     * token. Config, banners and the push token stay.
     */
    public void logout() {
        // All removals share one editor, so they are applied together. Register data, last
        // location and UI data are kept as well.
        preferences.edit()
                .remove(KEY_AUTH)
                .remove(KEY_TOKEN)
                .remove(KEY_WALLET_DATA)
                .remove(KEY_PROFILE)
                .remove(KEY_IS_DEPOSIT_PAID)
                .remove(KEY_GAIYO_TOKEN)
                .apply();
    }
}
