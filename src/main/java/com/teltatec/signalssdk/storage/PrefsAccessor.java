/*
 * Static helpers over Context.getSharedPreferences in MODE_PRIVATE, taking the file name on every
 * call. Each put opens its own editor, writes one key and applies it asynchronously, so two puts
 * are separate edits. Each get returns the stored value, or the given default when the key is
 * absent.
 */
package com.teltatec.signalssdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static read and write accessors for private SharedPreferences files.
 */
class PrefsAccessor {

    public static void putString(Context context, String file, String key, String value) {
        editor(context, file).putString(key, value).apply();
    }

    public static void putLong(Context context, String file, String key, long value) {
        editor(context, file).putLong(key, value).apply();
    }

    public static String getString(Context context, String file, String key, String defValue) {
        return prefs(context, file).getString(key, defValue);
    }

    public static long getLong(Context context, String file, String key, long defValue) {
        return prefs(context, file).getLong(key, defValue);
    }

    private static SharedPreferences.Editor editor(Context context, String file) {
        return prefs(context, file).edit();
    }

    /**
     * Called again on every access; the open file is not cached here.
     */
    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }
}
