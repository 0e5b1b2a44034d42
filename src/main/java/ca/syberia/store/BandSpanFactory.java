/*
 * Factory for BandSpan subclasses: loadBandSpan reads a 4-byte type id and builds whichever of
 * ContiguousBandSpan or SeparateBandSpan claims it, createBandSpan picks one by a flag, and the
 * PacketRangeLoader methods copy an existing span into either form.
 */
package ca.syberia.store;

import ca.syberia.range.PacketRangeIF;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.store.exception.InvalidSpanException;

import java.io.DataInput;
import java.io.IOException;

public class BandSpanFactory implements PacketRangeLoader {

	private static BandSpanFactory m_instance;
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static BandSpanFactory instance() {
		if(m_instance == null) {
			m_instance = new BandSpanFactory();
		}
		return m_instance;
	}
	
	static BandSpan loadBandSpan(DataInput stream) 
    throws IOException, InvalidSpanException
    {
    	byte[] startId = new byte[4];
    	stream.readFully(startId);
    	return loadBandSpan(startId, stream);
    }

    static BandSpan loadBandSpan(byte[] startId, DataInput stream) 
    throws IOException, InvalidSpanException
    {
    	// The contiguous type is tested first; an id neither type claims yields null, which
    	// callers must check before use.
    	if(ContiguousBandSpan.isSpanType(startId)) {
    		return new ContiguousBandSpan(startId, stream);
    	} else if(SeparateBandSpan.isSpanType(startId)) {
    		return new SeparateBandSpan(startId, stream);
    	} 	
    	return null; 	
    }

    static BandSpan createBandSpan(long startTime, long endTime, int clusterId, int seqNo, boolean isContiguous) {
    	if(isContiguous) {
    		return new ContiguousBandSpan(startTime, endTime, clusterId, seqNo);
    	} else {
    		return new SeparateBandSpan(startTime, endTime, clusterId, seqNo);
    	}
    }
    
	public PacketRangeIF createSeparate(PacketRangeIF span) {
		return new SeparateBandSpan(span);
	}

	public PacketRangeIF createContiguous(PacketRangeIF span) {
		return new ContiguousBandSpan(span);
	}

}
