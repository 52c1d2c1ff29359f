/*
 * Drives a uniMag card reader for swipes. startReader opens the profile database and builds the b
 * object with this instance as its i implementation. It then loads either a saved profile or the
 * bundled cardflight.xml config, in the background where the API level allows. The i methods below
 * update the connected and auto-config flags and forward events to the Reader callback.
 * Auto-config starts only while the callback has a handler, auto-config is enabled, none is
 * running and none has failed, and a profile it finds is saved and loaded. Swipe and cancel
 * requests report a disconnect until b() has set connected.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.ralnenor.util.CardFlightLogger;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ProfileDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ShuttleReader implements IDTech.MSR.uniMag.i
{
    private Context context;
    /**
     * Null until startReader runs.
     */
    IDTech.MSR.uniMag.b reader = null;
    private Reader callback;
    private boolean autoConfigEnabled = false;
    private boolean connected = false;
    private boolean autoConfigInProgress = false;
    /**
     * Once set, nothing here clears it, so the auto-config guards fail for the rest of this
     * instance's life. It is also set after a profile is found, so auto-config completes at most
     * once per instance.
     */
    private boolean autoConfigFailed = false;
    /**
     * Written by ProfileLoadTask on a background thread and read in b(), which stores 2 when it is
     * true and 1 when it is false.
     */
    boolean isShuttleCompatible = false;
    /**
     * Static, so it is shared by every ShuttleReader. It starts empty and holds the payload of the
     * last framed command 7 result.
     */
    public static String lastCommandResult = "";

    public ShuttleReader(Context context, Reader walker, boolean autoConfigEnabled )
    {
        this.context = context;
        this.callback = walker;
        this.autoConfigFailed = false;
        this.autoConfigEnabled = autoConfigEnabled;
    }

    /**
     * With no connection there is nothing to cancel, so the callback is told readerDisconnected;
     * otherwise e() is sent to the reader.
     */
    public void cancel() {
        if (!connected) {
            callback.readerDisconnected();
        } else {
            reader.e();
        }
    }

    /**
     * Asks the reader for a swipe; when not connected the callback is told of a disconnect.
     */
    public void beginCardSwipe() {
        if (!connected) {
            callback.readerDisconnected();
        } else {
            reader.requestSwipe();
        }
    }

    public void setReaderOption(int option)
    {
        // Silently ignored while not connected, and the option is not kept for a later connection.
        if( connected )
            reader.a( option );
    }

    public void loadProfileAsync()
    {
        CardFlightLogger.log("Loading profile from database");
        // A profile already held, such as one just found by auto-config, is reused. The database
        // is read only when no profile is loaded yet, and without a database the profile stays
        // null.
        if( profile == null )
        {
            if( profileDatabase != null )
                profile = profileDatabase.loadProfile();
        }

        CardFlightLogger.log("Auto config profile is loading. Profile: " + profile);
        // Passes the current reader, which is null before startReader; in that case
        // ProfileLoadTask does nothing.
        new ProfileLoadTask( ShuttleReader.this ).execute( reader );
    }

    public void startReader()
    {
        // Create the ProfileDatabase
        setupProfileDatabase();

        reader = new IDTech.MSR.uniMag.b(this, context);
        reader.a(true);
        reader.a(20);
        reader.a();

        DeviceSupport status = new DeviceSupport(context);

        // An unsupported device gets deviceNotSupported and nothing is loaded. A supported,
        // enabled device with a saved profile loads that profile, and every other supported case
        // loads the bundled config file.
        if( status.isSupported() )
        {
            if( status.isEnabled() )
            {
                if( profileDatabase != null && profileDatabase.hasProfile() )
                    loadProfileAsync();
                else loadConfigFile();
            }
            else loadConfigFile();
        } else {
            callback.deviceNotSupported();
        }
    }

    public void disconnect()
    {
        // Does nothing if startReader never ran. The database is closed only when a reader exists,
        // since startReader sets up both.
        if (reader != null)
        {
            reader.c();
            reader.b();

            if( profileDatabase != null )
            {
                profileDatabase.close();
            }
        }
    }

    private void loadConfigFile()
    {
        String configFilename = null;

        // Each copyXmlFromRaw call deletes and rewrites cardflight.xml and returns its path, or
        // null on any error. configFilename stays null when no file is there after the copy, and
        // that null is what reaches a().
        if( configFileExists( copyXmlFromRaw() ) )
            configFilename = copyXmlFromRaw();

        CardFlightLogger.log("Config exists: " + configFileExists( copyXmlFromRaw() ) );

        // Above API level 11 the load goes through ConfigLoadTask, whose onPostExecute then calls
        // reader.d(). The foreground branch makes the same a and b calls but never calls d().
        if( Build.VERSION.SDK_INT > 11 )
            new ConfigLoadTask( ShuttleReader.this, configFilename ).execute( reader );
        else
        {
            CardFlightLogger.log("Loading config in foreground");
            reader.a( configFilename );
            reader.b( true );
        }
    }

    @Override
    public void a(byte flagOfCardData, byte[] cardData)
    {
        Card card = null;

        try {
            // Any exception from parseCard, such as a field too short for its substrings, is
            // logged and becomes swipeFailed, the same as parseCard returning null.
            card = this.parseCard(flagOfCardData, cardData);
        } catch (Exception e) {
            CardFlightLogger.log("onReceiveMsgCardData crash, cardData: " + cardData.toString() +  ", flagOfCardData: " + flagOfCardData);
            e.printStackTrace();
        }

        if (card == null) {
            callback.swipeFailed();
        } else {
            callback.swipeCompleted(card);
        }
    }
    @Override
    public void f()
    {
        CardFlightLogger.log("onReceiveMsgToCalibrateReader called!");
        // The same four-part guard used by the other auto-config entry points: a handler present,
        // none running, none failed, and enabled. If any part fails, the callback gets
        // deviceNotSupported.
        if (this.callback.hasAutoConfigHandler() && !this.autoConfigInProgress && !autoConfigFailed && autoConfigEnabled ) {
            startAutoConfig();
        } else {
            callback.deviceNotSupported();
        }
    }
    @Override
    public void b()
    {
        CardFlightLogger.log("onReceiveMsgConnected");
        this.connected = true;
        // Connecting ends any auto-config run, and the callback is told before the compatibility
        // value is stored.
        this.autoConfigInProgress = false;
        this.callback.readerConnected( ReaderType.SHUTTLE_READER );

        // Save the compatibility
        SharedPreferences.Editor editor = context.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE).edit();

        // The private preferences file stores 2 when ProfileLoadTask finished loading a profile
        // and 1 otherwise. apply writes asynchronously.
        if( isShuttleCompatible )
            editor.putInt("shuttle_compatibility", 2 );
        else editor.putInt("shuttle_compatibility", 1 );

        editor.apply();
    }

    @Override
    public void c()
    {
        CardFlightLogger.log("onReceiveMsgDisconnected");
        // Clearing connected makes later cancel and swipe calls report a disconnect until b() runs
        // again.
        this.connected = false;
        this.autoConfigInProgress = false;
        this.callback.readerDisconnected();
    }

    @Override
    public void a(String message)
    {
        CardFlightLogger.log("onReceiveMsgTimeout : " + message );

        // The message is matched by substring in a fixed order: Timeout error first, then swipe
        // card, then Auto Config, and anything else is handled like a calibration request. A
        // message containing both Timeout error and swipe card therefore gives only deviceTimeout.
        if (message.contains("Timeout error"))
            this.callback.deviceTimeout();
        else if (message.contains("swipe card")) {
            // AutoConfigFailed
            if (this.autoConfigInProgress && callback.hasAutoConfigHandler()) {
                // A swipe card message during auto-config ends the run and marks it failed;
                // outside auto-config it is a plain swipe timeout.
                CardFlightLogger.log("Reader calls autoConfigFailed();");
                this.autoConfigInProgress = false;
                this.autoConfigFailed = true;
                this.callback.autoConfigFailed();
            } else this.callback.swipeTimeout();
        } else if (message.contains("Auto Config") ) {
            // Unlike the swipe card branch, this one neither checks for a handler nor clears
            // autoConfigInProgress.
            this.autoConfigFailed = true;
            this.callback.autoConfigFailed();
        } else {
            if (callback.hasAutoConfigHandler() && !this.autoConfigInProgress && !autoConfigFailed && autoConfigEnabled) {
                startAutoConfig();
            } else {
                callback.deviceNotSupported();
            }
        }
    }
    @Override
    public void a()
    {
        CardFlightLogger.log("onReceiveMsgToConnect");
    }
    @Override
    public void d()
    {
        CardFlightLogger.log("onReceiveMsgToSwipeCard");
        this.callback.readyToSwipe();
    }
    @Override
    public boolean b(int message, String extraData)
    {
        // Returns true for codes 0, 2 and 4 and false for every other code. Codes 1 and 3 also
        // start auto-config when the guard passes, and otherwise report deviceNotSupported. For
        // example, b(3, x) with auto-config enabled and idle starts auto-config and still returns
        // false.
        boolean couldConnect = false;

        CardFlightLogger.log("getUserGrant(): type: " + message + " message: " + extraData);

        switch (message) {
            case 0:
                couldConnect = true;
                break;
            case 1:
                couldConnect = false;
                if (this.callback.hasAutoConfigHandler() && !this.autoConfigInProgress && !autoConfigFailed && autoConfigEnabled) {
                    startAutoConfig();
                } else callback.deviceNotSupported();
                break;
            case 2:
                couldConnect = true;
                break;
            case 3:
                couldConnect = false;
                if (this.callback.hasAutoConfigHandler() && !this.autoConfigInProgress && !autoConfigFailed && autoConfigEnabled) {
                    startAutoConfig();
                } else callback.deviceNotSupported();
                break;
            case 4:
                couldConnect = true;
                break;
            default:
                couldConnect = false;
                break;
        }

        return couldConnect;
    }
    @Override
    public void a(int message, String extraData)
    {
        CardFlightLogger.log("onReceiveMsgFailureInfo: " + extraData);

        // A saved profile in the database takes priority: it is loaded again instead of starting
        // auto-config, whatever message and extraData hold.
        if( profileDatabase != null && profileDatabase.hasProfile() )
        {
            loadProfileAsync();
        }
        else if (this.callback.hasAutoConfigHandler() && !this.autoConfigInProgress && !autoConfigFailed && autoConfigEnabled) {
            startAutoConfig();
        } else callback.deviceNotSupported();
    }

    @Override
    public void a(int commandId, byte[] resultData) {
        CardFlightLogger.log("onReceiveMsgCommandResult called. commandId: " + commandId);
        // Only command 7 is handled. The result is taken when byte 0 is 0x06, byte 1 is 0x02 and
        // the second-to-last byte is 0x03, and the payload is the bytes between byte 1 and that
        // 0x03. A 10-byte result yields 6 bytes, copied from indices 2 to 7. An array shorter than
        // two bytes can throw here.
        if( commandId == 7 )
        {
            if( 0x06 == resultData[0] && 0x02 == resultData[1] && 0x03 == resultData[resultData.length - 2] )
            {
                byte[] bytes = new byte[resultData.length - 4];
                System.arraycopy(resultData, 2, bytes, 0, resultData.length - 4);
                lastCommandResult = new String(bytes);
            }
        }
    }
    private Card parseCard( byte flag, byte[] data ) {
        String result = null;

        // Both flag branches decode data the same way, with the platform default charset, so
        // result is set whatever the flag is.
        if( (byte)(flag & 0x04) == 0 )
        {
            result = new String( data );
        }

        if( (byte)(flag & 0x04) == 4 )
        {
            result = new String( data );

        }

        // The Card gets its own copy of the raw bytes, so later changes to data do not reach it.
        byte[] cardDataBytes = new byte[data.length];
        System.arraycopy( data, 0, cardDataBytes, 0, data.length );

        String[] splitString = result.split("\\^");
        // Fewer than three ^ fields gives null, which the caller reports as swipeFailed. A field 0
        // shorter than 16 characters, or a third field shorter than 4, throws instead, and the
        // caller also turns that into swipeFailed.
        if( splitString.length < 3 ) return null;

        // With field 0 equal to B1234567890123456, characters 12 to 15 give 2345 for the type
        // lookup and the last four give 3456.
        String cardTypeString = splitString[0].substring( 12, 16 );
        String last4Digits = splitString[0].substring( splitString[0].length() - 4, splitString[0].length() );
        String cardNumber = "**** **** ****" + last4Digits;

        // The name field is split on / and the parts are appended in reverse order, each followed
        // by a space, so LAST/FIRST becomes "FIRST LAST " with a trailing space.
        String[] nameBlock = splitString[1].split("/");
        StringBuilder nameBuilder = new StringBuilder( nameBlock.length );
        for( int i = nameBlock.length - 1; i > -1; i-- )
        {
            nameBuilder.append( nameBlock[i] );
            nameBuilder.append(" ");
        }

        // Of the first four characters of the third field, characters 0 to 1 become the year and 2
        // to 3 the month; non-digits throw NumberFormatException.
        String expiryBlock = splitString[2].substring(0, 4);
        Integer expMonth = Integer.valueOf(expiryBlock.substring(2, 4));
        Integer expYear = Integer.valueOf(expiryBlock.substring(0, 2));
        Card card = new Card( cardNumber, expMonth, expYear, "", nameBuilder.toString(), last4Digits, CardType.fromCardNumber(cardTypeString), false);
        card.setCardDataBytes( cardDataBytes );

        return card;
    }

    private String copyXmlFromRaw()
    {
        CardFlightLogger.log("ShuttleReader: getXMLFileFromRaw() called");

        String result = null;
        String filename = "cardflight.xml";

        // Copies the raw resource named cardflight into cardflight.xml in the app's files
        // directory, deleting any old copy first. It returns the full path, built from the files
        // directory's parent and name. Any failure, including a missing resource, leaves the
        // result null.
        try {
            InputStream xmlInputStream = this.context.getResources().openRawResource(this.context.getResources().getIdentifier("raw/cardflight", "raw", this.context.getPackageName()));
            byte[] buffer = new byte[xmlInputStream.available()];
            xmlInputStream.read(buffer);
            xmlInputStream.close();
            this.context.deleteFile(filename);
            FileOutputStream outStream = this.context.openFileOutput(filename, Context.MODE_PRIVATE);
            outStream.write(buffer);
            outStream.close();
            File dataDirFile = this.context.getFilesDir();
            String dataPathOnly = dataDirFile.getParent() + File.separator + dataDirFile.getName();
            result = dataPathOnly + File.separator + filename;
        } catch (Exception e) {
            CardFlightLogger.log("GetXML Error :" + e.getLocalizedMessage());
        }

        return result;
    }

    private boolean configFileExists(String filename)
    {
        // A null path counts as missing, so a failed copy gives false.
        if (filename == null) {
            return false;
        }

        File file = new File(filename);
        if (!file.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Set either from the database in loadProfileAsync or by auto-config in a(c), and read by
     * ProfileLoadTask.
     */
    IDTech.MSR.XMLManager.c profile = null;
    private ProfileDatabase profileDatabase = null;

    private void startAutoConfig()
    {
        // Checks the handler and failure flags again, but not autoConfigEnabled or
        // autoConfigInProgress, which callers check. The path comes from a fresh copy of the raw
        // file, and a(path, true) receives null when that copy is missing.
        if (callback.hasAutoConfigHandler() && !this.autoConfigFailed ) {
            CardFlightLogger.log("Starting AutoConfigProcess");
            String strXMLFilename = getConfigPath();
            if (!configFileExists(strXMLFilename)) {
                strXMLFilename = null;
            }

            CardFlightLogger.log("AutoConfigProcess filename: " + strXMLFilename);
            this.reader.a( strXMLFilename, true );
        } else {
            CardFlightLogger.log("Unable to start AutoConfigProcess -- AutoConfigHanlder not configured");
        }
    }

    @Override
    public void a(int progress)
    {
        CardFlightLogger.log("onReceiveMsgAutoConfigProgress 1: " + progress);
        // Any progress report marks auto-config as running. That blocks new starts until connect,
        // disconnect, a swipe card timeout or a found profile clears the flag.
        this.autoConfigInProgress = true;
        this.callback.autoConfigUpdate( progress );
    }

    @Override
    public void a(IDTech.MSR.XMLManager.c profile) {
        CardFlightLogger.log( "A profile has been found, trying to connect..." );
        // The found profile is saved and committed before it is loaded, and autoConfigFailed is
        // set so no further auto-config starts. autoConfigFinished is sent once the load task is
        // launched, not when it ends.
        autoConfigInProgress = false;
        this.profile = profile;
        this.profileDatabase.saveProfile( profile );
        this.profileDatabase.commit();
        this.autoConfigFailed = true;
        loadProfileAsync();
        callback.autoConfigFinished();
    }

    // Stubbed functions
    @Override
    public void e() {
    }

    private void setupProfileDatabase()
    {
        CardFlightLogger.log( "Setting up ProfileDatabase..." );
        profileDatabase = new ProfileDatabase( context );
        // Opened here in startReader and closed in disconnect.
        profileDatabase.open();
    }

    private String getConfigPath()
    {
        // Every call rewrites cardflight.xml in the files directory.
        return copyXmlFromRaw();
    }

    public void stopAutoConfig() {
        if (this.connected) {
            // Sends f() only to a connected reader; otherwise nothing happens and no flag changes.
            this.reader.f();
        }
    }
}
