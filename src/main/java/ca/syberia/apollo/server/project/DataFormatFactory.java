/*
 * Reads the format type name stored in a templated entry, builds the matching output format, then
 * has that format load its own settings from the same entry.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.cfg.TemplatedEntry;

/**
 * Creates the output format stored in a templated entry.
 */
public class DataFormatFactory 
{
   /**
    * Not instantiable
    */
   private DataFormatFactory()
   {
      super();
   }
   
   
   public static OutputFormat load(TemplatedEntry entry)
   {
      String formatTypeString = 
         entry.getConfigResource(ProjectTemplateCreator.DATA_FORMAT_TYPE,
         -1).getValue().getString();	
      
      // Matching ignores case, and a name that matches no type throws here instead of returning.
      OutputDataFormatType outputDataFormatType = 
         OutputDataFormatType.parseDataFormat(formatTypeString);
      
      OutputFormat dataFormat = null;
      if ( outputDataFormatType.equals(OutputDataFormatType.MINISEED))
      {
         dataFormat = new OutputFormatMiniSeed();
      }
      else if ( outputDataFormatType.equals(OutputDataFormatType.SEGY))
      {
         dataFormat = new OutputFormatSegy();
      }
      else if ( outputDataFormatType.equals(OutputDataFormatType.SEISAN))
      {
         dataFormat = new OutputFormatSeisan();
      }
      else
      {
         // A parsed STORE type reaches this branch, so it gives null rather than a format.
         return null;
      }
      // Called only on a newly built format, after the type is known.
      dataFormat.loadAttributes(entry);
      return dataFormat;
   }

}
