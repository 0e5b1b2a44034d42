/*
 * Records, for one instrument, where resources appear in the configuration view tree and in what
 * order. A subclass fills the maps in initMapping, which initAllMaps runs lazily on the first
 * getter call, after creating empty maps. If it throws, every map goes back to null and the next
 * access tries again. A shared view map resolves either a (type, index) Key or a URI to its parent
 * view composite; per-parent order maps hold explicit orders and a type order map gives fallback
 * orders. determineParentView and determineOrder combine these with RDF data to place a resource.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ViewGuru is the central point for the user tree configuration view mapping information.
 */
public abstract class AbstractViewGuru implements ViewGuru {

    private final InstrumentId m_id;
    private Collection m_definedViewComposites;
    /**
     * Holds two kinds of key, Key objects for type and index mappings and NmxField URIs for
     * resource or view mappings; values are parent view composites.
     */
    private Map m_viewMap;
    private Map m_labelMap;
    private NmxField m_top;
    /**
     * Parent view composite to a HashMap from resource or view URI to its Integer order; inner
     * maps are created on demand by setOrder.
     */
    private Map m_orderMaps;
    private Map m_typeOrderMap;
    private NmxField m_entryPoint;

    public AbstractViewGuru( InstrumentId id ) {
        m_id = id;
    }

    /**
     * Called under the instance lock right after the maps are emptied, so implementations may call
     * addViewComposite and the add and set methods; any exception discards all maps.
     */
    protected abstract void initMapping();

    public NmxField getEntryPoint() {
        if ( m_entryPoint == null ) {
            m_entryPoint = ConfigResource.convertToDeviceSpecific( getInstrumentId(),
                    new MultiField( PredefinedTokens.VIEW_TOP, PredefinedTokens.SUFFIX_VIEW ) );
        }

        return m_entryPoint;
    }

    public NmxField getEntryPointLabel() {
        return new NmxString( new StringBuffer().append( getInstrumentId().getLongString() ).append( " Configuration" ).toString() );
    }

    /**
     * Tests for the key, so a mapping to a null view still counts as mapped; determineParentView
     * relies on this to stop falling back.
     */
    public boolean isMapped( NmxField type, int typeIndex ) {
        if ( type == null ) {
            return false;
        }
        Key key = new Key( type, typeIndex );
        return getViewMap().containsKey( key );
    }

    public boolean isMapped( NmxField resource ) {
        if ( resource == null ) {
            return false;
        }

        return getViewMap().containsKey( resource );
    }

    public NmxField getViewComposite( NmxField type, int typeIndex ) {
        if ( type == null ) {
            return null;
        }

        Key key = new Key( type, typeIndex );

        return (NmxField)getViewMap().get( key );
    }

    public NmxField getViewComposite( NmxField resourceOrViewUri ) {
        if ( resourceOrViewUri == null ) {
            return null;
        }

        return (NmxField)getViewMap().get( resourceOrViewUri );
    }

    /**
     * Collects every view the maps know: mapped parent composites, each parent that has an order
     * map, and each resource or view ordered inside those maps.
     */
    public Collection getViews() {
        HashSet result = new HashSet( getViewMap().values() );
        Iterator it = getOrderMaps().keySet().iterator();
        while ( it.hasNext() ) {
            NmxField view = (NmxField)it.next();
            result.add( view );
            result.addAll( getOrderMap( view, false ).keySet() );
        }
        return result;
    }

    /**
     * After a failed initialization this returns a new empty list on each call rather than null.
     */
    public synchronized Collection getDefinedViewComposites() {
        if ( m_definedViewComposites == null ) {
            initAllMaps();
        }
        return m_definedViewComposites == null ? new ArrayList() : m_definedViewComposites;
    }

    public boolean isOrderDefined( NmxField viewComposite, int order ) {
        HashMap orderMap = getOrderMap( viewComposite, false );
        if ( orderMap == null ) {
            return false;
        }
        return orderMap.values().contains( new Integer( order ) );
    }

    /**
     * Returns the first gap counting from 1. Example: orders {1, 2, 4} give 3, {2, 3} gives 1, {1,
     * 2} gives 3, {1, 1, 3} gives 2, and no order map gives 1.
     */
    public int getFirstUndefinedOrder( NmxField view ) {
        HashMap orderMap = getOrderMap( view, false );
        if ( orderMap == null ) {
            return 1;
        }
        List orders = new ArrayList( orderMap.values() );
        Collections.sort( orders );

        int prevOrder = 0;
        Iterator it = orders.iterator();
        while ( it.hasNext() ) {
            int order = ( (Integer)it.next() ).intValue();
            if ( order > prevOrder + 1 ) {
                return prevOrder + 1;
            }
            prevOrder = order;
        }
        return prevOrder + 1;
    }

    public synchronized NmxField getLabel( NmxField view ) {
        if ( m_labelMap == null ) {
            initAllMaps();
        }
        return m_labelMap == null ? null : (NmxField)m_labelMap.get( view );
    }

    // ViewGuru "management" functions

    private synchronized Map getViewMap() {
        if ( m_viewMap == null ) {
            initAllMaps();
        }
        // After a failed initialization this is a new empty map that is not kept, so puts made
        // through it by addTypeMapping or addUriMapping do not persist.
        return m_viewMap == null ? new HashMap() : m_viewMap;
    }

    private synchronized Map getOrderMaps() {
        if ( m_orderMaps == null ) {
            initAllMaps();
        }
        return m_orderMaps == null ? new HashMap() : m_orderMaps;
    }

    private synchronized Map getTypeOrderMap() {
        if ( m_typeOrderMap == null ) {
            initAllMaps();
        }
        return m_typeOrderMap == null ? new HashMap() : m_typeOrderMap;
    }

    /**
     * Synchronized so that the maps won't get initialized twice, possibly calling initMapping() by both threads again.
     */
    private synchronized void initAllMaps() {
        if ( m_viewMap != null ) {
            // may have just initialized while thread was waiting for lock
            return;
        }
        // Maps must exist before initMapping runs because addViewComposite writes to them
        // directly; calls back into the getters from initMapping do not recurse, since m_viewMap
        // is already set and the lock is reentrant.
        initMaps();
        try {
            initMapping();
        }
        catch ( Exception e ) {
            Log.warning( this, 100, "Error initializing view mapping", e );
            // Clearing everything makes the getters report nothing mapped and retry initMapping on
            // their next call.
            resetMaps();
        }
    }

    private void resetMaps() {
        m_definedViewComposites = null;
        m_viewMap = null;
        m_labelMap = null;
        m_orderMaps = null;
        m_typeOrderMap = null;
    }

    private void initMaps() {
        m_definedViewComposites = new ArrayList();
        m_viewMap = new HashMap();
        m_labelMap = new HashMap();
        m_orderMaps = new HashMap();
        m_typeOrderMap = new HashMap();
    }

    protected void addViewComposite( NmxField view, String label ) {
        addViewComposite( view, new NmxString( label ) );
    }

    /**
     * Writes to the fields without lazy initialization, so it works only after initMaps has run,
     * that is from within initMapping; earlier it throws NullPointerException.
     */
    protected void addViewComposite( NmxField view, NmxField label ) {
        m_labelMap.put( view, label );
        m_definedViewComposites.add( view );
    }

    public void addTypeMapping( NmxField type, int typeIndex, NmxField viewParent ) {
        getViewMap().put( new Key( type, typeIndex ), viewParent );
    }

    public void addTypeOrderMapping( NmxField resourceType, int order ) {
        getTypeOrderMap().put( resourceType, new Integer( order ) );
    }

    public void addUriMapping( NmxField resourceOrViewUri, NmxField viewParent ) {
        getViewMap().put( resourceOrViewUri, viewParent );
    }

    /**
     * A negative order adds only the parent mapping, because setOrder ignores it.
     */
    public void addUriMapping( NmxField resourceOrViewUri, NmxField viewParent, int order ) {
        addUriMapping( resourceOrViewUri, viewParent );
        setOrder( resourceOrViewUri, viewParent, order );
    }

    /**
     * Example: orders {3, 1, 7} give 7.
     */
    public int getMaximumDefinedOrder( NmxField viewParent ) {
        HashMap orderMap = getOrderMap( viewParent, false );
        if ( orderMap == null || orderMap.size() < 1 ) {
            return 0;
        }

        ArrayList orders = new ArrayList( orderMap.values() );
        Collections.sort( orders );

        return ( (Integer)orders.get( orders.size() - 1 ) ).intValue();
    }

    /**
     * Orders below 0 are ignored and 0 is stored; a later call for the same resource and parent
     * replaces its order.
     */
    public void setOrder( NmxField resourceOrViewUri, NmxField viewParent, int order ) {
        if ( order > -1 ) {
            HashMap viewOrderMap = getOrderMap( viewParent, true );
            viewOrderMap.put( resourceOrViewUri, new Integer( order ) );
        }
    }

    private class Key {
        private final NmxField m_type;
        private final int m_index;
        private int m_hash = Integer.MIN_VALUE;

        Key( NmxField type, int typeIndex ) {
            m_type = type;
            m_index = typeIndex;
        }

        /**
         * Index -1 hashes as the type alone; other indexes hash the type's string with the index
         * appended, so type string x with index 2 hashes as x2. The result is cached, using
         * Integer.MIN_VALUE as not yet computed.
         */
        public int hashCode() {
            if ( m_hash == Integer.MIN_VALUE ) {
                if ( m_index == -1 ) {
                    m_hash = m_type.hashCode();
                }
                else {
                    m_hash = ( new String( new StringBuffer().append( m_type.getString() ).append( m_index ).toString() ) ).hashCode();
                }
            }
            return m_hash;
        }

        public boolean equals( Object obj ) {
            if ( obj instanceof Key ) {
                Key that = (Key)obj;
                return m_index == that.m_index && m_type.equals( that.m_type );
            }
            return false;
        }

        public String toString() {
            return new StringBuffer().append( m_type ).append( ":" ).append( m_index ).toString();
        }
    }

    /**
     * Device-specific VIEW_TOP with the view suffix, computed on first use and then cached.
     */
    protected NmxField getTopViewComposite() {
        if ( m_top == null ) {
            m_top = getViewUri( PredefinedTokens.VIEW_TOP );
        }

        return m_top;
    }

    public static NmxField getViewUriForFullyQualified( InstrumentId id, NmxField fullyQualifiedUri ) {
        return getViewUri( id, fullyQualifiedUri, false );
    }

    public NmxField getViewUri( NmxField relativeUri ) {
        return getViewUri( getInstrumentId(), relativeUri, true );
    }

    public static NmxField getViewUri( InstrumentId id, String relativeUri ) {
        return getViewUri( id, NmxFieldFactory.load( relativeUri ), true );
    }

    public static NmxField getViewUri( InstrumentId id, NmxField relativeUri ) {
        return getViewUri( id, relativeUri, true );
    }

    /**
     * Relative URIs are first made device specific for the instrument; fully qualified ones skip
     * that step, and both get the view suffix.
     */
    private static NmxField getViewUri( InstrumentId id, NmxField uri, boolean relative ) {
        if ( relative ) {
            uri = ConfigResource.convertToDeviceSpecific( id, uri );
        }

        return NmxFieldFactory.addSuffixToUri( uri, PredefinedTokens.SUFFIX_VIEW );
    }

    public InstrumentId getInstrumentId() {
        return m_id;
    }

    /**
     * Get the mapped parent view for the resource.
     * 
     * @param type
     * @param typeIndex
     * @param resourceUri
     * @param viewUri
     * @param defaultViewComposite
     * @return The view composite to put the resource in, or the defaultViewComposite if this resource is not
     *         mapped
     */
    public NmxField determineParentView( NmxField type, int typeIndex, NmxField resourceUri, NmxField viewUri, NmxField defaultViewComposite ) {
        // try and get mapped out of the map
        NmxField composite = getViewComposite( type, typeIndex );

        // if isMapped, then we skip the other checks
        if ( composite == null && !isMapped( type, typeIndex ) ) {
            // Each fallback runs only if the previous key was neither mapped nor mapped to a
            // non-null view, so an explicit mapping to null ends the search with null.
            composite = getViewComposite( viewUri );
            if ( composite == null && !isMapped( viewUri ) ) {
                composite = getViewComposite( resourceUri );
                if ( composite == null && !isMapped( resourceUri ) ) {
                    composite = defaultViewComposite;
                }
            }
        }

        return composite;
    }

    /**
     * Get the order for the resource within the parentView, falling back to the order mapped for the resource type
     * when no other order than the default was found.
     * 
     * @param rdf
     * @param parentView
     * @param resourceUri
     * @param resourceType
     * @param viewUri
     * @param defaultOrder
     * @return the order to use for the resource
     */
    public int determineOrder( ResourceInfo rdf, NmxField parentView, NmxField resourceUri, NmxField resourceType,
            NmxField viewUri, int defaultOrder ) {
        int order = determineOrder( rdf, parentView, resourceUri, viewUri, defaultOrder );

        // if no mapped order, then try for type order
        if ( order == defaultOrder ) {
            Map orderMap = getTypeOrderMap();

            // The type order applies only when the result equals defaultOrder. Example:
            // defaultOrder 5 with no explicit mapping returns 5, and a type order of 4 then gives
            // 4. With defaultOrder 0 or less, the computed order is at least 1 and never equal, so
            // the type order is not used.
            Object object = orderMap.get( resourceType );
            if ( object != null ) {
                return ( (Integer)object ).intValue();
            }
        }

        return order;
    }

    /**
     * Get the order for this resource when contained by the parentView: the mapped order if one is defined, else the
     * defaultOrder if positive, else the first order not yet used in the parentView.
     * 
     * @param rdf
     * @param parentView
     * @param resourceUri
     * @param viewUri
     * @param defaultOrder
     * @return the order to use for the resource
     */
    public int determineOrder( ResourceInfo rdf, NmxField parentView, NmxField resourceUri, NmxField viewUri, int defaultOrder ) {
        int order;

        // Only positive mapped orders count, so -1 from getMappedOrder and an explicit 0 fall
        // through; the view URI's order is preferred over the resource URI's.
        order = getMappedOrder( viewUri, parentView );
        if ( order > 0 ) {
            return order;
        }

        order = getMappedOrder( resourceUri, parentView );

        if ( order > 0 ) {
            return order;
        }

        if ( defaultOrder > 0 ) {
            return defaultOrder;
        }

        // If the parent has no parts in the rdf, only this guru's own order map is consulted.
        List partsInParentView = rdf.getPartsForResource( parentView );
        int numParts = partsInParentView.size();
        if ( numParts == 0 ) {
            order = getFirstUndefinedOrder( parentView );
            return order;
        }

        Set ordersForParts = rdf.getOrdersForParts( parentView, partsInParentView );

        // now find an available order to use
        HashMap orderMap = getOrderMap( parentView, false );
        if ( orderMap != null ) {
            List orders = new ArrayList( orderMap.values() );
            Collections.sort( orders );

            // Same gap search as getFirstUndefinedOrder; break leaves prevOrder at the value
            // before the gap, so the assignment after the loop gives the gap on both paths.
            int prevOrder = 0;
            Iterator it = orders.iterator();
            while ( it.hasNext() ) {
                Integer orderInteger = (Integer)it.next();
                if ( orderInteger.intValue() > prevOrder + 1 ) {
                    order = prevOrder + 1;
                    break;
                }
                prevOrder = ( orderInteger ).intValue();
            }
            order = prevOrder + 1;
        }
        else {
            order = 1;
        }

        // Steps past orders already taken by rdf parts. Example: mapped orders {1, 2, 4} give 3,
        // and parts using {3} push it to 4; this step checks only the part orders.
        while ( ordersForParts.contains( new Integer( order ) ) ) {
            order++;
        }

        return order;
    }

    /**
     * When initialization failed, create true returns a new map that is not stored and create
     * false returns null; otherwise a missing inner map is created and stored only when create is
     * true.
     */
    private synchronized HashMap getOrderMap( NmxField view, boolean create ) {
        if ( m_orderMaps == null ) {
            initAllMaps();
        }
        if ( m_orderMaps == null ) {
            return create ? new HashMap() : null;
        }

        Object map = m_orderMaps.get( view );
        if ( create && map == null ) {
            map = new HashMap();
            m_orderMaps.put( view, map );
        }
        return (HashMap)map;
    }

    /**
     * Returns -1 when the parent has no order map or no order for the resource.
     */
    private int getMappedOrder( NmxField resource, NmxField parentView ) {
        HashMap viewOrderMap = getOrderMap( parentView, false );
        if ( viewOrderMap == null ) {
            return -1;
        }

        Object object = viewOrderMap.get( resource );
        if ( object == null ) {
            return -1;
        }

        return ( (Integer)object ).intValue();
    }
}
