/*
 * Reads and writes string values in the private shared-preferences file PREFERNCES_NAME, through
 * one pair of methods for the uuid key and one pair for any key.
 */
package com.dalretia.nativeapi.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefers {
    /**
     * Each method reassigns this from the context before using it, so no method depends on which
     * was called before.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor editor;

    public static final String PREFERNCES_NAME = "prota";

    public static final String PREFERNCES_KEY_UUID = "uuid";

    public static String getPrefUUID(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFERNCES_KEY_UUID, "");
    }

    public static void setPrefUUID(Context ctx, String value) {
        prefs = ctx.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);

        editor = prefs.edit();
        editor.putString(PREFERNCES_KEY_UUID, value);
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    public static void writeSettingString(Context ctx, String key, String value) {
        prefs = ctx.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);

        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String readSettingString(Context ctx, String key) {
        prefs = ctx.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);

        // Unset keys return "DENIED", whereas getPrefUUID falls back to an empty string.
        return prefs.getString(key, "DENIED");
    }
}
