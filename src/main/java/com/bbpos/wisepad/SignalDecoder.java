/*
 * Turns a stream of 16-bit audio samples into bits, one processSample call per sample, and passes
 * each bit to an AudioReader, which keeps the decoder state, supplies the width limits and returns
 * the collected bytes. Each call first squares the signal into the levels ring, using a branch
 * chosen by the GainMode model. It then looks for level changes ten slots behind the newest sample
 * and measures the sample count between opposite edges. These widths drive an IDLE, PREAMBLE and
 * DATA state machine: short pulse pairs start a preamble, a wider pair switches to data, and data
 * widths are grouped into short pairs and long pulses by pushBit. All sample buffers are 64-entry
 * rings indexed by sampleIndex, with idxMinusN fields caching the older slots.
 */
package com.bbpos.wisepad;

final class SignalDecoder {

	private AudioReader audioReader;
	/**
	 * sampleIndex is the newest slot of every 64-entry ring; phaseIndex trails it by 10 slots and
	 * is where edges are read.
	 */
	private int sampleIndex = 0;	private int phaseIndex;
	private double[] inputSamples;	private int[] levels;
	/**
	 * sampleTime counts processSample calls and is the clock for all widths; idleCount counts
	 * samples since the last pulse.
	 */
	private long sampleTime;	private int idleCount;
	/**
	 * edge is the change seen at phaseIndex on this call. The last* fields describe the previous
	 * opposite edge and pulse; 99999 means no width has been measured yet.
	 */
	private EdgeType edge;	private int pulseWidth;	private long lastEdgeTime;	private EdgeType lastEdge;	private int lastPulseWidth;
	private int preambleCount;
	/**
	 * Both start at 2, meaning no bit yet; pushBit keeps 2 when asked to toggle from it.
	 */
	private byte bitState;
	private byte previousBit;
	/**
	 * Squaring thresholds: filtered samples at or above the positive one become 32767, at or below
	 * the negative one become -32768, and anything between holds the previous level.
	 */
	private int peakPositiveThreshold;
	private int peakNegativeThreshold;
	private int positivePeakWriteIdx;			private int negativePeakWriteIdx;
	/**
	 * 24-entry rings of recent per-edge extremes, averaged by updateThresholds.
	 */
	private double[] positivePeaks;			private double[] negativePeaks;
	private GainMode model;
	private double[] filteredSamples;
	/**
	 * Samples left before the peak-picking branch may flag another peak.
	 */
	private int holdCounter;
	/**
	 * diffHistory holds the last 48 preamble widths, and sumDiff is their running sum, kept so the
	 * average costs one subtraction and one addition per pulse.
	 */
	private int[] diffHistory;		private int diffHistoryIdx;
	private int sumDiff;
	private double avgSampleCount;
	/**
	 * Each idxMinusN always equals (sampleIndex - N) mod 64; they are shifted at the end of
	 * processSample instead of being recomputed with modulo.
	 */
	private long lastPeakTime;		private int idxMinus1;	private int idxMinus2;	private int idxMinus3;	private int idxMinus4;
	private int idxMinus5;	private int idxMinus6;	private int idxMinus7;	private int idxMinus8;
	/**
	 * While above zero, keeps the NORMAL filter running after the decoder falls back to IDLE; it
	 * counts down only on filtered samples.
	 */
	private int settleCount;
	private double[] rawSamples;
	private int idxMinus9;	private int idxMinus10;	private int idxMinus11;
	private int trailingCount;
	private int preambleState;
	private int flags;
	private int phaseIndexMinus1;
	/**
	 * 20-entry ring of data-state pulse widths: pulseWriteIdx is where the next width goes, and
	 * pulseReadStart is the oldest width not yet turned into a bit.
	 */
	private int[] pulseHistory;		private int pulseWriteIdx;		private int pulseReadStart;
	private int[] diffBuffer1;	private int[] absDiffBuffer1;	private int[] peakFlags;	private int[] diffBuffer2;
	private int[] peakDetectBuffer;
	/**
	 * Samples left before the difference-peak branches may flag another peak.
	 */
	private int diffDetectHold;
	/**
	 * Value, ring slot and time of the most recent difference peak, used to erase an earlier
	 * same-sign peak that comes too close.
	 */
	private int candidatePeak;
	private int candidatePeakIndex;
	private long candidatePeakTime;
	private long pendingPeakSpacing;
	/**
	 * pulseCount0 to pulseCount3 are four consecutive ring slots starting at pulseReadStart;
	 * pulseSpanTotal is how many stored widths lie before pulseWriteIdx.
	 */
	private int pulseCount0;		private int pulseCount1;		private int pulseCount2;		private int pulseCount3;	private int pulseSpanTotal;

	static {
		byte[] marker = { -126, -99, -116, 90 };
	}

	/**
	 * Builds the reader at a fixed 44100 Hz and sizes every ring before the reset helpers run,
	 * since resetState and the index caches depend on them.
	 */
	public SignalDecoder(NoiseMode noiseMode, int audioSource, int sampleRate, GainMode model, int flag) 
	{
		this.model = model;
		// the reader always runs at 44100 Hz
		audioReader = new AudioReader(noiseMode, audioSource, 44100);
		flags = flag;
		positivePeaks = new double[24];
		negativePeaks = new double[24];
		diffHistory = new int[48];
		pulseHistory = new int[20];

		audioReader.reset();
		sampleIndex = 0;
		// phaseIndex is still 0 here, so (0 - 10) % 64 = -10 normalises to 54, placing it 10 slots
		// behind sampleIndex.
		phaseIndex = minusArrayOffset(phaseIndex, 10, 64);
		sampleTime = 0;
		idleCount = 0;
		edge = EdgeType.NO_EDGE;
		pulseWidth = 99999;
		lastEdgeTime = 0;
		lastEdge = EdgeType.NO_EDGE;
		lastPulseWidth = 99999;
		preambleCount = 0;

		bitState = 0x02;
		previousBit = 0x02;

		inputSamples = new double[64];
		levels = new int[64];
		filteredSamples = new double[64];
		rawSamples = new double[64];
		diffBuffer1 = new int[64];
		absDiffBuffer1 = new int[64];	peakFlags = new int[64];
		diffBuffer2 = new int[64];
		peakDetectBuffer = new int[64];

		// Blocks peak picking for the first 7 calls: the counter reaches 0 at the end of call 7,
		// so call 8 is the first that can detect.
		holdCounter = 7;
		lastPeakTime = 0;

		resetState(true);
		resetWidthHistory();

		// With sampleIndex 0 these become 63, 62 and so on down to 53.
		idxMinus1 = minusArrayOffset(sampleIndex, 1, 64);
		idxMinus2 = minusArrayOffset(sampleIndex, 2, 64);
		idxMinus3 = minusArrayOffset(sampleIndex, 3, 64);
		idxMinus4 = minusArrayOffset(sampleIndex, 4, 64);
		idxMinus5 = minusArrayOffset(sampleIndex, 5, 64);
		idxMinus6 = minusArrayOffset(sampleIndex, 6, 64);
		idxMinus7 = minusArrayOffset(sampleIndex, 7, 64);
		idxMinus8 = minusArrayOffset(sampleIndex, 8, 64);
		idxMinus9 = minusArrayOffset(sampleIndex, 9, 64);
		idxMinus10 = minusArrayOffset(sampleIndex, 10, 64);
		idxMinus11 = minusArrayOffset(sampleIndex, 11, 64);
		phaseIndexMinus1 = minusArrayOffset(phaseIndex, 1, 64);
		settleCount = 0;
		preambleState = 0;
		trailingCount = 0;
		// Blocks difference-peak detection for the first 8 calls.
		diffDetectHold = 8;
		candidatePeak = 0;
		candidatePeakIndex = 0;
		candidatePeakTime = 0;
		pendingPeakSpacing = 0;
		
		// pulseReadStart is 0 here, so the four slots start as 0, 1, 2 and 3.
		pulseCount0 = pulseReadStart;
		pulseCount1 = arrayNextIndex(pulseCount0, 20);
   		pulseCount2 = arrayNextIndex(pulseCount1, 20);
		pulseCount3 = arrayNextIndex(pulseCount2, 20);
		pulseSpanTotal = 0;
	}

	/**
	 * Restores the default ±300 thresholds and rewinds both peak write positions. With clearBuffer
	 * false the old peaks stay and are overwritten from slot 0 onward.
	 */
	private void resetState(boolean clearBuffer) 
	{		
		peakPositiveThreshold = 300;
		peakNegativeThreshold = -300;
		positivePeakWriteIdx = 0;
		negativePeakWriteIdx = 0;
		
		if (clearBuffer) {
			positivePeaks = new double[24];
			negativePeaks = new double[24];
		}
	}

	/**
	 * Fixed ±300 thresholds are used for one model, for NoiseMode.LENGTH or when flag bit 8 is
	 * set. Otherwise each threshold is the mean of its 24 peaks divided by 2, or by 4 with flag
	 * bit 4: 24 positive peaks of 4000 sum to 96000, and 96000/24/2 = 2000.
	 */
	private void updateThresholds() 
	{
		if (model == GainMode.NexusOneWithOldSwiper || audioReader.getNoiseMode() == NoiseMode.LENGTH || (flags & 8) == 8)
		{
			peakPositiveThreshold = 300;
			peakNegativeThreshold = -300;
			return;
		}

		peakPositiveThreshold = 0;
		peakNegativeThreshold = 0;
		for (int i = 0; i < 24; i++) 
		{
			peakPositiveThreshold += (int)positivePeaks[i];
			peakNegativeThreshold += (int)negativePeaks[i];
		}
		if ((flags&4) == 4)
		{
			peakPositiveThreshold = peakPositiveThreshold/24/4;
			peakNegativeThreshold = peakNegativeThreshold/24/4;
		}
		else
		{
			peakPositiveThreshold = peakPositiveThreshold/24/2;
			peakNegativeThreshold = peakNegativeThreshold/24/2;
		}
	}

	/**
	 * Also zeroes the running average, so preambleCount must reach 48 again before the average
	 * test can pass.
	 */
	private void resetWidthHistory() 
	{
		diffHistory = new int[48];
		diffHistoryIdx = 0;
		sumDiff = 0;
		avgSampleCount = 0.0;
	}

	/**
	 * On a rising edge the lowest filtered sample of the preceding bit is stored as a negative
	 * peak; on a falling edge the highest is stored as a positive peak.
	 */
	private void updatePeak() 
	{	
		if(model == GainMode.NexusOneWithOldSwiper || audioReader.getNoiseMode() == NoiseMode.LENGTH)
			return;
		
		if (edge == EdgeType.RAISING)
		{
			int index = phaseIndex;
			double d = 32767.0;
			// Walks back (int) bitLength slots from phaseIndex, wrapping from 0 to 63.
			for (int j = 0; j < (int) audioReader.getBitLength(); j++)
			{
				if (filteredSamples[index] < d)
					d = filteredSamples[index];
				index--;
				if (index < 0)
					index = 63;
				
			}
			negativePeaks[negativePeakWriteIdx] = d;
			negativePeakWriteIdx = arrayNextIndex(negativePeakWriteIdx, 24);
		} 
		else if (edge == EdgeType.FALLING)
		{
			int index = phaseIndex;
			double d = -32768.0;
			for (int j = 0; j < (int) audioReader.getBitLength(); j++)
			{
				if (filteredSamples[index] > d)
					d = filteredSamples[index];
				index--;
				if (index < 0)
					index = 63;
			}
			positivePeaks[positivePeakWriteIdx] = d;
			positivePeakWriteIdx = arrayNextIndex(positivePeakWriteIdx, 24);
		}
	}

	/**
	 * Feeds one sample through squaring, edge timing and the state machine, in that order, and
	 * returns whatever audioReader.isDone() reports after any bits were added.
	 */
	final boolean processSample(short sample)
	{
		inputSamples[sampleIndex] = sample;

		if (model == GainMode.NORMAL)
		{
			if ((flags&2) == 2)
			{
				if ((flags&0x20) == 0x20)
				{	
					// Each filter is an 8th-order recursive filter: nine weighted input samples
					// minus eight weighted earlier outputs taken from the same ring offsets. Flag
					// bit 0x20 picks this coefficient set; otherwise the reader frequency chooses
					// between the next two.
					filteredSamples[sampleIndex] = 1.2254131636585e-05*inputSamples[sampleIndex]+9.803305309268e-05*inputSamples[idxMinus1]+0.00034311568582438*inputSamples[idxMinus2]+
							0.00068623137164876*inputSamples[idxMinus3]+0.00085778921456095*inputSamples[idxMinus4]+0.00068623137164876*inputSamples[idxMinus5]+
							0.00034311568582438*inputSamples[idxMinus6]+9.803305309268e-05*inputSamples[idxMinus7]+1.2254131636585e-05*inputSamples[idxMinus8]-
							(-5.082691067292929*filteredSamples[idxMinus1]+11.671939441545106*filteredSamples[idxMinus2]-
							15.716031988819847*filteredSamples[idxMinus3]+13.515543856388458*filteredSamples[idxMinus4]-
							7.579335682826081*filteredSamples[idxMinus5]+2.700585579498258*filteredSamples[idxMinus6]-
							0.557983022920296*filteredSamples[idxMinus7]+0.051109942126294*filteredSamples[idxMinus8]);
				}
				else if (audioReader.getFrequency() < 6000)
				{
					filteredSamples[sampleIndex] = 0.00122130219055*inputSamples[sampleIndex]+0.009770417524403*inputSamples[idxMinus1]+0.034196461335411*inputSamples[idxMinus2]+
							0.068392922670821*inputSamples[idxMinus3]+0.085491153338527*inputSamples[idxMinus4]+0.068392922670821*inputSamples[idxMinus5]+
							0.034196461335411*inputSamples[idxMinus6]+0.009770417524403*inputSamples[idxMinus7]+0.00122130219055*inputSamples[idxMinus8]-
							(-2.18280371723522*filteredSamples[idxMinus1]+2.990304913083172*filteredSamples[idxMinus2]-
							2.530910169286827*filteredSamples[idxMinus3]+1.500195796490402*filteredSamples[idxMinus4]-
							0.60090342497911*filteredSamples[idxMinus5]+0.160374894400523*filteredSamples[idxMinus6]-
							0.02545031672786*filteredSamples[idxMinus7]+0.001845385035817*filteredSamples[idxMinus8]);
				}
				else
				{
					filteredSamples[sampleIndex] = 0.015790482894183*inputSamples[sampleIndex]+0.126323863153463*inputSamples[idxMinus1]+0.442133521037121*inputSamples[idxMinus2]+
							0.884267042074242*inputSamples[idxMinus3]+1.105333802592802*inputSamples[idxMinus4]+0.884267042074242*inputSamples[idxMinus5]+
							0.442133521037121*inputSamples[idxMinus6]+0.126323863153463*inputSamples[idxMinus7]+0.015790482894183*inputSamples[idxMinus8]-
							(0.703089537654633*filteredSamples[idxMinus1]+1.260523059873258*filteredSamples[idxMinus2]+
							0.553059169732008*filteredSamples[idxMinus3]+0.392799319753115*filteredSamples[idxMinus4]+
							0.09882634346948*filteredSamples[idxMinus5]+0.030423827492119*filteredSamples[idxMinus6]+
							0.003366207326548*filteredSamples[idxMinus7]+0.000276155609659*filteredSamples[idxMinus8]);
				}
			}	
			else if (audioReader.getState() == DecoderState.IDLE && settleCount == 0 && preambleState == 0 || (flags&1) == 1)
			{
				// Because && binds tighter than ||, flag bit 1 alone is enough to pass raw samples
				// through. Without it, raw pass-through happens only while idle with no settle
				// count and preambleState 0.
				filteredSamples[sampleIndex] = inputSamples[sampleIndex];
			}
			else
			{
				if ((flags&0x20) == 0x20)
				{
					filteredSamples[sampleIndex] = 1.2254131636585e-05*inputSamples[sampleIndex]+9.803305309268e-05*inputSamples[idxMinus1]+0.00034311568582438*inputSamples[idxMinus2]+
							0.00068623137164876*inputSamples[idxMinus3]+0.00085778921456095*inputSamples[idxMinus4]+0.00068623137164876*inputSamples[idxMinus5]+
							0.00034311568582438*inputSamples[idxMinus6]+9.803305309268e-05*inputSamples[idxMinus7]+1.2254131636585e-05*inputSamples[idxMinus8]-
							(-5.082691067292929*filteredSamples[idxMinus1]+11.671939441545106*filteredSamples[idxMinus2]-
							15.716031988819847*filteredSamples[idxMinus3]+13.515543856388458*filteredSamples[idxMinus4]-
							7.579335682826081*filteredSamples[idxMinus5]+2.700585579498258*filteredSamples[idxMinus6]-
							0.557983022920296*filteredSamples[idxMinus7]+0.051109942126294*filteredSamples[idxMinus8]);
				}
				else if (audioReader.getFrequency() < 6000)
				{
					filteredSamples[sampleIndex] = 0.00122130219055*inputSamples[sampleIndex]+0.009770417524403*inputSamples[idxMinus1]+0.034196461335411*inputSamples[idxMinus2]+
							0.068392922670821*inputSamples[idxMinus3]+0.085491153338527*inputSamples[idxMinus4]+0.068392922670821*inputSamples[idxMinus5]+
							0.034196461335411*inputSamples[idxMinus6]+0.009770417524403*inputSamples[idxMinus7]+0.00122130219055*inputSamples[idxMinus8]-
							(-2.18280371723522*filteredSamples[idxMinus1]+2.990304913083172*filteredSamples[idxMinus2]-
							2.530910169286827*filteredSamples[idxMinus3]+1.500195796490402*filteredSamples[idxMinus4]-
							0.60090342497911*filteredSamples[idxMinus5]+0.160374894400523*filteredSamples[idxMinus6]-
							0.02545031672786*filteredSamples[idxMinus7]+0.001845385035817*filteredSamples[idxMinus8]);
				}
				else
				{
					filteredSamples[sampleIndex] = 0.015790482894183*inputSamples[sampleIndex]+0.126323863153463*inputSamples[idxMinus1]+0.442133521037121*inputSamples[idxMinus2]+
							0.884267042074242*inputSamples[idxMinus3]+1.105333802592802*inputSamples[idxMinus4]+0.884267042074242*inputSamples[idxMinus5]+
							0.442133521037121*inputSamples[idxMinus6]+0.126323863153463*inputSamples[idxMinus7]+0.015790482894183*inputSamples[idxMinus8]-
							(0.703089537654633*filteredSamples[idxMinus1]+1.260523059873258*filteredSamples[idxMinus2]+
							0.553059169732008*filteredSamples[idxMinus3]+0.392799319753115*filteredSamples[idxMinus4]+
							0.09882634346948*filteredSamples[idxMinus5]+0.030423827492119*filteredSamples[idxMinus6]+
							0.003366207326548*filteredSamples[idxMinus7]+0.000276155609659*filteredSamples[idxMinus8]);
				}
				// Entering PREAMBLE sets this to 150, so filtering continues for 150 filtered
				// samples after a drop back to IDLE.
				if (settleCount > 0)
				{
					settleCount--;
				}
			}

			if (filteredSamples[sampleIndex] >= peakPositiveThreshold)
				levels[sampleIndex] = 32767;			
			else if (filteredSamples[sampleIndex] <= peakNegativeThreshold)
				levels[sampleIndex] = -32768;
			else
				levels[sampleIndex] = levels[idxMinus1];
	
			// Removes one-sample glitches: a level sequence of -32768, 32767, -32768 has its
			// middle entry forced to -32768, and the mirror case is forced to 32767.
			if (audioReader.getFrequency() < 6000 && (flags&0x10) != 0x10)
			{
				if (levels[idxMinus2] <= -32768 && levels[idxMinus1] >= 32767 && levels[sampleIndex] <= -32768)
					levels[idxMinus1] = -32768;
				else if (levels[idxMinus2] >= 32767 && levels[idxMinus1] <= -32768 && levels[sampleIndex] >= 32767)
					levels[idxMinus1] = 32767;
			}
			// Same idea for two-sample glitches at frequencies below 5000, overwriting both middle
			// entries.
			if (audioReader.getFrequency() < 5000)
			{
				if (levels[idxMinus3] <= -32768 && levels[idxMinus2] >= 32767 && levels[idxMinus1] >= 32767 && levels[sampleIndex] <= -32768)
				{
					levels[idxMinus1] = -32768;
					levels[idxMinus2] = -32768;
				}
				else if (levels[idxMinus3] >= 32767 && levels[idxMinus2] <= -32768 && levels[idxMinus1] <= -32768 && levels[sampleIndex] >= 32767)
				{
					levels[idxMinus1] = 32767;
					levels[idxMinus2] = 32767;
				}
			}
		}
		else if (model == GainMode.MOTOROLA)
		{
			// Uses raw samples and decides the level five slots back, once samples on both sides
			// of it are known.
			filteredSamples[sampleIndex] = inputSamples[sampleIndex];
			if (holdCounter == 0)
			{
				// The slot five back must be the largest of the 11 slots from ten back to the
				// newest, be at least 7000, and lie 14 or fewer or 18 or more samples after the
				// previous accepted peak.
				if (filteredSamples[idxMinus5] >= filteredSamples[idxMinus10] &&
						filteredSamples[idxMinus5] >= filteredSamples[idxMinus9] &&
						filteredSamples[idxMinus5] >= filteredSamples[idxMinus8] &&
						filteredSamples[idxMinus5] >= filteredSamples[idxMinus7] &&
						filteredSamples[idxMinus5] >= filteredSamples[idxMinus6] &&
						filteredSamples[idxMinus5] >= filteredSamples[sampleIndex] &&
						filteredSamples[idxMinus5] >= filteredSamples[idxMinus1] &&
						filteredSamples[idxMinus5] >= filteredSamples[idxMinus2] &&
						filteredSamples[idxMinus5] >= filteredSamples[idxMinus3] &&
						filteredSamples[idxMinus5] >= filteredSamples[idxMinus4] &&
						filteredSamples[idxMinus5] >= 7000.0 &&
						(filteredSamples[idxMinus5] > 0.0 || filteredSamples[minusArrayOffset(sampleIndex, 4, 64)] > 0.0) &&
						(sampleTime - lastPeakTime <= 14 || sampleTime - lastPeakTime >= 18))
				{
					// Each accepted peak flips the level relative to the slot before it. Since
					// levels start at 0, the first accepted peak gives -32768.
					if (levels[minusArrayOffset(sampleIndex, 6, 64)] >= 0)
						levels[idxMinus5] = -32768;
					else
						levels[idxMinus5] = 32767;
					holdCounter = 7;
					lastPeakTime = sampleTime;
				}
				else
				{
					levels[idxMinus5] = levels[minusArrayOffset(sampleIndex, 6, 64)];
				}
			}
			else
			{
				levels[idxMinus5] = levels[minusArrayOffset(sampleIndex, 6, 64)];
				if (holdCounter > 0)
				{
					holdCounter--;
				}
			}
		}
		else if (model == GainMode.NexusOneWithOldSwiper)
		{
			// Full-scale glitches are removed from the raw samples before filtering.
			rawSamples[sampleIndex] = inputSamples[sampleIndex];
			if (rawSamples[idxMinus2] <= -32768.0 && rawSamples[idxMinus1] >= 32767.0 && rawSamples[sampleIndex] <= -32768.0)
				rawSamples[idxMinus1] = -32768.0;
			else if (rawSamples[idxMinus2] >= 32767.0 && rawSamples[idxMinus1] <= -32768.0 && rawSamples[sampleIndex] >= 32767.0)
				rawSamples[idxMinus1] = 32767.0;
			if (rawSamples[idxMinus3] <= -32768.0 && rawSamples[idxMinus2] >= 32767.0 && rawSamples[idxMinus1] >= 32767.0 && rawSamples[sampleIndex] <= -32768.0)
			{
				rawSamples[idxMinus1] = -32768.0;
				rawSamples[idxMinus2] = -32768.0;
			}
			else if (rawSamples[idxMinus3] >= 32767.0 && rawSamples[idxMinus2] <= -32768.0 && rawSamples[idxMinus1] <= -32768.0 && rawSamples[sampleIndex] >= 32767.0)
			{
				rawSamples[idxMinus1] = 32767.0;
				rawSamples[idxMinus2] = 32767.0;
			}

			// The filter output is computed three slots back so that it only reads raw slots the
			// glitch fix above no longer changes. Squaring and glitch removal below then follow
			// that same 3-slot delay.
			filteredSamples[idxMinus3] = 0.00122130219055*rawSamples[idxMinus3]+0.009770417524403*rawSamples[idxMinus4]+0.034196461335411*rawSamples[idxMinus5]+
					0.068392922670821*rawSamples[idxMinus6]+0.085491153338527*rawSamples[idxMinus7]+0.068392922670821*rawSamples[idxMinus8]+
					0.034196461335411*rawSamples[idxMinus9]+0.009770417524403*rawSamples[idxMinus10]+0.00122130219055*rawSamples[idxMinus11]-
					(-2.18280371723522*filteredSamples[idxMinus4]+2.990304913083172*filteredSamples[idxMinus5]-
					2.530910169286827*filteredSamples[idxMinus6]+1.500195796490402*filteredSamples[idxMinus7]-
					0.60090342497911*filteredSamples[idxMinus8]+0.160374894400523*filteredSamples[idxMinus9]-
					0.02545031672786*filteredSamples[idxMinus10]+0.001845385035817*filteredSamples[idxMinus11]);

			if (filteredSamples[idxMinus3] >= peakPositiveThreshold)
				levels[idxMinus3] = 32767;
			else if (filteredSamples[idxMinus3] <= peakNegativeThreshold)
				levels[idxMinus3] = -32768;
			else
				levels[idxMinus3] = levels[idxMinus4];

			if (levels[idxMinus5] <= -32768 && levels[idxMinus4] >= 32767 && levels[idxMinus3] <= -32768)
				levels[idxMinus4] = -32768;
			else if (levels[idxMinus5] >= 32767 && levels[idxMinus4] <= -32768 && levels[idxMinus3] >= 32767)
				levels[idxMinus4] = 32767;
			if (levels[idxMinus6] <= -32768 && levels[idxMinus5] >= 32767 && levels[idxMinus4] >= 32767 && levels[idxMinus3] <= -32768)
			{
				levels[idxMinus4] = -32768;
				levels[idxMinus5] = -32768;
			} else if (levels[idxMinus6] >= 32767 && levels[idxMinus5] <= -32768 && levels[idxMinus4] <= -32768 && levels[idxMinus3] >= 32767)
			{
				levels[idxMinus4] = 32767;
				levels[idxMinus5] = 32767;
			}
		}
		else if (model == GainMode.DiffNew2K)
		{
			// Filters, takes the change over 2 samples, and marks local maxima of its magnitude
			// five slots back as signed peaks that decide the levels 25 slots later.
			filteredSamples[sampleIndex] = 5.6153572214e-05*inputSamples[sampleIndex]+0.00044922857771*inputSamples[idxMinus1]+0.001572300021984*inputSamples[idxMinus2]+
					0.003144600043967*inputSamples[idxMinus3]+0.003930750054959*inputSamples[idxMinus4]+0.003144600043967*inputSamples[idxMinus5]+
					0.001572300021984*inputSamples[idxMinus6]+0.00044922857771*inputSamples[idxMinus7]+5.6153572214e-05*inputSamples[idxMinus8]-
					(-4.355808286466951*filteredSamples[idxMinus1]+8.818291617321238*filteredSamples[idxMinus2]-
					10.652441899879769*filteredSamples[idxMinus3]+8.326165573036315*filteredSamples[idxMinus4]-
					4.286901445233071*filteredSamples[idxMinus5]+1.414001912920507*filteredSamples[idxMinus6]-
					0.272318832763285*filteredSamples[idxMinus7]+0.023386675551722*filteredSamples[idxMinus8]);

			diffBuffer1[sampleIndex] = (int) (filteredSamples[sampleIndex]-filteredSamples[idxMinus2]);
			absDiffBuffer1[sampleIndex] = Math.abs(diffBuffer1[sampleIndex]);
			peakFlags[idxMinus5] = 0;
			// The slot five back needs a magnitude of at least 100 and must be no smaller than its
			// neighbours at 1, 2, 5 and 6 slots on either side.
			if (diffDetectHold == 0 &&
					absDiffBuffer1[idxMinus5] >= 100 &&
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[idxMinus8] >= 0 && 
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[idxMinus9] >= 0 && 
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[idxMinus10] >= 0 && 
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[idxMinus2] >= 0 && 
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[idxMinus1] >= 0 &&
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[sampleIndex] >= 0)
			{
				peakFlags[idxMinus5] = 1;
				// Set to 8 and decremented on this same call, so the next 7 samples cannot flag.
				diffDetectHold = 8;
			}
			if (diffDetectHold > 0)
			{
				diffDetectHold--;
			}
			// Non-zero only at a flagged slot, where it carries the signed difference.
			diffBuffer2[idxMinus5] = peakFlags[idxMinus5]*diffBuffer1[idxMinus5];
			// Clears the slot that was read at offset 30 on the previous call, so stale peaks are
			// gone when the ring wraps round to it.
			peakDetectBuffer[minusArrayOffset(sampleIndex, 31, 64)] = 0;
			pendingPeakSpacing = sampleTime-candidatePeakTime;
			if (diffBuffer2[idxMinus5] > 0)
			{
				peakDetectBuffer[idxMinus5] = diffBuffer2[idxMinus5];
				// A same-sign peak no more than 30 samples after the last one erases the earlier
				// entry. Only entries not yet at the read point 30 slots back still affect levels.
				if (candidatePeak > 0 && pendingPeakSpacing <= 30)
				{
					peakDetectBuffer[candidatePeakIndex] = 0;
				}
				candidatePeak = peakDetectBuffer[idxMinus5];
				candidatePeakIndex = idxMinus5;
				candidatePeakTime = sampleTime;
			}
			else if (diffBuffer2[idxMinus5] < 0)
			{
				peakDetectBuffer[idxMinus5] = diffBuffer2[idxMinus5];
				if (candidatePeak < 0 && pendingPeakSpacing <= 30)
				{
					peakDetectBuffer[candidatePeakIndex] = 0;
				}
				candidatePeak = peakDetectBuffer[idxMinus5];
				candidatePeakIndex = idxMinus5;
				candidatePeakTime = sampleTime;
			}
			// After a gap over 30 samples the next peak of either sign can never erase the older
			// one.
			if (pendingPeakSpacing > 30)
			{
				candidatePeak = 0;
			}
			
			// Levels follow peaks read 30 slots back, 25 slots after they were written at offset
			// 5: positive sets high, negative sets low, and zero holds.
			if (peakDetectBuffer[minusArrayOffset(sampleIndex, 30, 64)] > 0)
			{
				levels[sampleIndex] = 32767;
			}
			else if (peakDetectBuffer[minusArrayOffset(sampleIndex, 30, 64)] < 0)
			{
				levels[sampleIndex] = -32768;
			}
			else
			{
				levels[sampleIndex] = levels[idxMinus1];
			}
		}
		else if (model == GainMode.DiffNew4K)
		{
			filteredSamples[sampleIndex] = 0.000189134728832*inputSamples[sampleIndex]+0.00151307783066*inputSamples[idxMinus1]+0.005295772407309*inputSamples[idxMinus2]+
					0.010591544814617*inputSamples[idxMinus3]+0.013239431018271*inputSamples[idxMinus4]+0.010591544814617*inputSamples[idxMinus5]+
					0.005295772407309*inputSamples[idxMinus6]+0.00151307783066*inputSamples[idxMinus7]+0.000189134728832*inputSamples[idxMinus8]-
					(-3.630227895916819*filteredSamples[idxMinus1]+6.428098786417692*filteredSamples[idxMinus2]-
					6.942983628806667*filteredSamples[idxMinus3]+4.932067023910494*filteredSamples[idxMinus4]-
					2.335152309910459*filteredSamples[idxMinus5]+0.715004275771348*filteredSamples[idxMinus6]-
					0.128800362342363*filteredSamples[idxMinus7]+0.01041260145788*filteredSamples[idxMinus8]);
			// Same scheme, but the difference is taken over 3 samples, with a narrower neighbour
			// check and a hold of 4, which blocks 3 samples.
			diffBuffer1[sampleIndex] = (int) (filteredSamples[sampleIndex]-filteredSamples[idxMinus3]);
			absDiffBuffer1[sampleIndex] = Math.abs(diffBuffer1[sampleIndex]);
			peakFlags[idxMinus5] = 0;
			if (diffDetectHold == 0 &&
					absDiffBuffer1[idxMinus5] >= 100 &&
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[idxMinus7] >= 0 &&
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[idxMinus8] >= 0 &&
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[idxMinus3] >= 0 &&
					absDiffBuffer1[idxMinus5]-absDiffBuffer1[idxMinus2] >= 0)
			{
				peakFlags[idxMinus5] = 1;					
				diffDetectHold = 4;		
			}
			if (diffDetectHold > 0)
			{
				diffDetectHold--;
			}
			diffBuffer2[idxMinus5] = peakFlags[idxMinus5]*diffBuffer1[idxMinus5];
			peakDetectBuffer[minusArrayOffset(sampleIndex, 31, 64)] = 0;
			pendingPeakSpacing = sampleTime-candidatePeakTime;
			if (diffBuffer2[idxMinus5] > 0)
			{
				peakDetectBuffer[idxMinus5] = diffBuffer2[idxMinus5];
				if (candidatePeak > 0 && pendingPeakSpacing <= 30)
				{
					peakDetectBuffer[candidatePeakIndex] = 0;
				}
				candidatePeak = peakDetectBuffer[idxMinus5];
				candidatePeakIndex = idxMinus5;
				candidatePeakTime = sampleTime;
			} 
			else if (diffBuffer2[idxMinus5] < 0)
			{
				peakDetectBuffer[idxMinus5] = diffBuffer2[idxMinus5];
				if (candidatePeak < 0 && pendingPeakSpacing <= 30)
				{
					peakDetectBuffer[candidatePeakIndex] = 0;
				}
				candidatePeak = peakDetectBuffer[idxMinus5];
				candidatePeakIndex = idxMinus5;
				candidatePeakTime = sampleTime;
			}
			if (pendingPeakSpacing > 30)
			{
				candidatePeak = 0;
			}
			if (peakDetectBuffer[minusArrayOffset(sampleIndex, 30, 64)] > 0)
			{
				levels[sampleIndex] = 32767;
			}
			else if (peakDetectBuffer[minusArrayOffset(sampleIndex, 30, 64)] < 0)
			{
				levels[sampleIndex] = -32768;
			}
			else
			{
				levels[sampleIndex] = levels[idxMinus1];
			}
		}

		// Edges are read at phaseIndex, 10 slots behind, where no branch writes levels any more;
		// the deepest write is at offset 5.
		if (levels[phaseIndex] > levels[phaseIndexMinus1])
		{
			edge = EdgeType.RAISING;
		}
		else if (levels[phaseIndex] < levels[phaseIndexMinus1])
		{
			edge = EdgeType.FALLING;
		}
		else
		{
			edge = EdgeType.NO_EDGE;
		}
		if ((edge == EdgeType.RAISING && lastEdge == EdgeType.FALLING) ||
				(edge == EdgeType.FALLING && lastEdge == EdgeType.RAISING)) // pulse found
		{
			// Both edges are seen with the same 10-sample delay, so the width is not shifted by
			// it.
			pulseWidth = (int) (sampleTime - lastEdgeTime);
			idleCount = 0;
			if (audioReader.getState() == DecoderState.IDLE)
			{
				// Two consecutive pulses that are both short, with a sum in the sample range,
				// start a preamble and clear the peaks and width history.
				if (isWithinSampleRange(pulseWidth + lastPulseWidth) && isWithinShortRange(pulseWidth) && isWithinShortRange(lastPulseWidth))
				{
					audioReader.setState(DecoderState.PREAMBLE);
					preambleCount = 0;
					resetState(true);
					resetWidthHistory();
					settleCount = 150;
				}
				else
				{
					audioReader.setState(DecoderState.IDLE);
					resetState(false);
				}
			}
			else if (audioReader.getState() == DecoderState.PREAMBLE)
			{
				double pairWidth = pulseWidth + lastPulseWidth;
				// Switches to DATA when the pair is wider than sampleMax but at most longMin, the
				// current pulse alone fits the sample range and the previous one is short. It also
				// needs either 48 preamble pulses with an in-range average, or preambleState 2
				// with trailingCount left.
				if ((pairWidth >= audioReader.getSampleMax() && pairWidth <= audioReader.getLongMin()) && isWithinSampleRange(pulseWidth) && isWithinShortRange(lastPulseWidth) &&
						((preambleCount >= 48 && (avgSampleCount >= audioReader.getAverageMin() && avgSampleCount <= audioReader.getAverageMax())) ||
						(preambleState == 2 && trailingCount > 0)))
				{
					// Seeds the toggle state, so the first long pulse in data yields bit 0.
					previousBit = 1;
					audioReader.setState(DecoderState.DATA);
					updateThresholds();

					for (int i = 0; i < 20; i++)
					{
						pulseHistory[i] = 0;
					}
					pulseWriteIdx = 0;
					pulseReadStart = 0;
					if (preambleState == 1)
					{
						preambleState = 2;
					}
					if (trailingCount > 0)
					{
						trailingCount--;
					}
					else
					{
						preambleState = 0;
					}
				}
				else if (isWithinSampleRange(pulseWidth + lastPulseWidth))
				{
					preambleCount++;
					
					updatePeak();
					if (positivePeakWriteIdx == 21)
					{
						updateThresholds();
					}
					int width = pulseWidth;
					// With bitLength 20: min = 7 and max = 13, then max is raised to 22 because it
					// is below 20 + 2, so widths 7 to 22 are kept and others are stored as 9999.
					int minWidth = (int) (audioReader.getBitLength() * 0.7 / 2.0);
					int maxWidth = (int) (audioReader.getBitLength() * 1.3 / 2.0);
					int nominalWidth = (int) audioReader.getBitLength();
					if (minWidth > nominalWidth-2)
					{
						minWidth = nominalWidth-2;
					}
					if (maxWidth < nominalWidth+2)
					{
						maxWidth = nominalWidth+2;
					}
					if (width < minWidth || width > maxWidth)
					{
						width = 9999;
					}
					// Replaces the oldest of the 48 widths in the running sum; one 9999 entry adds
					// about 208 to the average.
					sumDiff = sumDiff-diffHistory[diffHistoryIdx];
					sumDiff = sumDiff + width;
					diffHistory[diffHistoryIdx] = width;
					avgSampleCount = sumDiff / 48.0;
					diffHistoryIdx = arrayNextIndex(diffHistoryIdx, 48);
				}
				else
				{
					audioReader.setState(DecoderState.IDLE);
					resetState(false);
				}
			}
			else if (audioReader.getState() == DecoderState.DATA)
			{
				pulseHistory[pulseWriteIdx] = pulseWidth;
				pulseCount0 = pulseReadStart;				pulseCount1 = arrayNextIndex(pulseCount0, 20);				pulseCount2 = arrayNextIndex(pulseCount1, 20);				pulseCount3 = arrayNextIndex(pulseCount2, 20);				if (pulseWriteIdx < pulseReadStart)
				{
					// Counts unconsumed widths across the wrap: writeIdx 2 and readStart 18 give 2
					// + 20 - 18 = 4.
					pulseSpanTotal = pulseWriteIdx + 20 - pulseReadStart;
				}
				else
				{
					pulseSpanTotal = pulseWriteIdx - pulseReadStart;
				}
				// Waits until at least five earlier widths are stored, so the four-slot patterns
				// below always read filled slots.
				if (pulseSpanTotal >= 5)
				{
					// Patterns are tried from most to fewest pulses. Short means 0.2 to 0.8
					// bitLength and long means 0.7 to 1.3; with bitLength 20 these are 4 to 16 and
					// 14 to 26 samples.
					if (isWithinLongRange(pulseHistory[pulseCount0]+pulseHistory[pulseCount1]+pulseHistory[pulseCount2]+pulseHistory[pulseCount3]))
					{
						pushBit(0);
						pushBit(0);
					}
					else if (isWithinLongRange(pulseHistory[pulseCount0]+pulseHistory[pulseCount1]+pulseHistory[pulseCount2]) &&
							isWithinRatioRange(pulseHistory[pulseCount0], 0.2, 0.8) &&
							isWithinRatioRange(pulseHistory[pulseCount1], 0.2, 0.8) &&
							isWithinRatioRange(pulseHistory[pulseCount2], 0.7, 1.3))
					{
						pushBit(0);
						pushBit(1);
					}
					else if (isWithinLongRange(pulseHistory[pulseCount0]+pulseHistory[pulseCount1]+pulseHistory[pulseCount2]) &&
							isWithinRatioRange(pulseHistory[pulseCount0], 0.7, 1.3) &&
							isWithinRatioRange(pulseHistory[pulseCount1], 0.2, 0.8) &&
							isWithinRatioRange(pulseHistory[pulseCount2], 0.2, 0.8))
					{
						pushBit(1);
						pushBit(0);
					}
					else if (isWithinLongRange(pulseHistory[pulseCount0]+pulseHistory[pulseCount1]) &&
							isWithinRatioRange(pulseHistory[pulseCount0], 0.7, 1.3) &&
							isWithinRatioRange(pulseHistory[pulseCount1], 0.7, 1.3))
					{
						pushBit(1);
						pushBit(1);
					}
					else if (isWithinSampleRange(pulseHistory[pulseCount0]+pulseHistory[pulseCount1]))
					{
						// The remaining branches are looser fallbacks based on one or two widths.
						pushBit(0);
					}
					else if (isWithinSampleRange(pulseHistory[pulseCount0]))
					{
						pushBit(1);
					}
					else if (isWithinRatioRange(pulseHistory[pulseCount0], 0.75, 2.0)) 
					{
						pushBit(1);
					}
					else if (isWithinSampleRange(pulseHistory[pulseCount1]+pulseHistory[pulseCount2]))
					{
						pushBit(1);
						pushBit(0);
					}
					else if (isWithinRatioRange(pulseHistory[pulseCount1], 0.75, 2.0))
					{
						pushBit(1);
						pushBit(1);
					}
					else
					{
						// No pattern fits, so decoding restarts in IDLE; the width is still stored
						// and the write position still advances below.
						audioReader.setState(DecoderState.IDLE);
						resetState(false);
					}
				}

				// Peak tracking continues in data so the thresholds follow the signal.
				pulseWriteIdx = arrayNextIndex(pulseWriteIdx, 20);
				updatePeak();
				if (positivePeakWriteIdx == 21)
				{
					updateThresholds();
				}
			}
			
			lastEdgeTime = sampleTime;
			lastEdge = edge;
			lastPulseWidth = pulseWidth;
		}
		else if (edge != EdgeType.NO_EDGE && lastEdge == EdgeType.NO_EDGE)
		{
			// The first edge after a flat stretch only starts timing, because no earlier opposite
			// edge exists to measure against.
			lastEdgeTime = sampleTime;
			lastEdge = edge;
			lastPulseWidth = 99999;
			audioReader.setState(DecoderState.IDLE);
			resetState(false);
		}
		
		idleCount++;
		
		// Too many samples without a pulse drops the decoder back to IDLE.
		if (idleCount > audioReader.getIdleLimit())
		{
			idleCount = 0;
			audioReader.setState(DecoderState.IDLE);
			resetState(false);
		}
		// Shift order matters: each cache takes the next newer one before idxMinus1 takes the
		// current slot.
		idxMinus11 = idxMinus10;
		idxMinus10 = idxMinus9;
		idxMinus9 = idxMinus8;
		idxMinus8 = idxMinus7;
		idxMinus7 = idxMinus6;
		idxMinus6 = idxMinus5;
		idxMinus5 = idxMinus4;
		idxMinus4 = idxMinus3;
		idxMinus3 = idxMinus2;
		idxMinus2 = idxMinus1;
		idxMinus1 = sampleIndex;
		sampleIndex++;
		if (sampleIndex >= 64)
			sampleIndex = 0;
		phaseIndexMinus1 = phaseIndex;
		phaseIndex++;
		if (phaseIndex >= 64)
			phaseIndex = 0;
		sampleTime++;
		return audioReader.isDone();
	}

	final byte[] getDecodedBytes()
	{
		return audioReader.getData();
	}

	/**
	 * Ring advance: 19 wraps to 0 when max is 20.
	 */
	private static int arrayNextIndex(int i, int max)	{		int j = i +		1;		if (j >= max)			j = 0;		return j;	}

	/**
	 * The second modulo fixes Java's negative remainder: (2 - 10) % 64 = -8, and (-8 + 64) % 64 =
	 * 56.
	 */
	private static int minusArrayOffset(int currentIndex, int offset, int count)	{		int finalindex = (currentIndex - offset) % count;		finalindex = (finalindex + count) % count;		return finalindex;	}

	/**
	 * Inclusive bounds as multiples of bitLength: with bitLength 20 and 0.7 to 1.3, widths 14 to
	 * 26 pass.
	 */
	private boolean isWithinRatioRange(double value, double minMultiplier, double maxMultiplier)
	{
		if (value >= audioReader.getBitLength() * minMultiplier && value <= audioReader.getBitLength() * maxMultiplier)
		{
			return true;
		}
		return false;
	}

	/**
	 * Inclusive range from shortMax up to sampleMax, used for one bit period made of two halves.
	 */
	private boolean isWithinSampleRange(double sampleCount)
	{
		if (sampleCount >= audioReader.getShortMax() && sampleCount <= audioReader.getSampleMax())
		{
			return true;
		}
		return false;
	}

	private boolean isWithinShortRange(double pulseWidth)
	{
		if (pulseWidth >= audioReader.getShortMin() && pulseWidth <= audioReader.getShortMax())
		{
			return true;
		}
		return false;
	}

	private boolean isWithinLongRange(double intervalSum)
	{
		if (intervalSum >= audioReader.getLongMin() && intervalSum <= audioReader.getLongMax())
		{
			return true;
		}
		return false;
	}

	/**
	 * pushBit(0) repeats the last output bit and consumes two ring widths. pushBit(1) toggles the
	 * output, 0 to 1 and 1 to 0 with 2 staying 2, and consumes one width. Other values do nothing.
	 */
	private void pushBit(int bit) {
		if (bit == 0) 
		{
			bitState = previousBit;
			audioReader.addBit(bitState);
			pulseReadStart = arrayNextIndex(pulseReadStart, 20); 
			pulseReadStart = arrayNextIndex(pulseReadStart, 20);
		} 
		else if (bit == 1) 
		{
			byte previous = previousBit;
			if (previous == 0)
			{
				bitState = 1;
			} 
			else if (previous == 1)
			{
				bitState = 0;
			}
			else
			{
				bitState = 2;
			}
			audioReader.addBit(bitState);
			previousBit = bitState;
			pulseReadStart = arrayNextIndex(pulseReadStart, 20);
		}
	}
}
