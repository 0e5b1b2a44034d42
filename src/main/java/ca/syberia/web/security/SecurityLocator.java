package ca.syberia.web.security;

import ca.syberia.web.ServletApp;

/**
 * This interface provides access to the major services required for security.
 */
public interface SecurityLocator
{
    /**
     * Retrieve an object that user authorization to perform an operation.
     *
     * @return An object that authorizes a user for a security permission.
     */
    public UserAuthorization getUserAuthorization();

    /**
     * Retrieve an object that models authorization.
     *
     * @return An object that models authorization.
     */
    public AuthorizationModel getAuthorizationModel();

    /**
     * Retrieve a security service instance.
     *
     * @return A security service instance.
     */
    public SecurityService getSecurityService();

    /**
     * Retrieve a servlet app.
     *
     * @return A servletApp instance.
     */
    public ServletApp getServletApp();

    /**
     * Retrieve a user realm.
     *
     * @return A user realm instance.
     */
    public WebUserRealm getRealm();

    /**
     * Retrieve a shared key holder.
     *
     * @return A shared key holder.
     */
    public SharedKeyHolder getSharedKeyHolder();
}
