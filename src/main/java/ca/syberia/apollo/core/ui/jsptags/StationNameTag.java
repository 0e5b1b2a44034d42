/*
 * Prints the default station name of the retrieval resource owner in an instrument's resource
 * registry, using MyInstrumentId.get() when no instrument was set.
 */
package ca.syberia.apollo.core.ui.jsptags;

import ca.syberia.apollo.core.configuration.registry.GeneralResourceRegistry;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;

import java.io.IOException;

import javax.servlet.jsp.tagext.SimpleTagSupport;

public class StationNameTag extends SimpleTagSupport {
	
	private InstrumentId m_instrument;
	
	public void setInstrument(InstrumentId instrument) {
		m_instrument = instrument;
	}
	
	public InstrumentId getInstrument() {
		return m_instrument;
	}
	
	public void doTag() throws IOException {
		InstrumentId id = getInstrument();
		if (id == null) {
			id = MyInstrumentId.get();
		}
		// The cast assumes the registry for this instrument is a GeneralResourceRegistry.
		GeneralResourceRegistry registry = 
			(GeneralResourceRegistry) ConfigServiceFinder.get().getResourceRegistry(id);
		String stationName = registry.getRetrievalResourceOwner().getDefaultStationName();
		// Nothing is printed when the name is null or equals STN01.
		if (stationName != null && !stationName.equals("STN01")) {
			getJspContext().getOut().print(stationName);
		}

	}

}
