/*
 * Checks that Reader.loadReaderProfiles stores the listed audio profile for the phone model set
 * through ShadowBuild. It must leave a profile already saved in ProfileDatabase in place and store
 * none for an unlisted model. Each test reads the outcome back through stored().
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralnenor.util.ProfileDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import IDTech.MSR.XMLManager.c;

@RunWith(RobolectricTestRunner.class)
public class ReaderProfilesTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void listedPhone() {
        // Set before every test; loadReaderProfiles looks up this manufacturer and model.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
    }

    /** This phone's stored profile as "sampleRate/volume", or null. */
    String stored() {
        ProfileDatabase database = new ProfileDatabase(context);
        database.open();
        c profile = database.loadProfile();
        database.close();
        // Joins both fields so one string comparison checks sample rate and volume together.
        return profile == null ? null : profile.sampleRate + "/" + profile.volume;
    }

    @Test
    public void loadsTheListedProfileOfThisPhone() {
        Reader.loadReaderProfiles(context);
        assertEquals("48000/75", stored());
    }

    @Test
    public void keepsTheProfileAutoConfigFound() {
        ProfileDatabase database = new ProfileDatabase(context);
        database.open();
        c found = new c();
        found.sampleRate = 44100;
        found.volume = 50;
        database.saveProfile(found);
        // Committed before loading, so loadReaderProfiles finds a profile already present and must
        // keep 44100/50.
        database.commit();
        Reader.loadReaderProfiles(context);
        assertEquals("44100/50", stored());
    }

    @Test
    public void unlistedPhoneGetsNoProfile() {
        // Overrides the model set in listedPhone.
        ShadowBuild.setModel("Unknown-1");
        Reader.loadReaderProfiles(context);
        assertNull(stored());
    }
}
