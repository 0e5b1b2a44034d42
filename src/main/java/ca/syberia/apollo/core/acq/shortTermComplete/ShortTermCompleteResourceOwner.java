/*
 * Builds a configurable short-term-complete resource owner whose URI is the given relative URI
 * plus a fixed suffix. It holds an enable flag and a threshold resource. Callers go through the
 * static create methods, which construct the owner and then call init(true, factory). addResources
 * registers the boolean enable resource, whose default comes from the constructor, and then the
 * threshold resource.
 */
package ca.syberia.apollo.core.acq.shortTermComplete;

import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class ShortTermCompleteResourceOwner extends ResourceOwnerLocal<ResourceOwnerFactory>
{
    public static final String LABEL_SHORT_TERM_COMPLETE_ENABLE = "Short term complete enable";
    public static final String COMMENT_SHORT_TERM_COMPLETE_ENABLE = "Will not send data for the given threshold if there is missing data";

    //-------------------------------------------------------------------------
    private final NmxBoolean m_isEnabledByDefault;
    private final ShortTermCompleteThresholdResource m_threshold;

    //-------------------------------------------------------------------------
    public static ShortTermCompleteResourceOwner create(final NmxField relativeUri,
                                                        final ResourceOwnerFactory factory)
    {
        // Defaults to disabled, and passes a null threshold so the constructor builds one under
        // this owner's URI.
        return create(relativeUri, factory, false, null);
    }

    //-------------------------------------------------------------------------
    public static ShortTermCompleteResourceOwner create(final NmxField relativeUri,
                                                        final ResourceOwnerFactory factory,
                                                        final boolean isEnabledByDefault,
                                                        final ShortTermCompleteThresholdResource threshold)
    {
        final ShortTermCompleteResourceOwner owner = new ShortTermCompleteResourceOwner(relativeUri, isEnabledByDefault, threshold);
        // Initialization runs only after the constructor has set both fields, so the factory and
        // any added resources see the final default and threshold.
        owner.init(true, factory);
        return owner;
    }

    //-------------------------------------------------------------------------
    private ShortTermCompleteResourceOwner(final NmxField relativeUri,
                                           final boolean isEnabledByDefault,
                                           final ShortTermCompleteThresholdResource threshold)
    {
        // The owner's URI is the relative URI with the short-term-complete suffix appended, and
        // child resources derive their URIs from it.
        super(NmxFieldFactory.addSuffixToUri(relativeUri, PredefinedTokens.RESOURCE_SHORTTERMCOMPLETE),
                PredefinedTokens.NMX_TYPE_SHORTTERMCOMPLETE, -1, new Label("Short Term Complete"));

        m_isEnabledByDefault = NmxBoolean.get(isEnabledByDefault);
        // A null threshold is replaced by a new threshold resource built from getUri(), which is
        // usable here because super() has already set the URI.
        m_threshold = threshold == null ? new ShortTermCompleteThresholdResource(getUri()) : threshold;
    }

    //-------------------------------------------------------------------------
    protected void addResources(final ResourceOwnerFactory factory)
    {
        // The enable flag's URI is the owner's URI plus its own suffix, which places it under this
        // owner.
        final BooleanResource enable = new BooleanResource(NmxFieldFactory.addSuffixToUri(getUri(), PredefinedTokens.RESOURCE_SHORTTERMCOMPLETEENABLE),
                PredefinedTokens.NMX_TYPE_ENABLE);
        enable.setDefaultValue(m_isEnabledByDefault);
        enable.setLabel(LABEL_SHORT_TERM_COMPLETE_ENABLE);
        enable.setComment(COMMENT_SHORT_TERM_COMPLETE_ENABLE);

        addConfigurableResource(enable);

        // The threshold is added after the enable flag, and it is either the instance passed to
        // create or the one built in the constructor.
        addConfigurableResource(m_threshold);
    }
}
