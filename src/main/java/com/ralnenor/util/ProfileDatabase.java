package com.ralnenor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import IDTech.MSR.XMLManager.c;

/**
 * The Shuttle reader's audio profiles by phone model: the one auto-configuration found here, or
 * one loaded from the SDK's list (ReaderProfileLoader). saveProfile keeps a profile until commit
 * writes it.
 */
public final class ProfileDatabase extends SQLiteOpenHelper
{
    private static final String NAME = "cardflight_profiles.db";

    private final String model;
    private SQLiteDatabase db;
    private c pending;

    public ProfileDatabase(final Context context)
    {
        // Version 1. onCreate builds the table the first time the file is opened.
        super(context, NAME, null, 1);
        this.model = model();
    }

    /** This phone, as the profile list names it: "manufacturer model". */
    public static String model()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // model is the primary key, so each phone has at most one row.
        db.execSQL("CREATE TABLE profile (model TEXT PRIMARY KEY, sample_rate INTEGER NOT NULL, volume INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
    }

    /**
     * loadProfile, hasProfile and commit use db, so open must come first. close sets db back to
     * null.
     */
    public void open()
    {
        db = getWritableDatabase();
    }

    @Override
    public synchronized void close()
    {
        super.close();
        db = null;
    }

    /** Whether a profile is stored for this phone. */
    public boolean hasProfile()
    {
        return loadProfile() != null;
    }

    /** This phone's stored profile, or null. */
    public c loadProfile()
    {
        try (Cursor cursor = db.rawQuery("SELECT sample_rate, volume FROM profile WHERE model = ?", new String[]{model}))
        {
            if (!cursor.moveToFirst())
            {
                return null;
            }
            final c profile = new c();
            profile.sampleRate = cursor.getInt(0);
            profile.volume = cursor.getInt(1);
            return profile;
        }
    }

    /**
     * Nothing is written until commit, and a second save before commit replaces the first.
     */
    public void saveProfile(final c profile)
    {
        pending = profile;
    }

    /** Writes the profile saved last as this phone's. */
    public void commit()
    {
        if (pending != null)
        {
            final ContentValues values = new ContentValues();
            values.put("model", model);
            values.put("sample_rate", pending.sampleRate);
            values.put("volume", pending.volume);
            // CONFLICT_REPLACE overwrites this phone's existing row rather than failing on the
            // primary key.
            db.insertWithOnConflict("profile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Cleared after writing, so a second commit writes nothing.
            pending = null;
        }
    }
}
