package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.store.b.d;

/**
 * The output data format types, each with its display name.
 */
public enum OutputDataFormatType 
{
   /**
    * Each constant's toString gives its display name, while name() stays the upper-case
    * identifier. parseDataFormat matches name() and parseDataFormatFromDisplayName matches
    * toString().
    */
   MINISEED
   {
      @Override
      public String toString()
      {
         return "MiniSEED";
      }
   }, 
   SEISAN 
   {
      @Override
      public String toString()
      {
         return "Seisan";
      }
   }, 
   SEGY
   {
      @Override
      public String toString()
      {
         return "SEGY";
      }
   },
   STORE
   {
      @Override
      public String toString()
      {
         return "Store";
      }
   };
   
   /**
    * Get the correct OutputDataFormatType enumeration for the String passed
    * in
    * @param dataFormat the String type of MINISEED, SEISAN, SEGY or STORE
    * @return output data format type for dataFormat String
    * @throws d if the String matches no format
    */
   public static OutputDataFormatType parseDataFormat(String dataFormat) throws d
   {
      // The comparison ignores case, so "miniseed" and "MiniSEED" both match. A null string
      // matches nothing and throws d.
      if ( OutputDataFormatType.MINISEED.name().equalsIgnoreCase(dataFormat) )
         return OutputDataFormatType.MINISEED;
      if ( OutputDataFormatType.SEISAN.name().equalsIgnoreCase(dataFormat) )
         return OutputDataFormatType.SEISAN;
      if ( OutputDataFormatType.SEGY.name().equalsIgnoreCase(dataFormat) )
         return OutputDataFormatType.SEGY;
      if ( OutputDataFormatType.STORE.name().equalsIgnoreCase(dataFormat) )
         return OutputDataFormatType.STORE;
      throw new d("Invalid retrieval data format -- " + dataFormat);
   }
   
   /**
    * Get the correct OutputDataFormatType enumeration for the String display name passed
    * in
    * @param dataFormat the String type of MiniSEED, Seisan, SEGY or Store as associated with the 
    * overridden toString
    * @return output data format type for dataFormat String
    * @throws d if the String matches no format
    */
   public static OutputDataFormatType parseDataFormatFromDisplayName(String dataFormat) throws d
   {
      // Ignoring case, every display name equals its constant's name, so this accepts the same
      // strings as parseDataFormat.
      if ( OutputDataFormatType.MINISEED.toString().equalsIgnoreCase(dataFormat) )
         return OutputDataFormatType.MINISEED;
      if ( OutputDataFormatType.SEISAN.toString().equalsIgnoreCase(dataFormat) )
         return OutputDataFormatType.SEISAN;
      if ( OutputDataFormatType.SEGY.toString().equalsIgnoreCase(dataFormat) )
         return OutputDataFormatType.SEGY;
      if ( OutputDataFormatType.STORE.toString().equalsIgnoreCase(dataFormat) )
         return OutputDataFormatType.STORE;
      throw new d("Invalid retrieval data format -- " + dataFormat);
   }
   
   /**
    * Get the names of the MINISEED, SEISAN and SEGY formats as an array.
    * @return the names of the data formats
    */
   public static String[] getAsStringArray()
   {
      // STORE is left out. The array size is fixed at 3, so a new format needs both the size and
      // an entry changed.
      String[] formatAsStrings = new String[3];
      formatAsStrings[0] = OutputDataFormatType.MINISEED.name();
      formatAsStrings[1] = OutputDataFormatType.SEISAN.name();
      formatAsStrings[2] = OutputDataFormatType.SEGY.name();
      return formatAsStrings;
   }
   
}
