/*
 * Writes the conversion description with SEG-Y as the output format. Besides the inherited
 * location and file name triples, the input subject gets a serial number. That number comes from
 * the instrument that is the data source of the packet's band.
 */
package ca.syberia.apollo.retrieval.store.retrieval.storedata;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.TripleFactory;

public class SegyStreamer extends PositionStoreDataStreamer
{
	private final static NmxField FORMAT_SEGY = PredefinedTokens.NMX_DATA_FORMAT_SEGY;

	public SegyStreamer()
	{
		super(FORMAT_SEGY);
	}
	
	public SegyStreamer(GlobalMetadata globalMetadata)
	{
		super(FORMAT_SEGY, globalMetadata);
	}

	protected void addInputSubjectTriples(RdfModel bundle, NmxField inputSubject, NPPacket packet)
	{
		super.addInputSubjectTriples(bundle, inputSubject, packet);
		// Runs after the superclass, so the serial triple follows the type, format and location
		// triples.
		addSerialNumberTriple(bundle, inputSubject, packet); 
	}
	
	/**
	 * Protected, so a subclass can change the serial value; the triple uses whatever this returns.
	 */
	protected NmxField getSerialNumber(NPPacket packet)
	{
		InstrumentId instrumentId = packet.getBandId().getDataSource(); 
		
		return NmxNumber.get(instrumentId.getSerial()); 
	}

	private void addSerialNumberTriple(RdfModel bundle, NmxField subject, NPPacket packet)
	{
		bundle.addTriple(TripleFactory.triple(subject, PredefinedTokens.NMX_TERMS_SERIALNUMBER, getSerialNumber(packet), true));
	}
}
