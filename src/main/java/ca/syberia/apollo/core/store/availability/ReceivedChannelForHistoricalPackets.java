/*
 * Extends a received channel with an end sequence number and an end time, giving a start-to-end
 * range; like the start values, both end values are kept as unparsed strings and may be null.
 */
package ca.syberia.apollo.core.store.availability;

public class ReceivedChannelForHistoricalPackets extends ReceivedChannel {
	private String m_endSequenceNumber=null;   
	
 	private String m_anEndTime=null; 
  
	ReceivedChannelForHistoricalPackets(String aChannel, String startSeqNum, String endSeqNum,String startTime,String anEndTime)  {
    	super(aChannel, startSeqNum,startTime);	
		m_endSequenceNumber=endSeqNum;
		m_anEndTime=anEndTime;
  	}

	public String getEndSequenceNumber(){
		return m_endSequenceNumber;	
	}
        public String getEndTime(){
		return m_anEndTime;	
	}
      	
}
