package ca.syberia.field;

import ca.syberia.rdf.Schema;
import ca.syberia.rdf.SchemaLocator;
import ca.syberia.util.GlobalServiceLocator;

/**
 * A central place to keep human-readable identification for field objects (labels)
 *
 **/
public class LabelManager
{
   private static final String SEMICOLON = ";";
   private static final String AMPERSAND = "&";
   private static final String SUPERSCRIPT = "sup";
   /**
    * Entity names as they appear between "&" and ";", each with its ASCII replacement. For
    * example, "&micro;" becomes "u".
    */
   private static final String[][] HTML_REPLACEMENTS = {
      {"micro", "u"},
      {"deg", "deg"},
      {"amp", AMPERSAND},
      {"quot", "\""},
      {"lt", "<"},
      {"gt", ">"},
      {"copy", "(c)"}
   };

   private static LabelManager m_instance = new LabelManager();

   /**
    * Get the singleton LabelManager
    * @returns the singleton LabelManager
    **/
   public static LabelManager instance() {
      return m_instance;
   }

   private LabelManager() {
   }

   private Schema getSchema() {
      // The global service locator must be a SchemaLocator, or this cast throws
      // ClassCastException.
      return ((SchemaLocator)GlobalServiceLocator.getServiceLocator()).getSchema();
   }

   /**
    * Get an explanatory label for an NmxField
    * @param aToken the NmxField in question
    * @param defaultString the defaultString will be returned if no label can be found
    * @returns the label for that field
    **/
   public String getHtmlLabel(NmxField aToken, String defaultString) {
      String label = getSchema().getLabel(aToken);
      if (label == null) {
         label = defaultString;
      }
      return label;
   }

   /**
    * Get an explanatory label for an NmxField with any HTML constructs removed
    * @param aToken the NmxField in question
    * @param defaultString the defaultString will be returned if no label can be found
    * @returns an ASCII representation of the label for that field
    **/
   public String getAsciiLabel(NmxField aToken, String defaultString) {
      String label = getHtmlLabel(aToken, defaultString);
      return removeHtmlCodes(label);
   }

   /**
    * hack to remove HTML formatting from labels
    **/
   public static String removeHtmlCodes(String label) {
      // Replaces "&name;" entities with ASCII, scanning left to right. Unknown entities are left
      // in the text.
      StringBuffer newLabel = new StringBuffer(label);

      // start of the text not yet known to hold only unknown codes
      int searchFrom = 0;
      int ampIndex = newLabel.indexOf(AMPERSAND);
      while (ampIndex > -1) {

         // The semicolon is searched from the "&". If none follows it, no complete entity
         // remains and the loop stops.
         int semiIndex = newLabel.indexOf(SEMICOLON, ampIndex);
         if (semiIndex < ampIndex) {
            break;
         }
         String code = newLabel.substring(ampIndex+1, semiIndex);
         // If another "&" lies before the semicolon, the code restarts at the last one, so "a & b
         // &deg;" yields code "deg".
         while (code.indexOf('&') > -1) {
            ampIndex = newLabel.indexOf(AMPERSAND, ampIndex+1);
            code = newLabel.substring(ampIndex+1, semiIndex);
         }
         // A numeric entity is decimal only, so "&#65;" becomes "A".
         if (code.charAt(0) == '#') {
            code = newLabel.substring(ampIndex+2, semiIndex);
            char codeChar = (char)Integer.parseInt(code);
            newLabel.replace(ampIndex, semiIndex+1, Character.toString(codeChar));
         }
         else if (code.startsWith(SUPERSCRIPT)) {
            // "&sup2;" becomes "^2". The text after "sup" must be an integer.
            int exponent = Integer.parseInt(code.substring(SUPERSCRIPT.length()));
            newLabel.replace(ampIndex, semiIndex+1, "^"+exponent);
         }
         else {
            boolean replaced = false;
            for (int i = 0; i < HTML_REPLACEMENTS.length; i++) {
               if (HTML_REPLACEMENTS[i][0].equals(code)) {
                  newLabel.replace(ampIndex, semiIndex+1, HTML_REPLACEMENTS[i][1]);
                  replaced = true;
                  break;
               }
            }
            // searchFrom moves past an unknown entity so the next search does not find it again.
            if (!replaced) {
               // leave unknown codes as they are
               searchFrom = semiIndex+1;
            }
         }

         // After a replacement searchFrom is unchanged, so the shortened text is searched again
         // from the same point.
         ampIndex = newLabel.indexOf(AMPERSAND, searchFrom);
      }

      return newLabel.toString();
   }

}
