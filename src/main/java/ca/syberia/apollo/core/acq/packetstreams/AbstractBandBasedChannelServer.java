/*
 * Base for channel servers tied to one band. It keeps the band, a type index and a label, and
 * passes the instrument prefix and channel name up to the parent class. Construction finishes by
 * registering the server in the channel data registry under its channel id.
 */
package ca.syberia.apollo.core.acq.packetstreams;

import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

public abstract class AbstractBandBasedChannelServer extends AbstractChannelServer
{
	private final BandId m_bandId;
	private final int m_index;
	private final NmxField m_label;

	public AbstractBandBasedChannelServer(final InstrumentId prefix, final BandId bandId, final int index, final NmxField channelName, final NmxField label)
	{
		super(prefix, channelName, false);
		m_bandId = bandId;
		m_index = index;
		m_label = label;

		// Registration is the last step of this constructor, after the three fields are set, so
		// the registered server can already answer getBandId(), getTypeIndex() and getLabel(); a
		// subclass constructor body runs only after this call.
		DataGuruFinder.get().registerChannelServer(getChannelId(), this);
	}
	protected final BandId getBandId()
	{
		return m_bandId;
	}

	@Override
	public int getTypeIndex()
	{
		return m_index;
	}

	@Override
	protected final NmxField getLabel()
	{
		return m_label;
	}
}
