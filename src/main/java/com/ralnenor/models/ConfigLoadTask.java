/*
 * Loads the reader config off the UI thread. doInBackground calls a(configPath) and then b(true)
 * on the first reader argument, and onPostExecute calls d() on the ShuttleReader's reader field,
 * back on the main thread.
 */
package com.ralnenor.models;

import android.os.AsyncTask;

import com.ralnenor.util.CardFlightLogger;

class ConfigLoadTask extends AsyncTask<IDTech.MSR.uniMag.b, Long, Long>
{
    final ShuttleReader reader;
    final String configPath;

    ConfigLoadTask( ShuttleReader reader, String configPath )
    {
        super();
        this.reader = reader;
        this.configPath = configPath;
    }

    protected Long doInBackground( IDTech.MSR.uniMag.b...readers )
    {
        CardFlightLogger.log("Loading config in background");
        // Only readers[0] is used; execute must be given at least one reader or this line throws
        // ArrayIndexOutOfBoundsException.
        IDTech.MSR.uniMag.b reader = readers[0];
        reader.a( configPath );
        reader.b( true );
        // Because this returns null, onPostExecute always receives a null result.
        return null;
    }

    @Override
    protected void onPostExecute( Long result )
    {
        reader.reader.d();
        super.onPostExecute(result);
    }
}
