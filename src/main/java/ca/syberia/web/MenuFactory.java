package ca.syberia.web;

import java.util.Map;

public interface MenuFactory {

	/**
	 * Every map returned by getMenu must hold an entry under this key, as the getMenu contract
	 * states.
	 */
	final String PAGE_TITLE_TAG = "pageTitle";
	
    /** Gets a map describing the menu structure. Each entry in the map will be a key-value pair. The key is a String describing the menu item and any attached tooltip text. 
     * The value is either a HTML String (without HTML or BODY tags) representing a submenu OR a String describing the URL. 
     * There must also be an entry with the key <code>PAGE_TITLE_TAG</code>. 
	 *@param page 
	 *@param includePageTitle 
     * @return a Map. The key is a String describing the menu item and any attached tooltip text. 
     * The value is either a HTML String (without HTML or BODY tags) representing a submenu OR a String describing the URL. 
     * There must also be an entry with the key <code>PAGE_TITLE_TAG</code>. 
     * */
    public Map getMenu( String page, boolean includePageTitle );

}
