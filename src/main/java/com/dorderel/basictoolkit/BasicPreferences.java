/*
 * Prefs subclass fixing the store name and log tag; BasicActivity saves the chosen language here
 * under "locale".
 */
package com.dorderel.basictoolkit;

import com.dorderel.basictoolkit.tools.Prefs;

public class BasicPreferences extends Prefs {

    @Override
    protected String getTag() {
        return "BasicPreferences";
    }

    @Override
    public String getPrefName() {
        return "basic_preferences";
    }

}
