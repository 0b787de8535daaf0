package com.obredor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. It stores into the default preferences, which Activity_ObreDor rereads when
 * this screen returns.
 */
public class Activity_Settings extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
