package ca.syberia.cfg.ui;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class BreadCrumbs 
{
    public static final String breadcrumbsTargetsKey = "breadcrumbslinks";
    public static final String breadcrumbsNamesKey = "breadcrumbsnames";
    
    private static BreadCrumbs m_instance = new BreadCrumbs();
    
    public static BreadCrumbs instance()
    {
        return m_instance;
    }
    
    private BreadCrumbs(){}
    
    /**
     * Maintains the breadcrumbs array of previously visited URL's
     * @param req - http request object
     * @param goingToName - the name of the target resource being moved to
     * @param goingToTarget - the URI of the target resource being moved to
     * @param comingFromTarget - the URI of the resource where we just came from
     */
    public void updateBreadCrumbs(HttpServletRequest req, String goingToName, String goingToTarget, String comingFromTarget){
        ArrayList breadCrumbsNames = getBreadCrumbsNames(req);
        ArrayList breadCrumbsTargets = getBreadCrumbsTargets(req);
        // check if we're about to go to the root of a new tree (i.e. new topic, group = "")
        if ( comingFromTarget == null ){
            breadCrumbsNames.add(goingToName);
            breadCrumbsTargets.add(goingToTarget);
            return;
        }
        
        // we have to deal with the case where we're in the list of URL's but not
        // necessarily at the end of the list.
        // this might happen if a list element gets reselected and we proceed down
        // a different breadcrumb trail.
        
        // First try to find the index of the element we're about to move to..
        int chopToSize = breadCrumbsTargets.indexOf(goingToTarget);
        
        // if goingToTarget not found in list (null or not already visited) , then 
        // use the position just after the resource we're coming from
        if ( chopToSize < 0 ) 
        {            
            chopToSize = breadCrumbsTargets.indexOf(comingFromTarget) + 1;            
        }
        
        // if there is an index in our list of pages visited "up front"...
        if (chopToSize >= 0){
            breadCrumbsNames = new ArrayList(breadCrumbsNames.subList(0, chopToSize));
            breadCrumbsTargets = new ArrayList(breadCrumbsTargets.subList(0, chopToSize));
            req.getSession().setAttribute(breadcrumbsNamesKey,breadCrumbsNames);
            req.getSession().setAttribute(breadcrumbsTargetsKey,breadCrumbsTargets);
        }
            
        breadCrumbsNames.add(goingToName);
        breadCrumbsTargets.add(goingToTarget);                
    }
    
    public void resetBreadCrumbs(HttpServletRequest req){
        req.getSession().setAttribute(breadcrumbsTargetsKey, new ArrayList());
        req.getSession().setAttribute(breadcrumbsNamesKey, new ArrayList());
    }
    
    public ArrayList getBreadCrumbsTargets(HttpServletRequest req){
        ArrayList breadCrumbsTargets =  (ArrayList)req.getSession().getAttribute(breadcrumbsTargetsKey);
        if ( breadCrumbsTargets == null ){
            breadCrumbsTargets = new ArrayList();
            req.getSession().setAttribute(breadcrumbsTargetsKey, breadCrumbsTargets);
        }
        return breadCrumbsTargets;
    }
    
    public ArrayList getBreadCrumbsNames(HttpServletRequest req){
        ArrayList breadCrumbsNames = (ArrayList)req.getSession().getAttribute(breadcrumbsNamesKey);
        if ( breadCrumbsNames == null ){
            breadCrumbsNames = new ArrayList();
            req.getSession().setAttribute(breadcrumbsNamesKey, breadCrumbsNames);
        }
        return breadCrumbsNames;
    }
}
