package ca.syberia.apollo.core;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.web.security.SecurityService;

public class ApolloSecurityService implements SecurityService
{

    public ApolloSecurityService()
    {
        super();
    }
    
    /**
     * @see ca.syberia.web.security.SecurityService#getLocalAuthenticationMode()
     */
    public NmxField getLocalAuthenticationMode()
    {
    	return ConfigServiceFinder.getValueByName(PredefinedTokens.RESOURCE_SECURITY_LOCALAUTHENTICATIONMODE);
    }

    public String getLoginAccount()
    {
    	NmxField value = ConfigServiceFinder.getValueByName(PredefinedTokens.RESOURCE_SECURITY_LOGINACCOUNT);
    	// A missing configuration value yields null instead of an exception.
    	return value == null ? null : value.toString();
    }

    /**
     * @see ca.syberia.web.security.SecurityService#getSecuredPages()
     */
    final public String[] getSecuredPages()
    {
        return mergeProtectedResources(getAdditionalSecuredPages(), null);
    }
    
    protected String[] getAdditionalSecuredPages()
    {
        return null;
    }
    
    /**
     * @see ca.syberia.web.security.SecurityService#getSecuredServlets()
     */
    final public String[] getSecuredServlets()
    {
        return mergeProtectedResources(getAdditionalSecuredServlets(), new String[]{"/config/*"});
    }
    
    protected String[] getAdditionalSecuredServlets()
    {
        return null;
    }
    
    
    public String getLoginResource()
    {
        return "/login/*";
    }

    protected String[] mergeProtectedResources(String[] rs1, String[] rs2)
    {
        if (rs1 == null || rs1.length == 0)
        {
            return rs2;
        }
        else if (rs2 == null || rs2.length == 0)
        {
            return rs1;
        }

        int    count  = rs1.length+rs2.length;
        String result[] = new String[count];
        System.arraycopy(rs1, 0, result, 0, rs1.length);
        System.arraycopy(rs2, 0, result, rs1.length, rs2.length);
        return result;
    }
    
    /**
     * @see ca.syberia.web.security.SecurityService#isSecurityInEffect()
     */
    public boolean isSecurityInEffect()
    {
        return true;
    }

}
