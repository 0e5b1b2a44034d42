/*
 * Holds one channel entry parsed from a request: the channel name plus an optional start sequence
 * number and start time, each kept as a string and null when absent. The band id starts null and
 * is filled in later through setBandId.
 */
package ca.syberia.apollo.core.store.availability;

public class ReceivedChannel {

	private String m_channel=null;
    
	private String m_startSequenceNumber=null;  
     
	private String m_startTime=null; 
    
	private String m_bandId=null;

	ReceivedChannel(String aChannel, String seqNum, String aTime)  {
    	m_channel=aChannel;	
		m_startSequenceNumber=seqNum;
		m_startTime=aTime;
  	}
  	
  	protected String getChannel(){
  		return m_channel;
  	}
  	
  	protected String getStartTime(){
  		return m_startTime;
  	}
  	
  	protected void setBandId(String aBandId){  		
  		m_bandId=aBandId;
  	}
  	
	public String getStartSequenceNumber(){
		return m_startSequenceNumber;	
	}
	
	public String getBandId(){
		return m_bandId;	
	}
 
}
