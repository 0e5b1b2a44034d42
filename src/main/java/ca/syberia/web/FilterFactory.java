package ca.syberia.web;

/** 
 * Supplies descriptions of web filters.
 */
public interface FilterFactory {
 
   /**
    * Return an array of filter descriptions.
    */
   public WebResourceDescription[] getFilters();

}
