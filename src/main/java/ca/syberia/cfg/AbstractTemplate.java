/*
 * Maps one instrument's configuration resources onto a template rooted at a base URI, and works
 * out which view each templated entry goes in. Entry URIs come from indexing a resource with a
 * number. getTemplateResource walks from a concrete entry back to the single template resource
 * with the same type and index hierarchy, trying the base first. View lookups go through a lazily
 * built map: the base's model view maps to the instrument's fully qualified view URI, and other
 * view parents get generated URIs.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractTemplate implements Template {

    private final InstrumentId m_instrumentId;
    private final NmxField m_baseUri;
    private final RdfGetter m_rdfGetter;
    /**
     * Created on the first getEntryView call and kept afterwards; keys are view resources from the
     * RDF and values are the view URIs assigned to them.
     */
    private HashMap m_viewMap;
    
    public AbstractTemplate( InstrumentId id, RdfGetter getter, NmxField baseUri ) {
        m_instrumentId = id;
        m_rdfGetter = getter;
        m_baseUri = baseUri;
    }
    
    public abstract NmxField getBaseType();
    
    /**
     * Together with getBaseType, identifies the parent type and index that marks an entry as
     * sitting directly under the base.
     */
    public abstract int getBaseTypeIndex();

    protected ResourceInfo getRdf() {
        return m_rdfGetter.getRdf();
    }
    
    public NmxField getBaseUri() {
        return m_baseUri;
    }
    
    public NmxField getEntryUri( int number ) {
        return NmxFieldFactory.makeIndexed( getBaseUri(), number );
    }
    
    public NmxField getEntryUri( NmxField resource, int number ) {
        return NmxFieldFactory.makeIndexed( resource, number );
    }

    /**
     * The entry URI is the template resource indexed by number, and the template resource is also
     * passed so the loaded resource knows its template.
     */
    public ConfigResource createConfigResource( ResourceInfo rdf, NmxField templateResource, int number ) {
        NmxField relativeUri = templateResource;
        return ResourceFactory.loadConfigResource( getEntryUri( relativeUri, number ), rdf, templateResource );
    }
    
    /**
     * Each group gets its own ModelledResourceTemplate rooted at the template resource, sharing
     * this template's instrument id and RdfGetter.
     */
    public TemplatedEntry createResourceGroup( ResourceInfo rdf, NmxField templateResource, int number ) {
        Label label = rdf.getLabel( templateResource );
        return TemplatedEntry.create( rdf, number, label, new ModelledResourceTemplate( m_instrumentId, m_rdfGetter, templateResource ), false, null );
    }
    
    public List getPartsOfBase( ResourceInfo rdf ) {
        NmxField baseResource = getBaseUri();
        if ( baseResource == null ) {
            return null;
        }
        
        return getPartsOfResource( rdf, baseResource );
    }

    public List getPartsOfResource( ResourceInfo rdf, NmxField resource ) {
        return rdf.getPartsForResource( resource );
    }
    
    /**
     * Resolves a concrete entry from four facts: its own type and index and its parent's type and
     * index. A unique hit under the base wins; otherwise the general search by the same four facts
     * must return exactly one resource, and any other count, zero included, logs a warning and
     * returns null.
     */
    public NmxField getTemplateResource( ResourceInfo rdf, NmxField entryResource ) {
                
        NmxField entryType = rdf.getType( entryResource );
        int entryIndex = rdf.getIndex( entryResource );
        
        NmxField parent = rdf.getParent( entryResource );
        NmxField parentType = rdf.getType( parent );
        int parentIndex = rdf.getIndex( parent );
        
        NmxField result = getTemplateResourceIfBase( rdf, entryType, entryIndex, parentType, parentIndex );
        if ( result == null ) {
            List resources = rdf.getResources( parentType, parentIndex, entryType, entryIndex );
            if ( resources.size() == 1 ) {
                return (NmxField)resources.get( 0 );
            }
            
            Log.warning( this, 2, "Multiple parts with same hiearchy: cannot match exact template!" );
        }
        
        return result;        
    }
    
    /**
     * Runs only when the parent's type and index equal the base's. Zero or several matching parts
     * give null, letting the caller fall back to the general search; several also log a warning.
     */
    private NmxField getTemplateResourceIfBase( ResourceInfo rdf, NmxField entryType, int entryIndex, NmxField parentType, int parentIndex ) {
        if ( parentIndex != getBaseTypeIndex() ||
             !parentType.equals( getBaseType() ) ) {
            
            // parent does not match the base
            return null;
        }
        
        List possibleResources = rdf.getPartsOfType( getBaseUri(), entryType, entryIndex );
        if ( possibleResources.size() == 1 ) {
            return (NmxField)possibleResources.get( 0 );
        }
        else if ( possibleResources.size() > 1 ) {
            Log.warning( this, 1, "Multiple parts with same hiearchy: cannot match exact template!" );
        }
        return null;
    }

    /**
     * The order is the position of the resource's model view within its view-composite parent, and
     * the view URI is indexed by the entry number so each entry of a repeated template gets its
     * own view.
     */
    public ViewMapping getEntryViewForResource( ResourceInfo rdf, NmxField templateResource, int number ) {
        NmxField view = getEntryView( rdf, templateResource );
        if ( view == null ) {
            return null;
        }
        
        int orderForPart = rdf.getOrderForPart( getViewParentForModel( rdf, templateResource ), getViewForModel( rdf, templateResource ) );
        return new ViewMapping( NmxFieldFactory.makeIndexed( view, number ), orderForPart );
    }

    /**
     * Tries three times: the cached map, the map after re-adding the root composite, then a
     * generated view parent; the last runs only when templateResource has no entry in the map at
     * all.
     */
    private NmxField getEntryView( ResourceInfo rdf, NmxField templateResource ) {
        // build up the view definition
        if ( m_viewMap == null ) {
            initViewMap( rdf );
        }
        
        // map the parent view
        NmxField view = (NmxField)m_viewMap.get( templateResource );
        
        if ( view == null ) {
            mapRootViewComposite( rdf, m_viewMap );
            view = (NmxField)m_viewMap.get( templateResource );
        }
        
        if ( view == null && !m_viewMap.containsKey( templateResource ) ) {
            view = mapViewParentForPart( rdf, m_viewMap, templateResource );
        }        
        
        return view;
    }

    private void initViewMap( ResourceInfo rdf ) {
        m_viewMap = new HashMap();
        mapRootViewComposite( rdf, m_viewMap );
    }

    /**
     * Adds nothing when the base has no view or several; re-running only overwrites the same
     * entry.
     */
    private void mapRootViewComposite( ResourceInfo rdf, HashMap viewComposites ) {
        NmxField result = getViewForModel( rdf, getBaseUri() );
        if ( result != null ) {
            viewComposites.put( result, getEntryView() );
        }
    }
    
    private NmxField getEntryView() {  
        return AbstractViewGuru.getViewUriForFullyQualified( m_instrumentId, getBaseUri() );
    }
    
    /**
     * Only an unambiguous answer counts: a null collection, an empty one or one with several views
     * all give null.
     */
    private NmxField getViewForModel( ResourceInfo rdf, NmxField modelResource ) {
        Collection viewsForModel = rdf.getViewsForModel( modelResource );
        if ( viewsForModel == null ) {
            return null;
        }
        if ( viewsForModel.size() == 1 ) {
            return (NmxField)viewsForModel.iterator().next();
        }
        return null;
    }
    
    /**
     * Reuses the URI already assigned to this view parent, so parts under the same parent share
     * it. Example: with only the root entry in the map, views.size() is 1 and the new URI is the
     * entry view string followed by 1.
     */
    private NmxField mapViewParentForPart( ResourceInfo rdf, Map views, NmxField templateResource ) {
        NmxField templateViewParent = getViewParentForModel( rdf, templateResource );
        if ( templateViewParent == null ) {
            return null;
        }
        NmxField result = (NmxField)views.get( templateViewParent );
        if ( result == null ) {
            result = createNewViewUri( views.size() );
            views.put( templateViewParent, result );
        }
        
        return result;
    }
    
    private NmxField getViewParentForModel( ResourceInfo rdf, NmxField templateResource ) {
        NmxField view = getViewForModel( rdf, templateResource );
        if ( view == null ) {
            return null;
        }
        return getViewParentForView( rdf, view );
    }

    private NmxField createNewViewUri( int index ) {
        return NmxFieldFactory.load( new StringBuffer().append( getEntryView().getString() ).append( index ).toString() );
    }
    
    /**
     * Returns the first parent, in the collection's iteration order, that the rdf reports as a
     * view composite.
     */
    private NmxField getViewParentForView( ResourceInfo rdf, NmxField viewResource ) {
        Collection parents = rdf.getParents( viewResource );
        Iterator it = parents.iterator();
        while ( it.hasNext() ) {
            NmxField parent = (NmxField)it.next();
            if ( rdf.isViewComposite( parent ) ) {
                return parent;
            }
        }
        return null;
    }    
    
    /**
     * Pairs an entry's indexed view URI with its order inside its parent composite.
     */
    class ViewMapping {
        NmxField parent;
        int order;
        
        ViewMapping( NmxField aParent, int aOrder ) {
            parent = aParent;
            order = aOrder;
        }
    }    
}
