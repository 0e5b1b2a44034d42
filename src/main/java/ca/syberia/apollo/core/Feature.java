package ca.syberia.apollo.core;

/**
 ***************************************************************************
 *  This class defines the features supported by
 *  Apollo. Each feature is identified by an URI.
 ***************************************************************************
 */
public class Feature
{
    // whether this is a lite version
    public static final String LITE = "http://nmx.ca/05/features/lite";
    // discovery support
    public static final String DISCOVERY = "http://nmx.ca/05/features/discovery";
    // downloading store
    public static final String DOWNLOAD_STORE = "http://nmx.ca/05/features/retrieval/store";
    // store merging allowed
    public static final String STORE_MERGE = "http://nmx.ca/05/features/store/merge";
    // sub-stores are allowed
    public static final String STORE_SUBSTORE = "http://nmx.ca/05/features/store/substore";
    // store resizing allowed
    public static final String STORE_RESIZE = "http://nmx.ca/05/features/store/resize";
    // multiple stores allowed
    public static final String STORE_ALLOWMULTIPLE = "http://nmx.ca/05/features/store/allowMultiple";
    // multiple concurrent downloads allowed
    public static final String MULTI_APOLLO_DOWNLOAD = "http://nmx.ca/05/features/retrieval/allowMultipleDownload";
    // acquisition
    public static final String ACQUISITION = "http://nmx.ca/05/features/acquisition";
    // external driver support
    public static final String SPECTRASEIS = "http://nmx.ca/08/features/spectraseis";
    
    /**
     * Not instantiable; the class only names feature identifiers. Changing a URI changes the
     * identifier for every user of the constant.
     */
    private Feature()
    {
    }
    

}
