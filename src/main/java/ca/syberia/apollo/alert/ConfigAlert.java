/*
 * Models a configuration alert whose only content is a config-state token, held both in a field
 * and as one triple on RESOURCE_CONFIG_STATE. Building it from a state fills both at once.
 * Building it from triples leaves the field null until getState pulls the value out by the
 * config-state type. getUserString labels that state through LabelManager and caches the text.
 */
package ca.syberia.apollo.alert;

import ca.syberia.apollo.ui.util.LabelManager;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;

import java.util.Collection;
import java.util.Iterator;

public class ConfigAlert extends SimpleAlert
{
    private String m_userString = null;
    private Token m_state;

    public ConfigAlert( long timeInMillis, Collection triples )
    {
        super( timeInMillis, triples );
    }
    
    public ConfigAlert( long time, Token configState )
    {
        super( time );
        setState( configState );
        addTriple( new NPTriple( PredefinedTokens.RESOURCE_CONFIG_STATE, PredefinedTokens.RDF_VALUE, configState ) );
    }
    
    public Token getType()
    {
        return PredefinedTokens.NMX_ALERT_TYPE_CONFIG;
    }        
    
    public void setTriples( Collection triples )
    {
        Iterator it = triples.iterator();
        while( it.hasNext())
        {
            // Every element must be an NPTriple; any other type throws ClassCastException.
            NPTriple triple = (NPTriple)(it.next());
            this.addTriple( triple );
        }
    }
    
    public String getUserString()
    {
        if( m_userString == null )
        {
            // This message is returned without being cached, so a call made after triples are
            // added still builds the real text.
            if( this.getTriples().size() == 0 )
            {
                return "Config Alert has no triples.";
            }
            m_userString = new StringBuffer().append( "Configuration - " ).append
              ( LabelManager.instance().getLabelForToken( getState(), "Unknown State" ) ).toString();
        }
        return m_userString;
    }  
    
    private void setState( Token state )
    {
        m_state = state;
    }
    
    public synchronized Token getState()
    {
        // A lookup that finds nothing leaves the field null, so the next call tries again.
        if( m_state == null )
        {
            Token resource = this.getResource( PredefinedTokens.NMX_TYPE_CONFIG_STATE );        
            Token value = (Token)this.getValue( this.getTriples(), resource );
            m_state = value;
        }
        return m_state;
    }
    
    public boolean isDuplicate( Alert alert )
    {
        return false;
    }
}
