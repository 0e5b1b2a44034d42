package ca.syberia.apollo.core.ui;

/**
 * Interface for accessing the list of pages and servlets that are access restricted.
 */
public interface ApolloRestrictionService
{
    /**
     * Gets the array of resources that are currently access restricted.
     */
    String[] getRestrictedPages();
    String[] getRestrictedServlets();

    String getReindexingErrorResource();

}
