package ca.syberia.apollo.core.info;

import ca.syberia.field.NmxField;

import java.util.List;

/** 
 * the way to get all of the various product ids stored in the database
 */
public interface ProductIds
{
    /**
     * Get the Release Type.
     * @return NmxField the Product Release Type
     */
    public NmxField getReleaseType();

    /**
     * get the Release label.
     * @return String 
     */
    public String getReleaseLabel();

    /** 
     * get the form factor of the box. 
     * @return NmxField 
     */
    public NmxField getProductType();

    /** 
     * get all of the Id Loaders. 
     * @return List of IdLoader */
    public List getIdLoaders();
}
