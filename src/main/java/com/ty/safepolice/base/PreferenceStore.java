/*
 * Stores a uid string, a user JSON string, an int class value and a notify flag in one private
 * SharedPreferences file behind a singleton. Each setter opens a new editor and applies it. clear
 * writes back the same defaults the getters return when a key is missing.
 */
package com.ty.safepolice.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public class PreferenceStore {

    private final String prefsName = "MyFun_an_Sharex0x1";
    private final String uidKey = prefsName + "myuid";
    private final String userJsonKey = prefsName + "userJson";
    private final String notifyKey = prefsName + "notify";
    private final String safeCodeKey = prefsName + "safeCode";
    private final String safeClassKey = prefsName + "safeClass";

    private WeakReference<Context> contextRef = null;
    /**
     * Static and set only by the constructor, so every call uses the file opened with the first
     * context passed to getInstance; later contexts are ignored.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static PreferenceStore instance;

    /**
     * The weak reference is read once, while the caller still holds the context, so get cannot
     * return null here.
     */
    private PreferenceStore(Context context) {
        contextRef = new WeakReference<Context>(context);
        prefs = contextRef.get().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore(context);
                }
            }
        }
        return instance;
    }

    public void setUid(String uid) {
        editor = prefs.edit();
        editor.putString(uidKey, uid);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        editor.apply();
    }

    public String getUid() {
        return prefs.getString(uidKey, "");
    }

    public void setUserJson(String userJson) {
        editor = prefs.edit();
        editor.putString(userJsonKey, userJson);
        editor.apply();
    }

    public String getUserJson() {
        return prefs.getString(userJsonKey, "");
    }

    public void setSafeClass(int safeClass) {
        editor = prefs.edit();
        editor.putInt(safeClassKey, safeClass);
        editor.apply();
    }

    public int getSafeClass() {
        return prefs.getInt(safeClassKey, 0);
    }

    public void setNotify(boolean isNotify) {
        editor = prefs.edit();
        editor.putBoolean(notifyKey, isNotify);
        editor.apply();
    }

    public boolean isNotify() {
        return prefs.getBoolean(notifyKey, true);
    }

    public void clear() {
        editor = prefs.edit();
        editor.putString(uidKey, "");
        editor.putString(userJsonKey, "");
        editor.putInt(safeClassKey, 0);
        editor.putBoolean(notifyKey, true);
        editor.apply();
    }

}
