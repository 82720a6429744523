/*
 * Persists strings, booleans, doubles and integers in the application's default SharedPreferences,
 * implementing the generated KeyValueStorage contract. Each setter opens an editor, writes one key
 * and applies it. The security accessors just reuse the plain string path, and subclasses override
 * them.
 */
package com.Allabex.Shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Allabex.Shared.Generated.KeyValueStorage;

public class KeyValueStorageImpl extends KeyValueStorage {

    private SharedPreferences preferences;

    public KeyValueStorageImpl(Context context) {
        // Every instance built from a context of the same app reads and writes the same default
        // preferences file, so keys are shared across instances.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public String getValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public void setValue(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following get already sees the new value.
        editor.apply();
    }


    @Override
    public boolean getBool(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public void setBool(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        // Doubles are kept as floats, so precision is lost: storing 0.1 reads back as
        // 0.10000000149011612.
        return preferences.getFloat(key, (float) defaultValue);
    }

    @Override
    public void setDouble(String key, double value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, (float) value);
        editor.apply();
    }

    @Override
    public int getInteger(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public void setInteger(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    @Override
    public void clearValue(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public String getSecurityValue(String key, String defaultValue) {
        return getValue(key, defaultValue);
    }

    @Override
    public void setSecurityValue(String key, String value) {
        setValue(key, value);
    }
}
