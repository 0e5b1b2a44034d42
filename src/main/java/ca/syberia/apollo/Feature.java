package ca.syberia.apollo;

/**
 * Describes the features provided by this MissionControl.  Note each feature
 * is specified by a URI.
 *
 */
 
public class Feature {

    /**
     * Each constant is a plain string naming one feature. The class has no instances and no
     * behaviour.
     */
    public static final String
        LITE = "http://nmx.ca/05/features/lite", 
        DISCOVERY = "http://nmx.ca/05/features/discovery",
        PLAYBACK_STORE = "http://nmx.ca/05/features/playback/store",
		STORE_MERGE = "http://nmx.ca/05/features/store/merge",
		STORE_SUBSTORE = "http://nmx.ca/05/features/store/substore",
		STORE_RESIZE = "http://nmx.ca/05/features/store/resize";

}
