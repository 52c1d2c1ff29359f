/*
 * Loads the ShuttleReader's profile field into the reader off the UI thread. It marks the
 * ShuttleReader as shuttle-compatible only when that call returns without throwing.
 */
package com.ralnenor.models;

import android.os.AsyncTask;

import com.ralnenor.util.CardFlightLogger;

class ProfileLoadTask extends AsyncTask<IDTech.MSR.uniMag.b, Long, Long>
{
    final ShuttleReader reader;

    ProfileLoadTask( ShuttleReader reader )
    {
        super();
        this.reader = reader;
    }

    protected Long doInBackground( IDTech.MSR.uniMag.b...readers )
    {
        // A null reader, as when loadProfileAsync runs before startReader has created one, skips
        // the load and leaves isShuttleCompatible unchanged.
        if( readers[0] == null )
            return null;

        try {
            CardFlightLogger.log("Loading profile in background");
            readers[0].a(reader.profile);
            // Set from the background thread. If a() throws, this line is skipped, the exception
            // is swallowed, and the flag keeps its previous value.
            reader.isShuttleCompatible = true;
        } catch( Exception ex ) {}

        return null;
    }
}
