/*
 * Formats a status message about a resource owner, with a severity and, optionally, the activity
 * phase in which it arose. MessageType and ActivityType are fixed sets of shared instances, each
 * wrapping a display string, and the outer class exposes the same instances again as static
 * fields. Construction requires the severity, owner name and message text. getMessage builds the
 * rendered text on each call, and toString returns the same text.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;

public class ConfigResponse {

    /**
     * Severity levels; callers compare against the three shared instances, and getType supplies
     * the word that opens the rendered message.
     */
    public static class MessageType {
        public static final MessageType INFO = new MessageType("Info");
        public static final MessageType WARNING = new MessageType("Warning");
        public static final MessageType ERROR = new MessageType("Error");

        private String m_type;
        protected MessageType(String type) {
            this.m_type = type;
        }
        public String getType() {
            return this.m_type;
        }
    }

    /**
     * Aliases for the nested constants that point at the same objects, so identity comparison with
     * MessageType.INFO and friends still holds.
     */
    public static MessageType INFO = MessageType.INFO;
    public static MessageType WARNING = MessageType.WARNING;
    public static MessageType ERROR = MessageType.ERROR;

    public static class ActivityType {
        public static final ActivityType VERIFY = new ActivityType("Verify");
        public static final ActivityType ACCEPT = new ActivityType("Accept");
        public static final ActivityType COMMIT = new ActivityType("Commit");
        public static final ActivityType PROPOSE = new ActivityType("Propose");
        public static final ActivityType DELETE = new ActivityType("Delete");

        private String m_type;
        protected ActivityType(String type) {
            this.m_type = type;
        }
        public String getType() {
            return this.m_type;
        }
    }

    public static ActivityType VERIFY = ActivityType.VERIFY;
    public static ActivityType ACCEPT = ActivityType.ACCEPT;
    public static ActivityType COMMIT = ActivityType.COMMIT;
    public static ActivityType PROPOSE = ActivityType.PROPOSE;
    public static ActivityType DELETE = ActivityType.DELETE;

    private String m_resourceOwnerName;
    private String m_message;
    private MessageType m_type;
    private ActivityType m_activityType;

    public ConfigResponse(MessageType type, String resourceOwnerName, String message) {
        // The non-short-circuit | evaluates all three tests; any null gives an
        // IllegalArgumentException with no message. The activity is never checked, and a null
        // activity just drops the " during" clause.
        if (type == null | resourceOwnerName == null | message == null) {
            throw new IllegalArgumentException();
        }
        m_message = message;
        m_resourceOwnerName = resourceOwnerName;
        m_type = type;

    }

    public ConfigResponse(MessageType type, ActivityType activity, String resourceOwnerName, String message) {
        this(type, resourceOwnerName, message);
        m_activityType = activity;
    }

    /**
     * A message about one resource. The label names it in the text; without a label the resource
     * uri does.
     */
    public ConfigResponse(MessageType type, ActivityType activity, NmxField resource, String resourceLabel, String message) {
        // With a null label, String.valueOf uses the resource's toString, and a null resource
        // becomes the text "null", so this path never fails the owner-name null check.
        this(type, activity, resourceLabel == null ? String.valueOf(resource) : resourceLabel, message);
    }

    public MessageType getType() {
        return m_type;
    }

    public String toString() {
        return getMessage();
    }

    public String getMessage() {
        // Example: ERROR, owner "eth0", COMMIT and "bad value" render as "Error from: eth0 during
        // Commit", a newline, then "bad value".
        StringBuffer message = new StringBuffer(m_type.getType());
        message.append(" from: ");
        message.append(m_resourceOwnerName);
        if (m_activityType != null) {
            message.append(" during ");
            message.append(m_activityType.getType());
        }
        message.append("\n");
        message.append(m_message);
        return message.toString();
    }

}
