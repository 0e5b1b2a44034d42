/*
 * Maps six log levels to display names and to the integers 0 (DEBUG) through 5 (FATAL), the values
 * ResourceOwnerSystem stores and Log.setVerbosity takes in ApplicationConfigurationServiceImpl.
 * parseLogVerbosity(int) turns a stored integer back into a constant. parseLogVerbosity(String)
 * matches the constant name, not the display name that toString returns.
 */
package ca.syberia.apollo.server.configuration.application;

import ca.syberia.field.NmxField;

import java.lang.reflect.Method;

public enum LogVerbosity {

    DEBUG {
        public String toString() {
            return "Debug";
        }

        public Integer getLogVerbosityAsInteger() {
            return new Integer(0);
        }
    },

    VERBOSE {
        public String toString() {
            return "Verbose";
        }

        public Integer getLogVerbosityAsInteger() {
            return new Integer(1);
        }
    },

    INFO {
        public String toString() {
            return "Info";
        }

        public Integer getLogVerbosityAsInteger() {
            return new Integer(2);
        }
    },

    WARNING {
        public String toString() {
            return "Warning";
        }

        public Integer getLogVerbosityAsInteger() {
            return new Integer(3);
        }
    },

    ERROR {
        public String toString() {
            return "Error";
        }

        public Integer getLogVerbosityAsInteger() {
            return new Integer(4);
        }
    },

    FATAL {
        public String toString() {
            return "Fatal";
        }

        public Integer getLogVerbosityAsInteger() {
            return new Integer(5);
        }
    };

    /**
     * Needs the exact constant name, such as "INFO"; the display name "Info" throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static LogVerbosity parseLogVerbosity(String verbosity) {
        return Enum.valueOf(LogVerbosity.class, verbosity);
    }

    /**
     * Each of the six constants overrides this, so none of them returns 6.
     */
    public Integer getLogVerbosityAsInteger() {
        return new Integer(6);
    }

    public NmxField getLogVerbosityAsNmxField() {
        throw new IllegalStateException();
    }

    /**
     * Scans the constants in declaration order and returns the first whose integer equals the
     * argument, so 3 gives WARNING. A reflection failure is rethrown as RuntimeException naming
     * the integer, and a value with no match, such as 6 or -1, ends in IllegalArgumentException.
     */
    public static LogVerbosity parseLogVerbosity(int verbosityInt) {
        try {
            LogVerbosity[] verbosities = LogVerbosity.class
                    .getEnumConstants();
            for (int i = 0; i < verbosities.length; i++) {
                // getDeclaringClass gives LogVerbosity even for constants with their own bodies,
                // and invoking the method found there dispatches to each constant's override.
                Method getLogVerbosityAsInteger = verbosities[i]
                        .getDeclaringClass().getMethod(
                                "getLogVerbosityAsInteger");
                Integer intVal = (Integer) getLogVerbosityAsInteger
                        .invoke(verbosities[i]);
                if (verbosityInt == intVal.intValue()) {
                    return parseLogVerbosity(verbosities[i].name());
                }
            }
        } catch (Exception e1) {
            throw new RuntimeException("A problem occurred mapping int "
                    + verbosityInt + " to a LogVerbosity Enum type");
        }
        throw new IllegalArgumentException("Unknown log verbosity int -- "
                + verbosityInt);
    }
}
