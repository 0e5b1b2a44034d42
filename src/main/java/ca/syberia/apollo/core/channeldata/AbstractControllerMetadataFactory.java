/*
 * Fills a metadata payload in two stages. addMetadata first adds the controller description, with
 * the blank token as subject: the type from MyInstrumentId.get(), that instrument id, and a
 * part-of link that types and labels it as a controller. It then calls the abstract
 * addMoreMetadata hook on the same payload. getTimedField gives subclasses the timed form of a
 * field from StoreTimedNmxField.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.rdf.TripleFactory;

public abstract class AbstractControllerMetadataFactory implements MetadataFactory
{
    protected abstract void addMoreMetadata(final MetadataPayload metadata);

    @Override
    public void addMetadata(final MetadataPayload metadataPayload)
    {
        addControllerMeta(metadataPayload);
        addMoreMetadata(metadataPayload);
    }

    private void addControllerMeta(final MetadataPayload metadataPayload)
    {
        final NmxField blank = TokenConstants.BLANK_TOKEN;

        metadataPayload.addType(blank, MyInstrumentId.get().getInstrumentType());
        metadataPayload.addTriple(TripleFactory.triple(blank, PredefinedTokens.NMX_TERMS_INSTRUMENT_ID, MyInstrumentId.get(), true));
        metadataPayload.addPartOfTypeWithLabel(blank, PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.NMX_TYPE_CONTROLLER, PredefinedTokens.LABEL_CONTROLLER);
    }
    
	protected NmxField getTimedField(final NmxField field)
	{
		return StoreTimedNmxField.getTimedField(field);
	}

}
