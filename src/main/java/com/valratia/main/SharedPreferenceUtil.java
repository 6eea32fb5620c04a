/*
 * Wraps one private preference file as a process-wide singleton that stores strings, numbers,
 * booleans and string sets under the key names declared here. getInstance must run once with a
 * Context before any other use. The constructor is what opens the file into the static field that
 * every method reads. Each write opens its own editor and commits synchronously, so the call
 * blocks until the value is stored. Getters without a default return an empty string, false or
 * zero for an absent key.
 */
package com.valratia.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;

public class SharedPreferenceUtil {

    /**
     * Created on the first getInstance call; later calls ignore their Context argument and return
     * this instance.
     */
    private static SharedPreferenceUtil sharedPreferenceUtil;
    public static String MID = "MID";
    public static String SERVER = "SERVER";
    public static String VPN_DNS_1 = "VPN_DNS_1";
    public static String VPN_DNS_2 = "VPN_DNS_2";
    public static String ADDRESS = "ADDRESS";
    public static String USER = "USER";
    public static String PASSWORD = "PASSWORD";
    public static String PORT = "PORT";
    public static String DATA = "DATA";
    public static String APPs = "APPs";
    public static String DISABLE_PROTOCOL = "DISABLE_PROTOCOL";

    private SharedPreferenceUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(KEY,
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences sharedPreferences;
    /**
     * Name of the preference file, opened in private mode; changing it leaves values stored under
     * the old name unreachable.
     */
    private static final String KEY = "WebViewChromiumConfig";

    public static SharedPreferenceUtil getInstance(Context context) {
        if (sharedPreferenceUtil == null) {
            sharedPreferenceUtil = new SharedPreferenceUtil(context);
        }
        return sharedPreferenceUtil;
    }

    /**
     * Overwrites each given key with an empty string instead of removing it, so contains and has
     * still report true afterwards. With no tags it commits an empty edit.
     */
    public void cleanData(String... tags) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String tag : tags) {
            editor.putString(tag, "");
        }
        editor.commit();
    }

    /**
     * Removes every key in the file, including those written by any other caller sharing this
     * singleton.
     */
    public void cleanAll() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public void putString(String tag, String str) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, str);
        editor.commit();
    }

    public void clearTag(String tag) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(tag);
        editor.commit();
    }

    public void putLong(String tag, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(tag, value);
        editor.commit();
    }

    /**
     * The list is stored as a set, so duplicates collapse and order is lost: ["a","b","a"] reads
     * back with two entries. A null list is passed on as null.
     */
    public void putStringList(String tag, List<String> datas) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(tag, datas == null ? null : new HashSet<>(datas));
        editor.commit();
    }

    public void putInt(String tag, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(tag, value);
        editor.commit();
    }

    public void putBoolean(String tag, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(tag, value);
        editor.commit();
    }

    public void putFloat(String tag, float value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(tag, value);
        editor.commit();
    }

    /**
     * getString
     */
    public String getString(String tag) {
        // An absent key yields an empty string, not null, so telling absent from stored-empty
        // needs contains.
        return this.getString(tag, "");
    }

    /**
     * getString
     */
    public String getString(String tag, String defStr) {
        return sharedPreferences.getString(tag, defStr);
    }

    /**
     * getBoolean
     */
    public boolean getBoolean(String tag) {
        return this.getBoolean(tag, false);
    }

    /**
     * getBoolean
     */
    public boolean getBoolean(String tag, boolean defV) {
        return sharedPreferences.getBoolean(tag, defV);
    }

    /**
     * getInt
     */
    public int getInt(String tag) {
        return this.getInt(tag, 0);
    }

    /**
     * getInt
     */
    public int getInt(String tag, int defV) {
        return sharedPreferences.getInt(tag, defV);
    }

    /**
     * getLong
     */
    public long getLong(String tag) {
        return this.getLong(tag, 0l);
    }

    /**
     * getLong
     */
    public long getLong(String tag, Long defV) {
        return sharedPreferences.getLong(tag, defV);
    }

    /**
     * getFloat
     */
    public float getFloat(String tag) {
        return this.getFloat(tag, 0.0f);
    }

    /**
     * getFloat
     */
    public float getFloat(String tag, Float defV) {
        return sharedPreferences.getFloat(tag, defV);
    }

    /**
     * contains and has give the same answer, and both report true for a key that cleanData
     * emptied.
     */
    public boolean contains(String tag) {
        return sharedPreferences.contains(tag);
    }

    /**
     * test whether exists
     */
    public boolean has(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * del key
     */
    public boolean remove(String key) {
        // Same effect as clearTag, but this one returns whether the commit succeeded.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        return editor.commit();
    }

}
