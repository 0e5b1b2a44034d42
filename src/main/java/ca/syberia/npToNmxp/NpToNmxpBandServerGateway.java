/*
 * Sends retransmit requests for one band back to its NP source over UDP. requestPackets serialises
 * the request with Turtle for bands the SourceDataRegistry marks as version two, and with binary
 * RDF otherwise. getNpReTxRdf builds the triples: a message subject made from the band server's IP
 * address and the current second, the band id with a trailing slash, the sequence and time ranges,
 * and the send time. The bytes go out through putRequestBytes, and the progress monitor is set to
 * 100 afterwards.
 */
package ca.syberia.npToNmxp;

import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.apollo.core.acq.udp.BandServerGatewayUdp;
import ca.syberia.apollo.core.acq.udp.UdpBandServer;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.BinaryRdfBlockWriter;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.ByteArray;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

public class NpToNmxpBandServerGateway extends BandServerGatewayUdp
{
	/**
	 * Both writers are shared by every gateway; getRdfWriter picks one for each request.
	 */
	private static final BinaryRdfBlockWriter BINARY_RDF_BLOCK_WRITER = new BinaryRdfBlockWriter();
	private static final TurtleWriter TURTLE_WRITER = new TurtleWriter();
	private final SourceDataRegistry m_sourceDataRegistry;
	private final BandServer m_bandServer;

	public NpToNmxpBandServerGateway( SourceDataRegistry registry, BandServer bandServer ) throws IOException
	{
		// The band server must be a UdpBandServer, or this cast throws ClassCastException.
		super( (UdpBandServer) bandServer, null );
		m_sourceDataRegistry = registry;
		m_bandServer = bandServer;
	}

	/**
	 * Sends a retransmit request for the requested band, written in the RDF
	 * format the band's source understands.
	 */
	public DataResponse requestPackets( DataRequest request, ProgressMonitor monitor )
	{
		RdfWriter rdfWriter = getRdfWriter( request );
		return requestPackets( request, monitor, rdfWriter );
	}

	private DataResponse requestPackets( DataRequest request, ProgressMonitor monitor, RdfWriter rdfWriter )
	{
		TriplesBundle npReTxRdf = getNpReTxRdf( request );
		ByteArray requestBytes = new ByteArray( rdfWriter.write( npReTxRdf ) );
		try
		{
			return putRequestBytes( requestBytes );
		}
		finally
		{
			// Set in finally, so progress reaches 100 even when sending throws.
			monitor.setPercentDone( 100 );
		}
	}

	private RdfWriter getRdfWriter( DataRequest request )
	{
		RdfWriter rdfWriter;
		if( m_sourceDataRegistry.isVersionTwo( request.getBandId() ) )
		{
			rdfWriter = TURTLE_WRITER;
		}
		else
		{
			rdfWriter = BINARY_RDF_BLOCK_WRITER;
		}
		return rdfWriter;
	}

	public BandServer getBandServer()
	{
		return m_bandServer;
	}

	TriplesBundle getNpReTxRdf( DataRequest request )
	{
		// Holds milliseconds despite its name.
		long secs = System.currentTimeMillis();
		// message ID is the IP address + the time in seconds.
		// All we care about is the host and uniqueness.	
		NmxField subject = NmxFieldFactory.load( PredefinedTokens.NMX_MESSAGE + "/"
				+ getIpAddressNoPort()
				+ '/' + Math
						.round( secs / 1000.0 ) );
		TriplesBundle triples = TriplesBundle.load( 10 );
		Triple triple = new Triple( subject, PredefinedTokens.RDF_TYPE,
				PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST, false );
		triples.addTriple( triple );
		triple = new Triple( subject, PredefinedTokens.NMX_TERMS_BAND, getVersionTwoBandId( request ), (byte)12 );
		triples.addTriple( triple );
		triple = new Triple( subject, PredefinedTokens.NMX_DATA_START_SEQ_NO,
				new NmxString( Integer.toString( request
						.getStartSeqNo() ) ), true );
		triples.addTriple( triple );
		triple = new Triple( subject, PredefinedTokens.NMX_DATA_END_SEQ_NO,
				new NmxString( Integer.toString( request.getEndSeqNo() ) ), true );
		triples.addTriple( triple );
		triple = new Triple( subject, PredefinedTokens.NMX_DATA_START_TIME,
				new NmxString( Long.toString( request.getStartTime() ) ), true );
		triples.addTriple( triple );
		triple = new Triple( subject, PredefinedTokens.NMX_DATA_END_TIME,
				new NmxString( Long.toString( request.getEndTime() ) ), true );
		triples.addTriple( triple );
		// In nanoseconds, like the start and end times.
		triple = new Triple( subject, PredefinedTokens.NMX_DATA_TIME_REQUEST_SENT,
				new NmxString( Long.toString( secs * 1000000L ) ), true );
		triples.addTriple( triple );
		return triples;
	}

	private NmxField getVersionTwoBandId( DataRequest request )
	{
		NmxField result = NmxFieldFactory.load( request.getBandId().toString() );
		// Makes sure the band id ends with "/": "abc" becomes "abc/", and "abc/" is returned
		// unchanged.
		if( result.toString().endsWith( "/" ) )
		{
			return result;
		}
		else
		{
			return new NmxString( result.toString() + '/' );
		}
	}

	private String getIpAddressNoPort()
	{
		return getBandServer().getIpAddress();
	}
}
