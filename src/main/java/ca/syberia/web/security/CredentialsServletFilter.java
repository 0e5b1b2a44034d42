package ca.syberia.web.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Makes the credentials of the session's client available to the servlet thread for the length
 * of each request, so that ClientInfo.getAuthenticatedClient() answers on that thread. A request
 * without a session runs as the non-authenticated client. The thread is cleared afterwards, so a
 * pooled thread never carries one client's credentials into another request.
 */
public class CredentialsServletFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
        return;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {

        HttpSession session = null;
        if (request instanceof HttpServletRequest) {
            session = ((HttpServletRequest) request).getSession(false);
        }

        if (session != null) {
            ClientInfo.makeNonSessionClientAvailable(session);
        } else {
            ClientInfo.m_currentUser.set(Credentials.nonAuthenticated);
        }

        try {
            chain.doFilter(request, response);
        } finally {
            ClientInfo.m_currentUser.remove();
        }
    }

    public void destroy() {
        return;
    }
}
