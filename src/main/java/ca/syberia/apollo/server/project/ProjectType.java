package ca.syberia.apollo.server.project;

/**
 * toString gives the display name, which differs from the constant name; for example SHOTS
 * displays as "Controlled Source".
 */
public enum ProjectType {

    ARCHIVE {
        @Override public String toString() {
            return "Archive";
        }
    },
    ONE_TIME {
        @Override public String toString() {
            return "One Time";
        }
    },
    EVENTS {
        @Override public String toString() {
            return "Events";
        }
    },
    SHOTS {
        @Override public String toString() {
            return "Controlled Source";
        }
    },
    TRIGGERS {
        @Override public String toString() {
            return "Triggers";
        }
    };

    /**
     * Parses the project type, where the given string is the name <em>of enum</em>, for example,
     * ARCHIVE
     */
    public static ProjectType parseProjectType(String projectTypeAsString) {
        // Case-sensitive and matches the constant name only. An unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        return Enum.valueOf(ProjectType.class, projectTypeAsString);
    }

    /**
     * Parses the project type from the given string, where the given string is the &quot;toString&quot;
     * representation of the enum, for example, Archive
     */
    public static ProjectType parseProjectTypeFromDisplayName(String projectTypeAsDisplayString) {
        // Matching ignores case, so "controlled source" yields SHOTS. A null argument matches
        // nothing and reaches the IllegalArgumentException.
        if (ARCHIVE.toString().equalsIgnoreCase(projectTypeAsDisplayString)) {
            return ARCHIVE;
        } else if (ONE_TIME.toString().equalsIgnoreCase(projectTypeAsDisplayString)) {
            return ONE_TIME;
        } else if (EVENTS.toString().equalsIgnoreCase(projectTypeAsDisplayString)) {
            return EVENTS;
        } else if (SHOTS.toString().equalsIgnoreCase(projectTypeAsDisplayString)) {
            return SHOTS;
        } else if (TRIGGERS.toString().equalsIgnoreCase(projectTypeAsDisplayString)) {
            return TRIGGERS;
        } else {
            throw new IllegalArgumentException("Unknown project type -- " + projectTypeAsDisplayString);
        }
    }

    public static String[] getAsStringArray() {
        // Returns the display names of ARCHIVE, ONE_TIME, SHOTS and TRIGGERS, in that order.
        return new String[] { ARCHIVE.toString(), ONE_TIME.toString(), SHOTS.toString(), TRIGGERS.toString() };
    }

}
