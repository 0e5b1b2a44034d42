/*
 * Packs sample differences into 17-byte bundles in a shared buffer, starting after a 17-byte
 * header. Each bundle reserves its first byte for four 2-bit control codes, followed by four
 * 4-byte elements. Each element holds four byte-wide, two short-wide or one int-wide difference.
 * addDifference buffers up to four bytes' worth and flushes through writeOutDifferences. A
 * bundle's control codes are written only when a fifth code arrives or writeOutControlCodes is
 * called, so the caller must call it for the last bundle. Each difference written bumps the
 * encoder's sample count.
 */
package ca.syberia.npToNmxp.converters;

import ca.syberia.miniSeed.compression.ControlCodeInfo;
import ca.syberia.miniSeed.compression.DecoderEncoder;
import ca.syberia.miniSeed.compression.UnhandledDDLException;
import ca.syberia.util.EndianWriter;
import ca.syberia.util.LittleEndianWriter;
import ca.syberia.util.Log;

class Differences {
	/**
	 * Element control codes: 3 for one int, 2 for two shorts, 1 for four bytes.
	 */
	protected static int ONE_DIFFERENCE = 3;
	protected static int TWO_DIFFERENCES = 2;
	protected static int FOUR_DIFFERENCES = 1;
	protected static int NUMBER_DATA_ELEMENTS_PER_BUNDLE = 4;
	int maxDifferences = 0;
	int maxControlCodes = 0;
	EndianWriter writer;
	/**
	 * Bytes the pending differences need at their own widths; the flush checks keep this at or
	 * below maxDifferences (4), one element.
	 */
	int widthOfDifferences = 0;
	int numberDifferencesSinceWrite;
	int numberControlCodesSinceWrite;
	int numberBundlesWritten = 0;
	int lastSampleWritten;
	int[] differences;
	byte[] bytes;
	private ControlCodeInfo controlCodes;
	private final DecoderEncoder m_encoder;

	public Differences(DecoderEncoder encoder, byte[] buffer) {
		m_encoder = encoder;
		bytes = buffer;
		setMaxControlCodes(NUMBER_DATA_ELEMENTS_PER_BUNDLE);
		setMaxDifferences(4);
		differences = new int[getMaxDifferences()];
		setupWriter();
	}

	/**
	 * Picks the narrowest width that holds diff: -128..127 takes 1 byte, the short range takes 2,
	 * and anything else takes 4.
	 */
	public void addDifference(int diff, int lastSample) {
		if ((diff<=Byte.MAX_VALUE) && (diff>=Byte.MIN_VALUE))
			addDifference(diff, 1, lastSample);
		else if ((diff<=Short.MAX_VALUE) && (diff>=Short.MIN_VALUE))
			addDifference(diff, 2, lastSample);
		else
			addDifference(diff, 4, lastSample);
	}

	public void writeOutNullPacket() {
		// Only while fewer than 27 bundles have been written does it mark the current bundle as
		// null (type 9).
		if (numberBundlesWritten<27) {
			getWriter().setOffset(writerOffsetForTheBeginngOfThisBundle());
			getWriter().writeByte((byte)9); // Null bundle type
		}
	}

	public void writeOutControlCodes() {
		// Codes go at the bundle's first byte. On failure it logs and returns without advancing,
		// so the same bundle stays current.
		getWriter().setOffset(writerOffsetForTheBeginngOfThisBundle());
		try {
			getWriter().write(controlCodes.writeControlCodes());
		}
		catch (UnhandledDDLException e) {
			Log.report(this, 35, 4, "Problem writing out control codes for data bundle: "+numberBundlesWritten+": "+e.getMessage());
			return;
		}
		numberBundlesWritten++;
		numberControlCodesSinceWrite = 0;
		setupWriter();
	}

	public void writeOutDifferences(boolean allDifferencs, int lastSample) {
		switch (numberDifferencesSinceWrite) {
			case 1:
				addControlCode(ONE_DIFFERENCE);
				writeOutAsInt();
				resetDifferences(lastSample);
				break;
			case 2:
				addControlCode(TWO_DIFFERENCES);
				writeOutAsShort();
				resetDifferences(lastSample);
				break;
			// Three pending differences (e.g. widths 1,1,2) cannot share one element. The first
			// two go out as shorts, lastSampleWritten is backed off by the third so it matches the
			// sample after the second, and the third is put back as pending. With allDifferencs
			// set, that third difference is written at once as an int.
			case 3:
				addControlCode(TWO_DIFFERENCES);
				writeOutAsShort();
				resetDifferences(lastSample);
				setLastSampleWritten(getLastSampleWritten()-differences[2]);
				addDifference(differences[2], lastSample);
				if (allDifferencs) {
					// Write the remaining difference as an int
					addControlCode(ONE_DIFFERENCE);
					writeOutAsInt();
					setLastSampleWritten(lastSample);
				}
				break;
			case 4:
				addControlCode(FOUR_DIFFERENCES);
				writeOutAsBytes();
				resetDifferences(lastSample);
				break;
			// Reached when nothing is pending; it only logs.
			default:
				Log.report(this, 36, 4, "Problem writing out differences for data bundle: "+numberBundlesWritten);
				break;
		}
	}

	private void setupWriter() {
		// The writer and lastSampleWritten are set up only for the first bundle; later bundles
		// reuse the writer at a new offset.
		if (numberBundlesWritten==0) {
			setLastSampleWritten(0);
			writer = new LittleEndianWriter(bytes);
		}
		controlCodes = new ControlCodeInfo(getMaxControlCodes(), 2); // control code width in bits
		getWriter().setOffset(writerOffsetForTheBeginngOfThisBundle()+1); //skip bundle type byte
		numberControlCodesSinceWrite = 0;
	}

	private void addDifference(int diff, int width, int lastSample) {
		// Checked twice because a three-difference flush leaves one pending. Example: pending
		// widths 1,1,2 plus a new 4-byte value flush two shorts and keep the 2-byte one. The
		// second check then writes that one as an int before storing the new value.
		if (getWidthOfDifferences()+width>getMaxDifferences()) {
			writeOutDifferences(false, lastSample);
		}
		if (getWidthOfDifferences()+width>getMaxDifferences()) {
			writeOutDifferences(false, lastSample);
		}
		differences[numberDifferencesSinceWrite++] = diff;
		addToWidthOfDifferences(width);
	}

	private void addControlCode(int controlCode) {
		// When all four codes of a bundle are used, its codes are written and a new bundle begins.
		// Codes are added before the data is written, so the data lands in the new bundle.
		if (numberControlCodesSinceWrite>=getMaxControlCodes())
			writeOutControlCodes();
		controlCodes.setControlCode(numberControlCodesSinceWrite++, controlCode);
	}

	private void writeOutAsBytes() {
		for (int i=0; i<4; i++) {
			getWriter().writeByte((byte)differences[i]);
			m_encoder.incrementSampleCount();
		}
	}

	private void writeOutAsShort() {
		for (int i=0; i<2; i++) {
			getWriter().writeShort((short)differences[i]);
			m_encoder.incrementSampleCount();
		}
	}

	private void writeOutAsInt() {
		getWriter().writeInt(differences[0]);
		m_encoder.incrementSampleCount();
	}

	private void resetDifferences(int lastSample) {
		numberDifferencesSinceWrite = 0;
		setLastSampleWritten(lastSample);
		setWidthOfDifferences(0);
	}

	public void setLastSampleWritten(int sample) {
		lastSampleWritten = sample;
	}

	public int getLastSampleWritten() {
		return lastSampleWritten;
	}

	private EndianWriter getWriter() {
		return writer;
	}

	private int writerOffsetForTheBeginngOfThisBundle() {
		// Bundle n starts at 17*(n+1), leaving the first 17 bytes for the header; for example,
		// bundle 2 starts at byte 51.
		return 17*numberBundlesWritten+17;
	}

	private int getWidthOfDifferences() {
		return widthOfDifferences;
	}
	
	private void addToWidthOfDifferences(int width) {
		setWidthOfDifferences(getWidthOfDifferences()+width);
	}

	private void setWidthOfDifferences(int width) {
		widthOfDifferences = width;
	}

	private void setMaxDifferences(int number) {
		maxDifferences = number;
	}

	private int getMaxDifferences() {
		return maxDifferences;
	}

	private void setMaxControlCodes(int number) {
		maxControlCodes = number;
	}

	private int getMaxControlCodes() {
		return maxControlCodes;
	}
}
