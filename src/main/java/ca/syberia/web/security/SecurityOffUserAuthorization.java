package ca.syberia.web.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Implementation of UserAuthorization where no credentials are needed.
 */
public class SecurityOffUserAuthorization implements UserAuthorization
{
    /**
     * Determine whether the user has a permission.
     *
     * @param request  Request containing session and user information.
     * @param permission Desired permission for the operation to be performed.
     *
     * @return True or false whether the user has permission
     */
    public boolean userHasPermission(final HttpServletRequest request, final Permission permission)
    {
        return true;
    }

    /**
     * Determine whether the user has a permission.
     *
     * @param session  Session containing user information.
     * @param permission Desired permission for the operation to be performed.
     *
     * @return True or false whether the user has permission
     */
    public boolean userHasPermission(final HttpSession session, final Permission permission)
    {
        return true;
    }

    public boolean userHasPermission(String userId, String permissionUri)
        throws IllegalArgumentException
    {
        return true;
    }

    public boolean userHasPermission(String userId, Permission permission)
    {
        return true;
    }
}
