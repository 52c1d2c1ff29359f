package com.ralnenor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in the app's "com.cardflight.sdk" preferences beside the readers' own
 * (last reader type, compatibility, Walker config settings).
 */
public final class SettingsStore
{
    final SharedPreferences preferences;

    public SettingsStore(final Context context)
    {
        // MODE_PRIVATE keeps the file readable by this app only.
        preferences = context.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE);
    }
}
