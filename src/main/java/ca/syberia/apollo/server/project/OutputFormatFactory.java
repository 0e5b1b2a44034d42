package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.store.b.d;
import ca.syberia.apollo.server.ui.project.client.OutputFormatUiAdapter;

/**
 * Creates output formats from display names and ui settings.
 */
public class OutputFormatFactory 
{
   /**
    * Create a data output format from its display name. Uses default settings for the format
    * @param displayName the display name of the data format type
    * @return null if not found
    */
   public  static OutputFormat createOutputFormatFromDisplayName(String displayName)
   {
      // A name that parses to no format, or to STORE, which has no class here, gives null. Only d
      // is caught.
      try
      {
         OutputDataFormatType outputDataFormatType = 
            OutputDataFormatType.parseDataFormatFromDisplayName(displayName);
         
         if ( outputDataFormatType.equals(OutputDataFormatType.MINISEED))
         {
            return new OutputFormatMiniSeed();
         }
         if ( outputDataFormatType.equals(OutputDataFormatType.SEGY))
         {
            return new OutputFormatSegy();
         }
         if ( outputDataFormatType.equals(OutputDataFormatType.SEISAN))
         {
            return new OutputFormatSeisan();
         }
      }
      catch (d e)
      {
         // Nothing to do, just return null
      }
      return null;
   }
   
   /**
    * Create a data output format from a ui adapter
    * @param uiAdapter the ui adapter containing info about the output format
    * @return null if the type cannot be determined
    */
   public static OutputFormat createOutputFormatFromUiSettings(
      OutputFormatUiAdapter uiAdapter)
   {
      try
      {
         // A null adapter throws NullPointerException, which is not caught.
         OutputDataFormatType outputDataFormatType = 
            OutputDataFormatType.parseDataFormatFromDisplayName(
            uiAdapter.getOutputFormatType());
         
         // Only MiniSEED takes the record size. SEGY takes sort and combine, and Seisan ignores
         // every ui setting.
         if ( outputDataFormatType.equals(OutputDataFormatType.MINISEED))
         {
            return new OutputFormatMiniSeed(uiAdapter.isSort(), 
               uiAdapter.isCombine(), uiAdapter.getRecordSize());
         }
         if ( outputDataFormatType.equals(OutputDataFormatType.SEGY))
         {
            return new OutputFormatSegy(uiAdapter.isSort(), 
               uiAdapter.isCombine());
         }
         if ( outputDataFormatType.equals(OutputDataFormatType.SEISAN))
         {
            return new OutputFormatSeisan();
         }
      }
      catch (d e)
      {
         // Nothing to do, just return null
      }
      return null;
   }
   
   /**
    * Not instantiable
    */
   private OutputFormatFactory()
   {
      super();
   }
}
