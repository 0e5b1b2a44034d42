package ca.syberia.web.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Each overload answers whether one user holds one permission; they differ in how the user and
 * permission are given.
 */
public interface UserAuthorization {

    public static final String UNAUTHORIZED_MESSAGE = "Unauthorized feature request";
    
    /**
	 * Returns true if the given user is authorized for the
	 * specified syberia permission.
	 *
	 */
	public boolean userHasPermission(String userId, Permission nmxPermission);

	/**
	 * Convenience override for userHasPermission( String, nmx.Permssion )
	 * that accepts permission name.
	 * @throws IllegalArgumentException no such named permission found in model
	 */
	public boolean userHasPermission(String userId, String permissionName ) throws IllegalArgumentException;
	
	/**
	 * Returns true if the current logged in user is authorized for the
	 * specified feature.
	 *
	 * @param     request HttpServletRequest representing the current HTTP request
	 * @param     nmxPermission Permission Permission type
	 * @return boolean true if user is authorized, false otherwise
	 */
	public boolean userHasPermission( HttpServletRequest request, Permission nmxPermission);
	
	/**
	 * Same check, with the user taken from the session instead of the request.
	 */
	public boolean userHasPermission( HttpSession session, Permission perm );
}
