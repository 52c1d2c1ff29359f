/*
 * Builds a static stereo 8-bit AudioTrack that plays bytes as four-tone audio. createAudioTrack
 * calls synthesize, which splits a fixed header and the payload into 2-bit symbols, maps each
 * symbol to one of four cached tone blocks, and places them between a short and a long run of a
 * 2000 Hz pulse tone. symbolFrameCount sizes the output from each tone's cycle length. The tone
 * cache lives in static fields and is reused while the sample rate and gain stay the same.
 */
package com.zallatia.unimagsdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.acom.AudioTrackFactory;
import com.zallatia.acom.Tones;

public class AudioEncoder implements AudioTrackFactory {

	@Override
	public AudioTrack createAudioTrack(byte[] onData, int sampleRate,
			int gainPercentage, int gapMillis) {
		
		int[] zonePadding = new int[2];
		byte[] wavData = synthesize(onData, sampleRate, gainPercentage, zonePadding);
		
		byte[] demodGapPattern = new byte[2000];
		System.arraycopy(wavData, 35000, demodGapPattern, 0, 2000);
		

		// The buffer size equals the PCM byte count, so the static track holds the whole signal
		// after one write.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
				wavData.length, AudioTrack.MODE_STATIC);

		// A short write would leave the static track only partly filled, so the track is released
		// and the call fails.
		if (track.write(wavData, 0, wavData.length) != wavData.length)
		{
			track.release();
			throw new RuntimeException();
		}
		
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			throw new RuntimeException();
		}

		return track;
	}
	

	/**
	 * @param onData Data to encode, split into 2-bit symbols
	 * @param sampleRate Sample rate
	 * @param gainPercentage Gain passed to the tone generator
	 * @param zonePadding zonePadding[0] and [1] will be set to the zone offsets in frames
	 * @return Stereo PCM data
	 */
	private static byte[] synthesize(byte[] onData, int sampleRate,
            int gainPercentage, int[] zonePadding) {
    	int zoneAFrames = 720, zoneBFrames = 12000;
    	byte[] demodData = new byte[] { (byte) 0xff, 0x00 };
    	byte[] headerData;
    	byte[] headerFrameSymbols;
    	byte[] outFrameSymbols;
    	byte[] pulseTone = Tones.generateTone(2000, sampleRate, gainPercentage);
    	
    	byte[][] frameCodes;
    	byte[] curCode;
    	
    	// The header is 0xff, 0x00 repeated three times: six bytes, giving 24 symbols, with four
    	// 3s then four 0s for each pair.
    	headerData = new byte[demodData.length * 3];
    	for(int i = 0; i < 3; i++) {
    		System.arraycopy(demodData, 0, headerData, i * demodData.length, demodData.length);
    	}
		
		headerFrameSymbols = splitToSymbols(headerData);
		outFrameSymbols = splitToSymbols(onData);

    	// Symbol tones are cached per sample rate and gain, each repeated 10 times
    	if(frequencies == null 
    		|| cachedSampleRate != sampleRate
    		|| cachedGainPercentage != gainPercentage) {
			frequencies = new byte[4][];
			for (int i = 0; i < 4; i++) {
				byte[] wave = Tones.generateTone(TONE_FREQUENCIES[i], sampleRate, gainPercentage);
				
				frequencies[i] = new byte[wave.length * 10];
				
				for (int j = 0; j < 10; j++) {
					System.arraycopy(wave, 0, frequencies[i], j * wave.length, wave.length);
				}
			}
			
			cachedSampleRate = sampleRate;
			cachedGainPercentage = gainPercentage;
    	}
		
		// The size in bytes is twice a frame count: pulse frames for both zones, plus ten repeats
		// of each symbol's cycle length.
		byte[] buf = new byte[(pulseTone.length / 2 * (zoneAFrames + zoneBFrames)
				+ (symbolFrameCount(headerFrameSymbols, sampleRate) + symbolFrameCount(outFrameSymbols, sampleRate)) * 10) * 2];
		
		int position = 0;
		
		// Zone A is 720 copies of the pulse tone, placed ahead of the header symbols.
		for (int i = 0; i < zoneAFrames; ++i) {
			System.arraycopy(pulseTone, 0, buf, position, pulseTone.length);
			position += pulseTone.length;
		}
		
		frameCodes = frequencies;
		
		int k;
		for (int j = 0; j < headerFrameSymbols.length; j++) 
		{
			k = headerFrameSymbols[j];
			curCode = frameCodes[k];
			System.arraycopy(curCode, 0, buf, position, curCode.length);
			position += curCode.length;
		}
		
		
		for (int j = 0; j < outFrameSymbols.length; j++) 
		{
			k = outFrameSymbols[j];
			curCode = frameCodes[k];
			System.arraycopy(curCode, 0, buf, position, curCode.length);
			position += curCode.length;
		}
		
		
		// Each stereo 8-bit frame takes two bytes, so a position of 2000 bytes marks frame 1000.
		zonePadding[0] = (position) / 2;
		
		// Zone B is 12000 pulse copies after the payload, so zonePadding[1] ends as the total
		// frame count.
		for (int i = 0; i < zoneBFrames; ++i) {
			System.arraycopy(pulseTone, 0, buf, position, pulseTone.length);
			position += pulseTone.length;
		}
		
		zonePadding[1] = (position) / 2;
		
		return buf;
	}
	
	private static int symbolFrameCount(byte[] symbols, int sampleRate) {
    	int[] cycleLen = new int[4];
    	
    	for (int i = 0; i < 4; ++i)
    {
    		// At 48000 Hz the cycles are 20, 16, 14 (3400 Hz rounds from 14.12) and 12 frames.
    		if (sampleRate % TONE_FREQUENCIES[i] == 0) 
    		{
    			cycleLen[i] = sampleRate / TONE_FREQUENCIES[i];
    		} 
    		else
    		{
  			  cycleLen[i] = (int) Math.round(sampleRate / (double) TONE_FREQUENCIES[i]);
    		}
    	}
    	
    int length = 0;
    	
    	for (int i = 0; i < symbols.length; i++) 
    	{
    	  // Symbol values 0 to 3 index both cycleLen and TONE_FREQUENCIES.
    	  length += cycleLen[symbols[i]];
    	}
    	
    	return length;
    }
	
	private static byte[] splitToSymbols(byte[] data)
	{
		byte[] dataSymbols = new byte[data.length * 4];
		
		int ii = 0;
		
		for (int i = 0; i < data.length; i++)
		{
			int b = data[i];
			
			for (int iii = 0; iii < 4; iii++)
			{
				// The lowest bits come first, so 0x1B yields the symbols 3, 2, 1, 0.
				byte f = (byte)(b >> (iii * 2) & 0x3);
				
				dataSymbols[ii] = f;
				
				ii++;
			}
		}
		
		return dataSymbols;
	}

	private static final int[] TONE_FREQUENCIES = {2400, 3000, 3400, 4000};

	/**
	 * Holds ten repeats of each tone and is rebuilt only when the rate or gain changes.
	 */
	private static byte[][] frequencies = null;
	private static int cachedSampleRate = 0;
	private static int cachedGainPercentage = 0;	
}
