/*
 * Keeps a ResourceInfo snapshot of one TemplatedEntry's resources current and passes each change
 * on to a single streaming observer. The constructor builds the first snapshot through the
 * subclass's initializeRDFAndUpdateValues, then registers this object as an observer of the entry
 * and of each of its resource groups. Each later change arrives through update, which rebuilds the
 * snapshot and then calls the streaming observer. Subclasses can rebuild m_rdf with initializeRDF
 * and read values through getResourceValue and the getBoolean and getInteger converters.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public abstract class AbstractResourceHelper implements Observer
{
    private final TemplatedEntry m_entry;
    private Observer m_observer;
    
    /**
     * Replaced on every refresh; it is null until initializeRDF has run, and getResourceValue
     * throws NullPointerException before then.
     */
    private ResourceInfo m_rdf;
    

    public AbstractResourceHelper( TemplatedEntry entry)
    {
        if ( entry == null )
        {
            throw new IllegalArgumentException( "Invalid TemplatedEntry: NULL");
        }
        m_entry = entry;
        // The abstract hook runs before any subclass constructor body, so subclass fields assigned
        // there are still unset. A failure is only logged, which can leave the snapshot empty
        // while the object still registers as an observer.
        try
        {
            initializeRDFAndUpdateValues();
        }
        catch ( Exception e )
        {
            Log.error( this, 1, "Problem of creating RDF", e);
        }
        registerObserver();
    }

    /**
     * Each element must be a TemplatedEntry, otherwise the cast throws ClassCastException.
     */
    protected void addAllResourceGroup( Collection collection )
    {
        Iterator iter = collection.iterator();
        while (iter.hasNext())
        {
            TemplatedEntry entry = (TemplatedEntry)iter.next();
            entry.addAllResourceObserver( this );
        }
    }
    


    protected void initializeRDF() throws Exception
    {
        m_rdf = null;
        m_rdf = new ResourceInfo();
        getTemplatedEntry().addRdf( m_rdf, null );
    }

    
    protected ResourceInfo getResourceInfo()
    {
        return m_rdf;
    }

    
    /**
     * Looks up the resource URI under the parent and child types, then reads that URI's value from
     * the same snapshot.
     */
    protected NmxField getResourceValue( NmxField parentType, NmxField type )
    {
        ResourceInfo rdf = getResourceInfo();
        NmxField resourceUri = rdf.getResource(parentType, -1, type, -1);
        return rdf.getValue(resourceUri);
    }
    


    protected TemplatedEntry getTemplatedEntry()
    {
        return m_entry;
    }

    protected NmxField getTableEntryType()
    {
        return getTemplatedEntry().getType();
    }

    
    /**
     * Text goes through Boolean.valueOf, so only "true" in any letter case gives true; "yes" or
     * "1" gives false.
     */
    protected static NmxBoolean getBoolean( NmxField value )
    {
        if ( value == null )
        {
            return null;
        }
        if ( value.isBoolean() )
        {
            return (NmxBoolean)value;
        }
        else
        {
            return new NmxBoolean( Boolean.valueOf( value.getString() ).booleanValue() );
        }
    }
    

    /**
     * Text is trimmed and then parsed, so " 12 " gives 12, while "12.5" or "" throws
     * NumberFormatException.
     */
    protected static NmxNumber getInteger( NmxField value )
    {
        if ( value == null )
        {
            return null;
        }
        if ( value.isNumber() )
        {
            return (NmxNumber)value;
        }
        else
        {
            return new NmxNumber( Integer.parseInt( value.getString().trim() ) );
        }
    }
    
    
    public void registerObserver()
    {
        m_entry.addAllResourceObserver( this );        
        addAllResourceGroup(m_entry.getResourceGroups());
    }

    
    /**
     * The snapshot is reloaded before the observer is told, so the observer reads current values.
     * A failed reload is logged and the observer is not notified.
     */
    public void update( Observable obs, Object obj )
    {
        try
        {
            initializeRDFAndUpdateValues();
            notifyObserver();
        }
        catch ( Exception e )
        {
            Log.error( this, 1, "Problem of updating RDF", e);
        }
    }
    
    
    protected void notifyObserver()
    {
        if (m_observer != null)
        {
            m_observer.update(null, null);
        }
    }
    
    /**
     * Only one streaming observer is kept, so a second call replaces the first; passing null turns
     * notification off.
     */
    public void registerStreamingObserver(Observer observer)
    {
        m_observer = observer;
    }
    
    
    protected abstract void initializeRDFAndUpdateValues() throws Exception;
    

    public NmxField getType()
    {
        return m_entry.getType();
    }
 
}
