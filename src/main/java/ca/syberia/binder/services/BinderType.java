package ca.syberia.binder.services;

/**
 * Where a binder's records come from.
 */
public enum BinderType {

    /** A CSV file on this computer. */
    FileBinder("FileBinder"),

    /** A web binder, reached over HTTP. */
    WebBinder("WebBinder");

    private final String m_type;

    private BinderType(String type) {
        m_type = type;
    }

    /**
     * @return the name the type is stored under in the configuration
     */
    public String getType() {
        return m_type;
    }

    /**
     * @return the type stored under the name, or null if there is none
     */
    public static BinderType getBinderType(String type) {
        for (BinderType binderType : values()) {
            if (binderType.m_type.equals(type)) {
                return binderType;
            }
        }
        return null;
    }
}
