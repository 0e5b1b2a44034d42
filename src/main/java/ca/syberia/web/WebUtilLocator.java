package ca.syberia.web;

/**
 * Gives web code the application's start page and menu, through the global service locator.
 */
public interface WebUtilLocator {

	/**
	 * @return the page a user is sent to first, for example after logging in
	 */
	public String getInitialPage();

	/**
	 * @return the factory of the menus shown to each user
	 */
	public MenuFactory getMenuFactory();

}
