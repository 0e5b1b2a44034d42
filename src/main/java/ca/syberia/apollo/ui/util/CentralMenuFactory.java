package ca.syberia.apollo.ui.util;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.configuration.SecurityResourceOwner;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class CentralMenuFactory extends MenuFactory {


	/**
	 * Only one menu factory may exist. A second call logs an error and throws
	 * IllegalStateException, so call this once, before anything reads MenuFactory.instance().
	 */
	public static void createInstance() {
		if (MenuFactory.instance() == null) {
			MenuFactory.setInstance(new CentralMenuFactory());
		} else {
			Log.error("CentralMenuFactory", 1, "Can not create a second instance of CentralMenuFactory");
			throw new IllegalStateException("Can not create a second instance of CentralMenuFactory");
		}
	}

	private CentralMenuFactory() {		
	}

	
	/** getMenu
	 * 
	 * @param userName
	 * @param isTaurusBrowser
	 * @return Map containing default menu items for Central
	 */
	public Map getMenu(String userName, boolean isTaurusBrowser) {
		// menu items are in a LinkedHashMap so they keep their insertion order
		Map menuItems = new LinkedHashMap();
	
		menuItems.put("Main", "/pages/central/status.page");
		menuItems.put("Store Selection", "/pages/central/storeSelector.page");
		
		// NPStore.instance() is called only as a probe and its result is discarded. It throws
		// NoStoreException when no store is defined, and the two data items are then left out of
		// the menu.
		try {
			NPStore.instance();
			menuItems.put("Data Availability", "/pages/central/availability/availabilityMonth.page");
			menuItems.put("Data Retrieval", "/pages/central/playback/chooseDataType.page");
		} catch (NoStoreException e1) {
			// no store defined
		}
		
		// Discovery appears only when the licence enables that feature URI.
		if(MissionControl.instance().getLicence().isFeatureEnabled("http://nmx.ca/05/features/discovery")) {
			menuItems.put("Discovery", "/pages/central/discovery.page");
		}
		
		menuItems.put("Configuration", "/pages/central/configuration/configuration.page?newbread=true&"+MenuFactory.PAGE_TITLE_TAG+"=Configuration");
		
		// only add Log in or Log off if security is in effect
		if (SecurityResourceOwner.instance() != null && SecurityResourceOwner.instance().isSecurityInEffect()) {
			if (userName == null) {
				// null userName means we are in not logged in
				menuItems.put("Log In", "/login/");
			} else {
				// non - null userName means we are logged in
				menuItems.put("Log Off", "/pages/util/logoff.page");				
			}
		}
	
		// Items appear in the order they were put into the map, so Exit is always the last entry.
		menuItems.put("Exit", "/pages/central/exit.page");
		
		return menuItems;
	
	}	

		
	
}
