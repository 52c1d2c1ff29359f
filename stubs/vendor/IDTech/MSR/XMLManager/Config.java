/*
 * Stand-in for IDTech.MSR.XMLManager.Config of the IDTech.MSR.uniMag reader SDK (vendor library that
 * no registry serves): the audio settings a phone needs to talk to the reader. Written from its
 * callers (com.zallatia, com.ralnenor ShuttleReader); the XML form is this stand-in's own:
 * a root element whose attributes name the fields, e.g. <config sampleRate="44100" volume="80"/>.
 */
package IDTech.MSR.XMLManager;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;

public class Config {
	/** Output sample rate in Hz. */
	public int sampleRate = 48000;
	/** Output gain in percent of full scale. */
	public int volume = 100;

	public void copyFrom(Config other) {
		sampleRate = other.sampleRate;
		volume = other.volume;
	}

	/** Reads the settings from an XML file; false (settings unchanged) when it cannot. */
	public boolean load(String path) {
		try (InputStream in = new FileInputStream(path)) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			while (p.next() != XmlPullParser.START_TAG) {
			}
			String rate = p.getAttributeValue(null, "sampleRate");
			String vol = p.getAttributeValue(null, "volume");
			if (rate != null) sampleRate = Integer.parseInt(rate);
			if (vol != null) volume = Integer.parseInt(vol);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
