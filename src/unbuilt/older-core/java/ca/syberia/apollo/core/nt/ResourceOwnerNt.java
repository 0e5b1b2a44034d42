/*
 * Builds a configurable group of three fragmentation settings (an enable flag, a fragment size in
 * bytes and a block-level CRC flag) and exposes their values both as raw fields and as Java
 * booleans and ints. Instances come only from create, which constructs the owner and then calls
 * init. The getters read fields that addResources fills in, so they rely on that registration
 * having run. During verification, a pending or current enable flag of true triggers a
 * fragment-size check that adds a warning to the message list instead of rejecting the
 * configuration.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;

import java.util.List;

/**
 * Nt configurable resource owner.
 */
public class ResourceOwnerNt extends ResourceOwnerLocal implements NtConfig
{
    public static final NmxField NTENABLED_URI = PredefinedTokens.RESOURCE_NT_ENABLED;    
    public static final NmxField FRAGMENT_SIZE_URI = PredefinedTokens.RESOURCE_NT_FRAGMENT_SIZE;
	public static final NmxField BLOCK_LEVEL_CRC_URI = PredefinedTokens.RESOURCE_NT_BLOCK_LEVEL_CRC;
	    
    /**
     * The fragment-size label's text is also reused as the field name in the verification warning.
     */
    public static final NmxField NTENABLE_LABEL     = NmxFieldFactory.load("Enable Fragmenting");
    public static final NmxField FRAGMENTSIZE_LABEL = NmxFieldFactory.load("Fragment Size");
	public static final NmxField BLOCK_LEVEL_CRC_LABEL = NmxFieldFactory.load("Include CRC");

    /**
     * 1200 is inside the validator range of 250 to 2048 and above the warning boundary, so a fresh
     * owner neither fails validation nor warns.
     */
    private static final NmxNumber DEFAULT_FRAGMENT_SIZE = new NmxNumber(1200);
    /**
     * Sizes between the minimum and this value pass the range validator but draw a warning in
     * verify. For example, 400 is above 250 yet still warns.
     */
    protected static final int WARNING_FRAGMENT_SIZE_BOUNDARY = 600;
    private static final int THOUSAND_BYTES = 1024;

    /**
     * The minimum fragment size setting. <br> A fragment size is in bytes 
     */
    protected static final int MIN_FRAGMENT_SIZE = 250;
    /**
     * The maximum fragment size setting. <br> A fragment size is in bytes 
     */
    protected static final int MAX_FRAGMENT_SIZE = 2048;
	
	private ConfigResource  	m_fragmentSize;
    private BooleanResource     m_ntEnabled;
    private BooleanResource     m_blockLevelCrcIncluded;   
    
    /**
     * Creates a ResourceOwner with it's resources.
     * 
     * @param relativeUri the relative URI for this owner
     * @return the resource owner
     */
    public static ResourceOwnerNt create(NmxField relativeUri)
    {
        // The constructor is private, so this factory is the only way to obtain an instance, and
        // it always runs init before handing the owner out.
        ResourceOwnerNt nt = new ResourceOwnerNt(relativeUri);
        nt.init(true);
        return nt;
    }
    
    private ResourceOwnerNt(NmxField relativeUri)
    {
        super(relativeUri, PredefinedTokens.NMX_TYPE_NT, -1, new Label("Fragmentation") );
    }

    /**
     * {@inheritDoc}
     */
    protected void addResources()
    {
        // Each helper stores its resource in a field before registering it, so the matching getter
        // returns a value from this point on.
        addNTEnabled();        
		addFragmentSize();
        addBlockLevelCRC();
    }

    private void addNTEnabled()
    {
        setNTEnabled(new BooleanResource(NTENABLED_URI, 
            PredefinedTokens.NMX_TYPE_ENABLE));
    	getNtEnabledResource().setLabel(NTENABLE_LABEL);
    	getNtEnabledResource().setComment("To turn fragmenting on or off");
        // Fragmenting starts disabled, which also means verify skips the size warning until it is
        // turned on.
        getNtEnabledResource().setFalse();
        addConfigurableResource(getNtEnabledResource());                     
    }

    private void addFragmentSize()
    {
        setFragmentSize(new ConfigResource(FRAGMENT_SIZE_URI, PredefinedTokens.NMX_TYPE_NT_FRAGMENT_SIZE,
                DEFAULT_FRAGMENT_SIZE, true, new Label( FRAGMENTSIZE_LABEL ) ) );
        // The validator is keyed by a field made of the resource URI plus the validator suffix,
        // and it is given the fragment-size minimum and maximum as its bounds.
        getFragmentSizeResource().setValidator(new RangeValidator(new MultiField(
                new NmxField[]{FRAGMENT_SIZE_URI, PredefinedTokens.SUFFIX_VALIDATOR}),
                MIN_FRAGMENT_SIZE, MAX_FRAGMENT_SIZE));
        getFragmentSizeResource().setUnits(PredefinedTokens.NMX_UNIT_BYTES);
        getFragmentSizeResource().setComment("Data size of a fragment. Always" +
                " less than minimum PMTU.");
        addConfigurableResource(getFragmentSizeResource());        
    }
    
    private void addBlockLevelCRC()
    {
        setBlockLevelCRC( new BooleanResource( BLOCK_LEVEL_CRC_URI,
            PredefinedTokens.NMX_TYPE_BLOCK_LEVEL_CRC  ) );
    	getBlockLevelCRCResource().setLabel( BLOCK_LEVEL_CRC_LABEL  );
    	getBlockLevelCRCResource().setComment( "To include a block level " +
            "CRC32 check or not"  );
        // The CRC flag also defaults to off.
        getBlockLevelCRCResource().setFalse();
        addConfigurableResource(getBlockLevelCRCResource());        
    }

    private void setNTEnabled(BooleanResource ntEnabled)
    {
        m_ntEnabled = ntEnabled;
    }
    
    protected BooleanResource getNtEnabledResource()
    {
        return m_ntEnabled;
    }
    
    protected ConfigResource getFragmentSizeResource()
    {
        return m_fragmentSize;
    }
    
    protected BooleanResource getBlockLevelCRCResource(){
        return m_blockLevelCrcIncluded;
    }   
    
    private void setFragmentSize(ConfigResource fragmentSize)
    {
        m_fragmentSize = fragmentSize;
    }

    private void setBlockLevelCRC(BooleanResource CrcIncluded)
    {
        m_blockLevelCrcIncluded = CrcIncluded;
    }

    public NmxField getFragmentSizeValue()
    {
		return getFragmentSizeResource().getValue();
    }

    /**
     * The stored value may be numeric or text. Text is trimmed and parsed, so " 1200 " yields
     * 1200, while non-numeric text throws NumberFormatException.
     */
    public int getFragmentSize()
    {
        NmxField value = getFragmentSizeValue();
        if (value.isNumber())
        {
            return ((NmxNumber) value).intValue();
        }
        return Integer.parseInt( value.getString().trim() );
    }
    
    /**
     * Checks the nt mode, true if enabled.
     * @return true, if enabled
     */
    public boolean isNtEnabled()
    {
        return getNtEnabledResource().getBooleanValue();
    }
    
    public NmxField getNTEnabled()
    {
        return getNtEnabledResource().getValue();
    }
    
    public NmxField getBlockLevelCRC()
    {
        return getBlockLevelCRCResource().getValue();
    }
    
    public boolean isBlockCrcEnabled(){
        return getBlockLevelCRCResource().getBooleanValue();
    }
    
    /**
     * Non-boolean values go through Boolean.valueOf, so only the text "true" in any letter case
     * gives true. Anything else, such as "yes", gives false.
     */
    private boolean getProposedValue(BooleanResource resource)
    {
        NmxField resourceValue = resource.getProposedOrCurrentValue();
        if (resourceValue.isBoolean())
        {
            return ((NmxBoolean) resourceValue).booleanValue();
        }
        return Boolean.valueOf(resourceValue.getString()).booleanValue();
    }
    
    /**
     * Reads the proposed value when one exists, so verify judges a pending edit rather than the
     * committed setting.
     */
    private int getProposedOrCurrentValue(ConfigResource configResource)
    {
        NmxField resourceValue = configResource.getProposedOrCurrentValue();
        if (resourceValue.isNumber())
        {
            return ((NmxNumber) resourceValue).intValue();
        }
        return Integer.parseInt(resourceValue.getString().trim());
    }

    /**
     * {@inheritDoc}
     */
    public void verify(List messages)
    throws ValidationException
    {
        // The inherited checks run first. The size warning is only an addition to them.
        super.verify(messages);
        // Uses the proposed flag, so enabling fragmenting and lowering the size in the same edit
        // still produces the warning.
        boolean ntEnabled = getProposedValue( getNtEnabledResource() );
        if (ntEnabled)
        {
            checkForFragmentSize(messages);
        }
    }

    private void checkForFragmentSize(List messages)
    {
        int fragmentSize = getProposedOrCurrentValue(getFragmentSizeResource());
        // The comparison is strict: 600 produces no warning, while 599 does.
        if (fragmentSize < WARNING_FRAGMENT_SIZE_BOUNDARY)
        {
            ConfigResponse warningMessage = new ConfigResponse(ConfigResponse.WARNING,
                ConfigResponse.PROPOSE, FRAGMENTSIZE_LABEL.getString(),
                "Fragment size set to " + fragmentSize + " is less than " +
                        WARNING_FRAGMENT_SIZE_BOUNDARY + "; Might down-grade performance");
            messages.add(warningMessage);
        }
    }
}
