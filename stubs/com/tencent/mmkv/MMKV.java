// Stand-in for MMKV (its native library cannot load on the JVM): each store is a SharedPreferences
// file of the context given to initialize, looked up on every call.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Set;

public final class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static Context context;
    private final String id;

    private MMKV(String id) {
        this.id = id;
    }

    public static String initialize(Context context) {
        MMKV.context = context.getApplicationContext();
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    /**
     * The mode is ignored; MMKV's multi-process mode keeps processes in step, which these
     * preference files do not.
     */
    public static MMKV mmkvWithID(String id, int mode) {
        if (context == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return new MMKV(id);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("mmkv_" + id, Context.MODE_PRIVATE);
    }

    public boolean encode(String key, String value) {
        return prefs().edit().putString(key, value).commit();
    }

    public boolean encode(String key, boolean value) {
        return prefs().edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, Set<String> value) {
        return prefs().edit().putStringSet(key, value).commit();
    }

    public String decodeString(String key) {
        return prefs().getString(key, null);
    }

    public boolean decodeBool(String key) {
        return prefs().getBoolean(key, false);
    }

    public Set<String> decodeStringSet(String key) {
        return prefs().getStringSet(key, null);
    }

    /** The stored keys, or null for an empty store. */
    public String[] allKeys() {
        Set<String> keys = prefs().getAll().keySet();
        return keys.isEmpty() ? null : keys.toArray(new String[0]);
    }

    public void clearAll() {
        prefs().edit().clear().commit();
    }
}
