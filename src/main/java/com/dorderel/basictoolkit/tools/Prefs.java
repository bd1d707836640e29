/*
 * Gives subclasses string access to one private SharedPreferences file, whose name each subclass
 * returns from getPrefName; every read and write reopens that file by name, so no instance state
 * is kept.
 */
package com.dorderel.basictoolkit.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the toolkit's settings stores. Each subclass names its own SharedPreferences file.
 */
public abstract class Prefs {

    protected abstract String getTag();

    /**
     * Must return the same name on each call, since values written under one name are not seen
     * under another.
     */
    public abstract String getPrefName();

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public void put(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
