package ca.syberia.apollo.core.alert;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>A AlertCollectionHandler object is a NpPacket handler
 * that stores the processed data in a 
 * collection that can be retrieved with .getResult()
 * when this handler is called .finish() </p>
 * 
 */
public class AlertCollectionHandler
	extends AbstractNpPacketHandler {
    /**
     * Created by init(), so getResult() returns null until init() has run.
     */
    private Collection<Alert> m_result; // stores data until done or collection size is reached
    //-------------------------------------------------------------
    // following settings used for controlling the size of the retrieved collection
    private boolean m_ignoreDuplicates = true;
    /**
     * Zero or less means the collection has no size limit.
     */
    private int m_maxCollectionSize = 0;
    /**
     * Last alert seen; each new alert is compared against it.
     */
    private Alert m_prevAlert = null;
    /**
     * Counts repeats of the previous alert that were not stored yet.
     */
    private int m_numDuplicates = 0;

    //--------------------------------------------------------------
    // implemented abstract methods from AbstractNpPacketHandler

    public void init() {
    	super.init();
    	m_result = new ArrayList<Alert>();
    }

    public void finish() {
    	// Flushes a pending run of duplicates. For the run A1 A2 A3, A1 is stored at once and A3
    	// is stored here with a count of 2.
    	if (m_numDuplicates > 0) { // store last set of duplicates if any
    		m_prevAlert.setNumDuplicates(m_numDuplicates);
    		m_result.add(m_prevAlert);
    		m_numDuplicates = 0;
    	}
    	super.finish();
    }

     protected void processPacket(NPPacket packet) {
	 	Alert alert = null;
		try {
			 // An unknown or unreadable alert is logged and skipped; it does not stop the handler.
			 alert = AlertFactory.instance().makeAlert(packet);
		 } catch (UnknownAlertException e) {
			 Log.warning(this,1,"Unknown alert", e);
		 } catch (NPException e) {
			 Log.warning(this,2,"Unreadable Alert", e);
		 }
	     if (alert == null) return;

	     if (m_ignoreDuplicates) { // store every alert
	     	m_result.add(alert);
	     
	     } else if (m_prevAlert == null) { // first alert in buffer 
	     	m_result.add(alert); // store first alert 
	     } else if (alert.isDuplicate(m_prevAlert)) { 
	     	m_numDuplicates++; // don't store
	     } else { 
	     	if (m_numDuplicates > 0) {
	     		// The last duplicate of the run is the one stored, carrying the repeat count. For
	     		// A1 A2 A3 B the result is A1, A3(2), B.
	     		m_prevAlert.setNumDuplicates(m_numDuplicates);
	     		m_result.add(m_prevAlert);
	     		m_numDuplicates = 0;
	     	}
	     	m_result.add(alert);
	     }
	     // Set even for duplicates, so the next comparison uses the most recent alert.
	     m_prevAlert = alert;
	     
	     // Checked after adding, and a flush can add two alerts at once, so the result can go past
	     // the limit.
	     if (m_maxCollectionSize > 0 
	     	&& m_result.size()>=m_maxCollectionSize) {
	     		finish(); 
	     }
    }

    //--------------------------------------------------------------
    // accessor methods

    public Collection<Alert> getResult() {
    	return m_result;    	
    }

    //---------------------------------------------------------------
    // member specific methods

    /** Sets number of records after which the alert collection is finished. 
     * A value of <=0 will result in .finish() not being called till the data source actually finishes. 
     *
     * @param size the collection size
     */
    public void setCollectionSize(int size){
	    m_maxCollectionSize = size;    	
    }

    public int getCollectionSize() {
    	return m_maxCollectionSize;
    }
    
    
    /** If this is set, duplicate detection is skipped and every alert is added to the collection. If it is not set, followup duplicate messages are collapsed and the number of duplicates is retained. Setting the collection size and collapsing duplicates should not be used in conjunction.  
     *
     * @param ignoreDups the setting 
     */
    public void setIgnoreDuplicates(boolean ignoreDups) {
    	m_ignoreDuplicates = ignoreDups;
    }

    public boolean getIgnoreDuplicates() {
    	return m_ignoreDuplicates;
    }
}
