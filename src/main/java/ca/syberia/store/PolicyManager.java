package ca.syberia.store;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the store's policies: named values that apply to the bands whose names match a pattern
 * (a leading and/or trailing '*', as StoreUtil.doesMatchSimple takes it).
 */
class PolicyManager
{
    /**
     * Band pattern to (policy name to value), in the order the patterns were first given.
     */
    private final Map m_policies = new LinkedHashMap();

    synchronized void addPolicy(String bandRegEx, String name, String value)
    {
        Map policies = (Map)m_policies.get(bandRegEx);
        if (policies == null)
        {
            policies = new LinkedHashMap();
            m_policies.put(bandRegEx, policies);
        }
        policies.put(name, value);
    }

    synchronized void removePolicy(String bandRegEx, String name)
    {
        Map policies = (Map)m_policies.get(bandRegEx);
        if (policies != null)
        {
            policies.remove(name);
            if (policies.isEmpty())
                m_policies.remove(bandRegEx);
        }
    }

    synchronized void removePolicies(String bandRegEx)
    {
        m_policies.remove(bandRegEx);
    }

    /**
     * The value of the named policy given for exactly this pattern; failing that, of the first
     * pattern given that matches it taken as a band name. Null if there is none.
     */
    synchronized String getPolicy(String bandRegEx, String name)
    {
        Map policies = (Map)m_policies.get(bandRegEx);
        if (policies != null && policies.containsKey(name))
            return (String)policies.get(name);
        for (Iterator it = m_policies.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            Map patternPolicies = (Map)entry.getValue();
            if (patternPolicies.containsKey(name) && StoreUtil.doesMatchSimple(bandRegEx, (String)entry.getKey()))
                return (String)patternPolicies.get(name);
        }
        return null;
    }
}
