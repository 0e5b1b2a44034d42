package ca.syberia.apollo.core.ui;

import ca.syberia.web.MenuFactory;

/**
 * Menu factory that gives access to the restriction service it uses.
 */
public interface ApolloMenuFactory extends MenuFactory
{
    /**
     * Gets the AccessRestrictionService being used by the menu factory.
     */
    ApolloRestrictionService getAccessRestrictedService();
}
