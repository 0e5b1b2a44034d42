/*
 * Contract for authenticating a request by a single key and returning its Principal, with string
 * constants for a saved users file, its template and three other names.
 */
package ca.syberia.web.security;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public interface WebUserRealm {

    public static final String SAVED_FILE_NAME  = "users.txt";
    public static final String TEMPLATE_FILE_NAME = "users.txt.template";

    public static final String PWCIPHER = "pwcipher";
    public static final String USERID = "userid";
    public static final String NAME = "nmx";

    public Principal singleKeyAuthenticate(HttpServletRequest request);

}
