// Part of the stand-in for the Sony-like enterprise SDK (com.velnenor.enterprise), which no registry serves:
// the device's policy state, kept in the app's preferences (nothing is disabled on a fresh device).
package com.velnenor.enterprise;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

abstract class Store {
    final Context context;
    private final SharedPreferences state;

    Store(Context context) {
        this.context = context.getApplicationContext();
        state = context.getSharedPreferences("com.velnenor.enterprise", Context.MODE_PRIVATE);
    }

    boolean is(String key) {
        return state.getBoolean(key, false);
    }

    void put(String key, boolean value) {
        state.edit().putBoolean(key, value).commit();
    }

    int get(String key) {
        return state.getInt(key, 0);
    }

    void put(String key, int value) {
        state.edit().putInt(key, value).commit();
    }

    Set<String> set(String key) {
        return new HashSet<>(state.getStringSet(key, new HashSet<>()));
    }

    void put(String key, Set<String> values) {
        state.edit().putStringSet(key, values).commit();
    }

}
