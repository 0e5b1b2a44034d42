/*
 * Carries one or more validation error messages as one exception, keeping them in a private list
 * that is copied on construction and on every read, while getMessage joins them.
 */
package ca.syberia.apollo.server.project;

import java.util.ArrayList;
import java.util.List;

public class ProjectValidationException extends ProjectRegistryException {
    private List<String> m_messages;

    public ProjectValidationException(String msg) {
        super(msg);
        m_messages = new ArrayList<String>(1);
        m_messages.add(msg);
    }

    public ProjectValidationException(List<String> messages) {
        super(messages.toString());
        m_messages = new ArrayList<String>(messages);
    }

    /**
     * Each message is followed by a space, so the text always ends with one, or is empty if the
     * list is.
     */
    public String getMessage() {
        StringBuffer sb = new StringBuffer();
        for (String msg : m_messages) {
            sb.append(msg).append(' ');
        }
        return sb.toString();
    }

    public List<String> getMessages() {
        return new ArrayList<String>(m_messages);
    }
}
