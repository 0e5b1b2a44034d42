/*
 * Lists the states a time range can be in, each printing a readable phrase instead of its constant
 * name.
 */
package ca.syberia.apollo.server.status;

public enum ProjectStatusType
{
    SUCCESS { public String toString() { return "Successfully retrieved"; } },
    COMPLETE { public String toString() { return "No further retrieval attempts will be made"; } },
    INCOMPLETE { public String toString() { return "Incomplete data retrieval"; } },
    NOT_ATTEMPTED_YET { public String toString() { return "Not attempted yet"; } };

    /**
     * valueOf matches the constant name, such as NOT_ATTEMPTED_YET, not the toString phrase, and
     * throws IllegalArgumentException for any other name.
     */
    public static ProjectStatusType parseProjectStatusType(String name)
    {
        return ProjectStatusType.valueOf(ProjectStatusType.class, name);
    }
}
