package ca.syberia.cfg;

/**
 * The outcome of an apply or commit asked for from the configuration pages: the text to show and
 * whether it succeeded.
 */
public class ConfigActionResponse {

    private final String m_message;
    private final boolean m_success;

    public ConfigActionResponse(String message, boolean success) {
        m_message = message;
        m_success = success;
    }

    public String getMessage() {
        return m_message;
    }

    public boolean getSuccess() {
        return m_success;
    }
}
