package ca.syberia.apollo.core.store.registry;

import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.Date;

/**
 * The date is what StoreSpecificationDateComparator orders by, and the configuration persists it
 * as epoch milliseconds.
 */
public interface StoreSpecification
{
   public NmxField getType();
   public String getExpression();   
   public Date getDate();   
   public void touch();
   
   public Collection<? extends StoreOpener> getStoreOpeners();
   
   public int getIdentityHashCode();
   
   public boolean isLocal();
   
   public String getDefaultName();
   
   /**
    * May be null. A description of the parameter (the expression)
    * to go along with the specification type. For example: waveword, ip address, serial port name...
    */
   public String getParameterDescription();
}
