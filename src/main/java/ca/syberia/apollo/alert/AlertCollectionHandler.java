package ca.syberia.apollo.alert;

import ca.syberia.np.NPPacket;
import ca.syberia.np.exception.NPException;
import ca.syberia.store.handler.NPPacketHandler;

import java.util.ArrayList;
import java.util.Collection;

//
// PacketHandler that creates and returns a collection of Alert
// objects from the packets that it handles.
//
public class AlertCollectionHandler extends NPPacketHandler 
{
    private Collection m_result;
	/**
	 * True keeps every alert; false collapses runs of alerts that isDuplicate() reports as
	 * similar.
	 */
	private boolean m_ignoreDuplicates = true;
	private int m_maxCollectionSize = 0;
	private Alert m_prevAlert = null;
	private int m_numDuplicates = 0;
	
    public void init() 
	{
        m_result = new ArrayList();
    }
	
	
	public void finish()
	{
		// Flushes a run still open when packets ran out; the count is reset, so a second finish()
		// adds nothing.
		if ( m_numDuplicates > 0 )
		{
			// this last alert had some duplicates before it. Add it to the list
			m_prevAlert.setNumDuplicates( m_numDuplicates );
			m_result.add( m_prevAlert );
			m_numDuplicates = 0;
		}
		super.finish();
	}

	
	// Make an alert from this packet and place it in this object's
	// collection.
    protected void processPacket( NPPacket p ) 
	{
		Alert alert = null;
		String log = null;

		try
		{
			// Unknown or unreadable packets still produce an entry, a LogEntry naming the problem.
			alert = AlertFactory.instance().makeAlert( p );
		}
		catch ( UnknownAlertException e ) 
		{ 
			log = "[Unknown Alert]"; 
		}
		catch ( NPException e )
		{ 
			log = "[Unreadable Alert]"; 
		}
		
		// if the alert couldn't be made, just default to a log entry
		// describing the problem
		if ( alert == null )
			alert = new LogEntry( 1, log,
				4, "", "", p.getTime() );
				
		// are we ignoring duplicate alerts?
		if ( m_ignoreDuplicates )
		{
			m_result.add( alert );
		}
		else if ( m_prevAlert == null )
		{
			// first one - better add it
			m_result.add( alert );
		}
		else if ( alert.isDuplicate( m_prevAlert ) )
		{
			// get the count up to date.  We'll save this prev alert to the list
			// later, when a non-duplicate comes along.
			m_numDuplicates++;
		}
		else
		{
			// save off the number of duplicates that this alert represents
			// before adding to list
			if ( m_numDuplicates > 0 )
			{
				// Example: A1 A2 A3 B gives A1, A3 with count 2, then B; each alert is compared
				// with the one just before it.
				m_prevAlert.setNumDuplicates( m_numDuplicates );
				m_result.add( m_prevAlert );
				m_numDuplicates = 0;
			}
			m_result.add( alert );
		}
		
		// Updated even for duplicates, so a run's saved alert is its latest member.
		m_prevAlert = alert;

		// We, may, have reached the specified maximum # of alerts in 
		// the collection.  Finish off, if so.
		if ( m_maxCollectionSize > 0 && m_result.size() >= m_maxCollectionSize )
			finish();
    }

	
    public Collection getResult() { return m_result; }
	

	// Specify the number of alerts we want in the collection.  When this
	// number is reached the packet handling is complete (i.e., finish() is called).
	// If zero, the collection is unlimited.
	public void setCollectionSize( int numAlerts ) 
	{
		// Checked after each packet; a packet that closes a run adds two entries, so the result
		// can pass the limit by one.
		m_maxCollectionSize = numAlerts;
	}
	
	
	// Get the number of Alerts to be collected (0 -> unlimited)
	public int getCollectionSize() { return m_maxCollectionSize; }
	
	
	// If true, this instructs the collection handler to
	// leave duplicates in the collection.
	public void setIgnoreDuplicates( boolean ignoreDuplicates )
	{
		m_ignoreDuplicates = ignoreDuplicates;
	}
	
	
	public boolean getIgnoreDuplicates() { return m_ignoreDuplicates; }
}
