/*
 * Persists store specifications as entries of the store-registry table in the instrument
 * configuration, read and written through the configuration RDF model. Reading walks every table
 * entry and rebuilds a specification from its expression, type and date with the registry's
 * specification factory, dropping entries that fail. Adding fills a new table entry from a
 * proposal, removing deletes the first entry whose rebuilt specification equals the given one, and
 * touching rewrites the date of matching entries. Nothing is cached: each call reloads from
 * configuration, and adds and removes commit through the global config service.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationException;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

// we have a notion of store registry entries encapsulated in the configuration 
// and that's what this becomes 
public class StoreRegistryConfigurationImpl implements StoreRegistryConfiguration
{   
   /**
    * A specification equal to one already rebuilt from configuration returns true without writing;
    * otherwise the result is true only if the entry is applied and the global commit succeeds.
    */
   public boolean addStoreSpecification(StoreSpecification spec)
   {
      Collection<StoreSpecification> storeSpecs = getStoreSpecifications();
      if (storeSpecs.contains(spec))
         return true;
      
      // applyStoreSpecification removes its own partial entry on failure, so a commit runs only
      // after a successful apply.
      if (applyStoreSpecification(spec))
      {
         try
         {
            ConfigServiceFinder.getGlobal().commit();
            return true;
         }
         catch (CommitException e)
         {
            Log.error(this, 1, "Error committing added Store Specification", e);
         }
      }
      
      return false;
   }
   
   public Collection<StoreSpecification> getStoreSpecifications()   
   {
      Collection<NmxField> entries = getEntries();
      Collection<StoreSpecification> result = new ArrayList<StoreSpecification>(entries.size());
      for (NmxField entry : entries)
      {
         StoreSpecification storeSpec = getStoreSpecification(entry);
         // Entries that cannot be rebuilt come back null and are dropped, so the result can be
         // shorter than the entry count.
         if (storeSpec != null)
            result.add(storeSpec);
      }
      
      return result;
   }
   
   /**
    * Public and static so other code can list the raw entries; it selects the parts of this
    * instrument's store-registry table whose type is store specification.
    */
   public static Collection<NmxField> getEntries()
   {
      Collection<NmxField> entries = 
         getConfigService().getRdf().getPartsOfType(MultiField.get(MyInstrumentId.get(), 
               StoreRegistryLibrary.STOREREGISTRY_RESOURCE_TABLE_URI), 
               PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION);
      return entries;
   }
   
   /**
    * Creates a table entry from the table's template, then sets its expression, type, date, name
    * and used flag in one proposal applied to the config service; it does not commit, and any
    * exception makes it return false.
    */
   private boolean applyStoreSpecification(StoreSpecification storeSpecification)
   {
      InstrumentConfigService service = getConfigService();
      ConfigurationRdfModelReadOnly rdf = service.getRdf();
      NmxField template = rdf.getTemplate(service.getResourceByName(StoreRegistryLibrary.STOREREGISTRY_RESOURCE_TABLE_URI));
      NmxField entry = null;
      try
      {
         entry = service.addEntry(template);         
         ConfigurationRdfModel proposal = new ResourceInfo(5);         
         
         NmxField resource = rdf.getPartOfType(entry, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_EXPRESSION);
         // This expression literal is also written below as the entry's name.
         NmxField specification = NmxFieldFactory.loadLiteral(storeSpecification.getExpression());
         proposal.setValue(resource, specification);
         
         resource = rdf.getPartOfType(entry, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_TYPE);
         proposal.setValue(resource, storeSpecification.getType()); 
         
         resource = rdf.getPartOfType(entry, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_DATE);
         // The date is stored as epoch milliseconds: new Date(5000) is written as 5000, and
         // getStoreSpecification reads it back as new Date(5000).
         proposal.setValue(resource, NmxNumber.get(storeSpecification.getDate().getTime())); 
         
         resource = rdf.getPartOfType(entry, ConfigSchema.TYPE_NAME);
         proposal.setValue(resource, specification);
         
         resource = rdf.getPartOfType(entry, PredefinedTokens.NMX_TYPE_CONFIG_USED);
         proposal.setValue(resource, NmxBoolean.TRUE);
         
         service.apply((RdfModelReadOnly) proposal);
         
         return true;
      }
      catch (Exception e)
      {
         Log.warning(this, 22, "Could not add Store Specification: " + storeSpecification, e);
         // Removes the entry added above so a failed add does not leave an incomplete
         // specification in the table; entry stays null if addEntry itself threw.
         if (entry != null)
         {
            try
            {
               service.deleteEntry(entry);
            }
            catch (Exception ex)
            {
               Log.warning(this, 24, "Could not delete incomplete Store Specification entry: " + entry, ex);
            }
         }
      }
      
      return false;
   }
     
   private static InstrumentConfigService getConfigService()
   {
      return ConfigServiceFinder.get();
   }
   
   /**
    * Returns null when the stored expression, type or date is missing, or when a lookup throws
    * MultipleValuesException or IllegalArgumentException, so callers skip that entry.
    */
   private StoreSpecification getStoreSpecification(NmxField entry)
   {      
      try
      {
         ConfigurationRdfModelReadOnly rdf = ConfigServiceFinder.get().getRdf();
         NmxField resource = rdf.getPartOfType(entry, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_EXPRESSION);      
         NmxField specValue = rdf.getValue(resource);
         if (specValue == null)
            return null;
         String spec = specValue.getString();
         
         resource = rdf.getPartOfType(entry, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_TYPE);
         NmxField specType = rdf.getValue(resource);
         
         resource = rdf.getPartOfType(entry, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_DATE);
         NmxField dateValue = rdf.getValue(resource);
         if (dateValue == null)
            return null;
         // The cast matches how applyStoreSpecification writes the date, as an NmxNumber.
         Date specDate = new Date(((NmxNumber) dateValue).longValue());
         
         if (specType == null)
            return null;
         
         return loadStoreSpecification(specType, spec, specDate);
      }
      catch (MultipleValuesException e)
      {
         Log.warning(this, 1, "Could not load " + entry, e);
         return null;
      } catch (IllegalArgumentException e)
      {
         Log.warning(this, 2, "Could not load store spec: " + entry, e);
         return null;
      }
   }
   
   private StoreSpecification loadStoreSpecification(NmxField specificationType, String expression, Date date)
   {
      StoreSpecificationFactory specificationFactory = getStoreSpecificationFactory();
      
      return specificationFactory.load(specificationType, expression, date);
   }
   
   /**
    * Protected so a subclass can supply a factory other than the one from the registry that
    * StoreRegistryFinder returns.
    */
   protected StoreSpecificationFactory getStoreSpecificationFactory()
   {
      return StoreRegistryFinder.get().getSpecificationFactory();
   }
      
   public boolean removeAllStoreSpecifications(Collection<StoreSpecification> specs)
   {
      boolean changed = false;
      // changed turns true once any removal succeeds, so results false, true, false give true;
      // each successful removal has already committed on its own.
      for (StoreSpecification specification : specs)
         changed |= removeStoreSpecification(specification);
      
      // This final commit runs whether or not anything was removed.
      try
      {
         ConfigServiceFinder.getGlobal().commit();
      }
      catch (CommitException e)
      {
         Log.error(this, 3, "Error committing removed Store specification", e);
      }
      
      return changed;
   }
      
   /**
    * Only the first entry whose rebuilt specification equals spec is deleted; the commit runs only
    * if that delete worked, and a spec with no match returns false without committing.
    */
   public boolean removeStoreSpecification(StoreSpecification spec)
   {
      boolean success = false;
      for (NmxField entry : getEntries())
      {
         StoreSpecification possible = getStoreSpecification(entry);
         if (possible != null)
         {
            if (spec.equals(possible))
            {
               try
               {
                  ConfigServiceFinder.get().deleteEntry(entry);
                  success = true;
               }
               catch (ConfigurationException e)
               {
                  Log.warning(this, 5, "Could not remove Store specification: " + spec, e);
               }
               
               // The loop stops at the first match even when its delete fails, so any later equal
               // entries are left in place.
               break;
            }
         }
      }
      
      if (success)
      {
         try
         {
            ConfigServiceFinder.getGlobal().commit();
         }
         catch (CommitException e)
         {
            Log.error(this, 2, "Error committing removed store specification", e);
         }
      }
      
      return success;
   }
   
   /**
    * Sets the stored date of every matching entry to the current time in milliseconds; unlike add
    * and remove it does not commit, and an exception ends the loop and is only logged.
    */
   public void touchStoreSpecification(StoreSpecification storeSpecification)
   {
      try
      {
         for (NmxField entry : getEntries()) {
            StoreSpecification possible = getStoreSpecification(entry);
            if (possible != null) {
               if (storeSpecification.equals(possible)) {
                  NmxRdfModelReadOnly rdf = getConfigService().getRdf();
                  NmxField resource = rdf.getPartOfType(entry, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_DATE);
                  getConfigService().setValue(resource, NmxNumber.get(Time.nowMillis()));
               }
            }
         }
      }
      catch (Exception e)
      {
         Log.warning(this, 23, "Could not touch store specification", e);
      }
   }
}
