package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.util.CardFlightLogger;
import com.ralnenor.util.ProfileDatabase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import IDTech.MSR.XMLManager.c;

/**
 * Loads the SDK's list of Shuttle audio profiles (reader_profiles.csv beside this class): when the
 * list names this phone and no profile is stored for it yet, its profile is stored, so the Shuttle
 * connects with it instead of the default settings or auto-configuration. A profile that
 * auto-configuration found stays.
 */
final class ReaderProfileLoader
{
    private final Context context;
    private ProfileDatabase database;

    ReaderProfileLoader(final Context context)
    {
        this.context = context;
    }

    void loadProfiles()
    {
        // Nothing is opened when the list has no line for this phone.
        final c profile = listedProfile(ProfileDatabase.model());
        if (profile == null)
        {
            CardFlightLogger.log("ReaderProfileLoader: no listed profile for " + ProfileDatabase.model());
            return;
        }
        if (database == null)
        {
            database = new ProfileDatabase(context);
            database.open();
        }
        try
        {
            // A stored profile, from auto-configuration or an earlier load, is never overwritten.
            if (!database.hasProfile())
            {
                database.saveProfile(profile);
                database.commit();
            }
        }
        finally
        {
            // The database is closed on every path, including a save that throws.
            release();
        }
    }

    void release()
    {
        if (database != null)
        {
            database.close();
            database = null;
        }
    }

    /**
     * Lines are "model,sampleRate,volume", and lines starting with "#" are skipped. The model must
     * match exactly, untrimmed. A missing list or a bad number on the matching line returns null.
     */
    private static c listedProfile(final String model)
    {
        try (InputStream in = ReaderProfileLoader.class.getResourceAsStream("reader_profiles.csv"))
        {
            final BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = lines.readLine(); line != null; line = lines.readLine())
            {
                final String[] fields = line.split(",");
                // A model name containing a comma splits into more than three fields and never
                // matches.
                if (!line.startsWith("#") && fields.length == 3 && fields[0].equals(model))
                {
                    final c profile = new c();
                    profile.sampleRate = Integer.parseInt(fields[1].trim());
                    profile.volume = Integer.parseInt(fields[2].trim());
                    return profile;
                }
            }
        }
        catch (final Exception e)
        {
            CardFlightLogger.log("ReaderProfileLoader: profile list unreadable: " + e);
        }
        return null;
    }
}
