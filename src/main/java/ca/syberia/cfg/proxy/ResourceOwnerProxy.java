package ca.syberia.cfg.proxy;

import ca.syberia.cfg.AbstractResourceOwner;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigGateway;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxSchema;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.SchemaFinder;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Unravels RDF-triples for external configuration file owners.
 */
public class ResourceOwnerProxy extends AbstractResourceOwner
{
   /**
    * New RDF data
    */
   private MetaBundle m_cachedData = null;
   
   /**
    * New RDF metadata
    */
   private MetaBundle m_cachedMetadata = null;
   
   private MetaBundle m_cachedViewMetadata = null;
   
   /**
    * Indicates something has changed since last commit
    */
   private boolean m_needCommit = true;

   /**
    * List of RDF resources addressed toward this owner
    */
   private TriplesBundle m_cachedResources = null;
   
   /**
    * Indicates whether there is a pending proposal for this owner.
    */
   private boolean m_proposed = false;

   private final ConfigGateway m_gateway;
   
   public ResourceOwnerProxy(InstrumentId id, NmxField relativeUri, ConfigGateway gateway)
   {
      // The relative URI is made specific to the given instrument before it becomes this owner's
      // URI.
      this(ConfigResource.convertToDeviceSpecific(id, relativeUri), gateway);
      
   }
   
   public ResourceOwnerProxy(NmxField ownerUri, ConfigGateway gateway)
   {
      super(ownerUri);
      m_gateway = gateway;
   }
   
   public ResourceOwnerProxy(NmxField ownerUri,	String baseUrl, String name) throws Exception
   {
      super(ownerUri);
      // getConfigService() is called inside the constructor, and the gateway's URI base is taken
      // from it.
      m_gateway = new HttpConfigGateway(name, baseUrl, getConfigService().getUriBase());

   }

   /**
    * @see ca.syberia.cfg.ResourceOwner#initApplyTransaction()
    */
   public void initApplyTransaction()
   {
      // dump the cache so that we won't do silly comparisons
      // against some extremely old RDF triples
      m_cachedResources = null;

   }

   /**
    * Posts data to the external configuration-file owner. 
    * 
    * @param proposal     Triples awaiting proposal
    * @param messages     A List which will contain concatenated error messages 
    */
   public boolean propose(ResourceInfo proposal, List messages)
	      throws ValidationException
	{
	   try
	   {
	      TriplesBundle myResources = getResourceValues(proposal);
	      
	      // An empty subset means no proposed triples belong to this owner. The gateway is not
	      // contacted and the owner is not marked as proposed.
	      if (myResources.size() == 0)
	      {
	         return false;   // not in the list
	      }
	      else
	      {
	    	  // This second call returns the same cached bundle computed above, so the gateway
	    	  // receives exactly the subset that was size-checked.
	    	  m_gateway.propose(getResourceValues(proposal), messages);
	         
	    	  setProposed(true);
	    	  return true;
	      }
	   }
	   catch (	Exception e)
	   {
	      if (Log.isDebug())
	      {
	         Log.debug(this, 771, "Error during propose from owner " + getUri());
	      }
         
	      throw new ValidationException(getLabelString(), e.getMessage(), e);
	   }      
	}

   /**
    * @return a subset of the given propoisal, only for this external owner. 
    */
   protected TriplesBundle getResourceValues(ResourceInfo changes)
   {
      // The subset is cached until initApplyTransaction() clears it, so later calls return the
      // first result and ignore the changes argument.
      if (m_cachedResources != null)
      {
         return m_cachedResources;
      }
      
      TriplesBundle answer = TriplesBundle.load(20);
      
      for (Iterator resources = getResourceUris().iterator(); resources.hasNext(); )
      {
         NmxField resource = (NmxField)resources.next();
         Collection triples= changes.getWithSubject(resource).getTriples();
         answer.addTriples(triples);
      }
      

      m_cachedResources = answer;
      
      return m_cachedResources;
   }

   /**
    * Internalize all the 'channel-ish' external resources. 
    */
   public void internalize(MetaBundle external, MetaBundle internal,
                           NmxField ownerType, int ownerTypeIndex)
   {
      for (Iterator myResources = internal.getChannels().iterator(); myResources.hasNext(); )
      {
         ConfigResource myResource = (ConfigResource)myResources.next();
         // The owner's own type and type index are used. The ownerType and ownerTypeIndex
         // arguments are not read.
         myResource.internalize(external, internal, getType(), getTypeIndex());
      }
      
   }

   /**
    * Forgets any pending proposal for this owner. 
    */
   public void clearProposed()
   {
      setProposed(false);
   }

   /**
    * @return True if a pending proposal was accepted. False if there was none.
    */
   public boolean accept(List messages)
      throws ValidationException
   {
      if (isProposed())
      {
             // Fresh data is fetched on the next read, after the gateway has applied the change.
             // Metadata and view metadata stay cached.
             dumpCachedData();
             // This flag is set before the gateway call. If accept throws, a commit is still
             // requested and the proposal stays pending because clearProposed() is skipped.
             setNeedsCommit(true);   // don't forget to commit
             
             try
             {
                m_gateway.accept(messages);
             }
             catch (Exception e)
             {
                throw new ValidationException(getLabelString(), e);
             }
             
             clearProposed();
             return true;
      }
      
      return false;
   }

   /**
    * Tells an owner permanently confirm this update.
    */
   public void commit(List messages)
        throws CommitException
   {
      try
      {
         // m_needCommit starts true, so the first commit() always reaches the gateway, even if
         // nothing was ever accepted.
         if (needsCommit())
         {
            // The flag is cleared only when the gateway reports success. A false result leaves the
            // commit pending, so the next commit() tries again.
            if (m_gateway.commit(messages))
            {
               setNeedsCommit(false);
            }
         }
      }
      catch (Exception e)
      {
         Log.error(this, 888, "Error during commit", e);
         throw new CommitException(getLabelString(), e.getMessage(), e);
      }
   }


   public void addRdf(ResourceInfo rdf,
                      NmxField parentResourceUri)
      throws Exception
   {
       // attach any lingering 'hasPart' generic resource.
       if (parentResourceUri != null)
       {
          rdf.addPart(getUri(), parentResourceUri);
       }
       
       // Data is added before metadata on purpose. Fresh metadata templating calls getData(),
       // which then reuses the data cached here instead of fetching it a second time.
       addData(rdf);
       addMetadata(rdf);
   }

   public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru,
		   				NmxField defaultParentView)
   {
      addReorderedViewSequences(getCachedViewMetadata(), rdf, viewGuru, defaultParentView);
   }

   private void addMetadata(ResourceInfo rdf) throws Exception, IOException
   {
      // On the cached path the view metadata is not refreshed. It keeps whatever the last fresh
      // fetch stripped out.
      if (!getCachedMetadata(rdf))
      {
          MetaBundle freshMetadata = getFreshMetadata();
          if (freshMetadata != null)
          {
             rdf.addTriples(freshMetadata.getTriples());
          }
      }
      else
      {
         Log.debug(this, 638, "Using cached metadata");
      }
   }

   private void addData(ResourceInfo rdf) throws Exception, IOException
   {
      if (!getCachedData(rdf))
      {
         TriplesBundle freshData = getFreshData();
         if (freshData != null)
         {
            rdf.addTriples(freshData.getTriples());
         }
      }
      else
      {
         Log.debug(this, 9021, "Using Cached Data");

      }
   }

   protected MetaBundle getFreshMetadata()
      throws IOException, SchemaException, Exception
   {
      MetaBundle metadata = m_gateway.getMetadata();
      // This may trigger a data fetch through getData(), and it runs before view parts are
      // stripped, so templating sees the full metadata.
      RdfProxyHelper.generateTemplatedMetadataIfNecessary(getData(), metadata);
      
      // Stripping changes the gateway's bundle in place. The metadata cached below therefore holds
      // no view resources; those live only in the view cache used by addViewRdf().
      setCachedViewMetadata(stripViewMetadata(metadata));
      
      setCachedMetadata(metadata);
      return metadata;
   }
   
   /**
    * Moves all parts of type VIEW to a separate MetaBundle. 
    * The moved parts are removed from the original data.
    * 
    * @param source Where to take data
    * @return All stripped out parts
    */
   protected MetaBundle stripViewMetadata(MetaBundle source)
   {
      MetaBundle result = new MetaBundle();
      Collection viewTypes = SchemaFinder.get().getSubClassesOf(ConfigSchema.TYPE_VIEW);

      for (Iterator it = viewTypes.iterator(); it.hasNext(); )
      {
         stripViewMetadata(source, result, (NmxField)it.next());
      }
      
      return result;
   }

   /**
    * Moves resources of a certain type to result. 
    * 
    * @param source Where tot take metadata
    * @param result Where to put metadata
    * @param viewType type to look for
    */
   private void stripViewMetadata(MetaBundle source, MetaBundle result, NmxField viewType)
   {
      Set resources = source.getResourcesOfType(viewType);
      for (Iterator it = resources.iterator(); it.hasNext(); )
      {
         NmxField resource = (NmxField)it.next();
         MetaBundle metadata = source.getMetadata(resource);
         // Each resource's metadata is removed from the source before it is copied, so a resource
         // of two view types is moved only once.
         source.removeTriples(metadata);
         result.addTriples(metadata.getTriples());
      }
   }

   private void addReorderedViewSequences(MetaBundle viewMetadata, ResourceInfo rdfToAddTo,
		   					ViewGuru viewGuru, NmxField defaultParentView)
   {
	   if (viewMetadata == null)
	   {
		   return;
	   }
	   NmxField view = getTopViewForProxied(viewGuru);
	   addAllMetadataExceptParts(viewMetadata, rdfToAddTo, view);
	   addReorderedViewSequences(viewMetadata, rdfToAddTo, viewGuru, viewGuru.getEntryPoint(), 
			   		view);
	   
   }
   
   /**
    * Adds the metadata of each part of the given view and injects hasParts
    * into the parent views so that they get the right order.
    * Recursively calls this method for all composite view elements.
    *  
    * @param viewMetadata all view metadata, unprocessed
    * @param rdfToAddTo what to add metadata to
    * @param viewGuru
    * @param defaultParentView 
    * @param view what to add  
    */
   private void addReorderedViewSequences(MetaBundle viewMetadata, ResourceInfo rdfToAddTo,
                         ViewGuru viewGuru, NmxField defaultParentView, NmxField view)
   {
      if (viewMetadata == null)
      {
    	  return;
      }
      
      try
      {
         List parts = viewMetadata.getParts(view);

         if (parts == null)
         {
        	 return;
         }
         
         for (Iterator it = parts.iterator(); it.hasNext();)
         {
            NmxField part = (NmxField)it.next();

            // add any variables and values in
            NmxField model = viewMetadata.getModel(part);
            // View metadata may not name a model for a part; in that case the model is looked up
            // in the RDF being built.
            if (model == null)
            {
               model = rdfToAddTo.getModelForView(part);
            }
            
            NmxField parentView = viewGuru.determineParentView(rdfToAddTo.getType(model), 
                        rdfToAddTo.getIndex(model), model, part, defaultParentView);
            if (parentView != null)
            {
               List existingParts = rdfToAddTo.getParts(parentView);
               
               // A part is appended only if the parent does not already list it. It gets the next
               // free order, so new parts follow the existing ones in iteration order and repeated
               // calls do not duplicate it.
               if (existingParts == null || !existingParts.contains(part))
               {
                  int nextAvailableOrder = rdfToAddTo.getNextAvailableOrder(parentView);
                  rdfToAddTo.addOrderedPart(parentView, part, nextAvailableOrder);   
               }
            }

            addAllMetadataExceptParts(viewMetadata, rdfToAddTo, part);

            if (rdfToAddTo.isViewComposite(part))
            {
               // The composite part becomes both the default parent and the view to expand, so its
               // own parts fall back to it as their parent.
               addReorderedViewSequences(viewMetadata, rdfToAddTo, viewGuru, part, part);
            }
         }
         
      }
      catch (SchemaException e)
      {
         Log.warning(this, 22, "Could not complete view rdf for " + getUri(), e);
      }
   }

   /**
    * Adds all metadata, recursively, to the bundle. Excepts "hasPart"
    * 
    * @param viewMetadata  complete view metadata
    * @param rdfToAddTo where to add
    * @param view what to add
    */
   private void addAllMetadataExceptParts(MetaBundle viewMetadata, ResourceInfo rdfToAddTo,
   											NmxField view)
   {
      TriplesBundle metadata = viewMetadata.getWithSubject(view);
           
      for (Iterator itx = metadata.iterator(); itx.hasNext(); )
      {
         Triple triple = (Triple)itx.next();
         // hasPart links are left out because ordering is rebuilt by addOrderedPart(). The
         // exception is valid-values views, whose hasPart triples are the value list itself and
         // are kept.
         if (!triple.getPredicateField().equals(NmxSchema.DC_HASPART)
        		 || viewMetadata.isResourceSubClassOf(triple.getSubjectField(),
        		         ConfigSchema.TYPE_VIEW_VALIDVALUES))
         {
            rdfToAddTo.addTriple(triple);
            // The object of each kept triple is followed, so everything reachable through
            // non-hasPart links is copied as well.
            addAllMetadataExceptParts(viewMetadata, rdfToAddTo, triple.getObjectField());
         }
      }      
   }

   /**
    * Writes the given triples bundle to external file
    * 
    * @param rdf Triples to write to file
    * @param file file name, no path
    */
   public static void write(TriplesBundle rdf, String file)
   {
      try
      {
         // The file name is appended to a fixed directory, so it must be a bare name with no path.
         FileOutputStream out = new FileOutputStream("C:\\temp\\" + file);
         try
         {
            out.write(new TurtleWriter().write(rdf));
         }
         finally
         {
            out.close();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * @return fresh RDF data from the external owner.
    */
   protected MetaBundle getFreshData()
         throws Exception, IOException
   {  
      MetaBundle data = m_gateway.getData();
            
      setCachedData(data);
      return data;
   }
   
   private boolean isCacheGood(TriplesBundle cache)
   {
      // An empty bundle counts as no cache. If an owner has no subjects, every read goes back to
      // the gateway.
      if (cache == null ||
          cache.getSubjects().size() == 0)
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   /**
    * Returns data around this owner
    * 
    * @return RDF-data for this owner, null if something went wrong.
    */
   public MetaBundle getData()
   {
      if (isCacheGood (getCachedData()))
      {
         return getCachedData();
      }
      
      try
      {
         return getFreshData();
      }
      catch (Exception e)
      {
         Log.warning(this, 1, "Could not get fresh data for " + getUri(), e);
         return null;
      }
   }
   
   /**
    * Pulls data down from external owner. 
    */
   public MetaBundle getDataForAll()
   {
      return getData();
   }
   
   /**
    * Gets metadata for this owner, either from the cache or fresh from the
    * external owner.
    * 
    * @return A MetaBundle, or null if it could not be retrieved. 
    */
   public MetaBundle getMetadata()
   {
     if (isCacheGood(getCachedMetadata()))
     {
         return getCachedMetadata();
     }
      
     try
     {
        return getFreshMetadata();
     }
     catch (Exception e)
     {
        Log.warning(this, 2, "Could not get fresh metadata for " + getUri(), e);
     }
     
     return null;
   }
   
   /**
    * Sees if there is an owner of the given parent type with the given parent type number
    * and a resource of the given type matching type number exists.
    * 
    * @return value of the resource, null if this could not be determined.
    */
   protected NmxField getValueForResource(NmxField parentType, int parentTypeIndex,
                NmxField type, int typeIndex)
   {
      NmxField uri = getResource(parentType, parentTypeIndex, type, typeIndex);
      if (uri == null)
      {
         return null;
      }
      // getData() returns null when both the cache and the fresh fetch fail.
      MetaBundle data = getData();
      if (data == null)
      {
         return null;
      }
      return data.getValue(uri);
   }
   
   /**
    * Sees if there a resource of the given type matching type number exists.
    * 
    * @return non-null if resource exists, null if this could not be determined.
    */
   protected NmxField getResource(NmxField parentType, int parentTypeIndex,
          NmxField type, int typeIndex)
   {
      NmxField uri = null;
      try
      {
         MetaBundle metadata = getMetadata();
         if (metadata != null)
         {
            uri = metadata.getResource(parentType, parentTypeIndex, type, typeIndex);
         }
      }
      catch (MultipleValuesException e)
      {
         // An ambiguous match is logged and returns null, which callers cannot tell apart from a
         // missing resource.
         Log.warning(this, 32, "Found multiples resource of type: " + type + " and parent type: " + parentType); 
      }
      return uri;

   }
   
   /**
    * @return Returns the cachedData.
    */
   private MetaBundle getCachedData() 
   {
      return m_cachedData;
   }
   
   /**
    * @param data The cachedData to set.
    */
   protected void setCachedData(MetaBundle data) 
   {
      m_cachedData = data;
   }
   
   protected void dumpCachedData()
   {
      // Only the data cache is cleared. Metadata, view metadata and the resource subset are kept.
      m_cachedData = null;
   }
   
   private boolean getCachedData(TriplesBundle dataToPopulate) 
   {
      if (isCacheGood(getCachedData()))
      {
         dataToPopulate.addTriples(getCachedData().getTriples());
         return true;
      }
      
      return false;
   }
   
   /**
    * @return Returns the cachedMetadata.
    */
   private MetaBundle getCachedMetadata()
   {
      return m_cachedMetadata;
   }
   
   /**
    * @param metadata The cachedMetadata to set.
    */
   protected void setCachedMetadata(MetaBundle metadata)
   {
      m_cachedMetadata = metadata;
   }
   
   private MetaBundle getCachedViewMetadata()
   {
      return m_cachedViewMetadata;
   }
   
   protected void setCachedViewMetadata(MetaBundle metadata)
   {
      m_cachedViewMetadata = metadata;
   }

   private boolean getCachedMetadata(TriplesBundle schemaToPopulate)
   {
      if (isCacheGood(getCachedMetadata()))
      {
         schemaToPopulate.addTriples(getCachedMetadata().getTriples());
         return true;
      }
      
      return false;
   }
   
   /**
    * @return Returns a collection of all resource URIs 
    * that belong to this owner, taken from its data.
    */
   public Collection getResourceUris()
   {
      final HashSet answer = new HashSet();
      // The subjects are copied into a new set, so callers can change the result without touching
      // the cached data.
      MetaBundle data = getData();
      if (data != null)
      {
         answer.addAll(data.getSubjects());
      }
      return answer;
   }
   
   /**
    * @see ca.syberia.cfg.ResourceOwner#getType()
    */
   public NmxField getType()
   {
      MetaBundle metadata = getMetadata();
      return metadata == null ? null : metadata.getType(getUri());
   }
   
   /**
    * @return True as soon as the owner has received a proposal. False otherwise.
    */
   private boolean isProposed()
   {
      return m_proposed;
   }

   /**
    * @param b True as soon as the owner has received a proposal. False otherwise.
    */
   private void setProposed(boolean b)
   {
      m_proposed = b;
   }

   /**
    * @return True if has received a Commit, but not how yet told owner to actually commit.
    */
   private boolean needsCommit()
   {
      return m_needCommit;
   }

   /**
    * @param b True if has received a Commit, but not how yet told owner to actually commit.
    */
   private void setNeedsCommit(boolean b)
   {
      m_needCommit = b;
   }

   public NmxField getViewUri()
	{
		// For example, an owner URI "a/b" gives the view URI "a/b/view".
		return NmxFieldFactory.load(getUri() + "/view");
	}   
	
	private NmxField getTopViewForProxied(ViewGuru guru)
	{
		return guru.getEntryPoint();
	}
}
