package ca.syberia.apollo.core.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class to parse parameters for servlets.
 * <p/>
 */
public class ServletHelper {
    private ServletHelper() {/* cannot instantiate */}

    /**
     * Parses a parameter from the servlet request.
     * An exception is thrown if there is no such parameter.
     *
     *
     * @param request   current servlet request
     * @param parameter parameter to parse
     * @return the parameter
     */
    public static int parseMandatoryInteger(HttpServletRequest request, String parameter) {
        String numStr = parseMandatory(request, parameter);
        int result;
        try {
            // parseInt accepts a leading sign but rejects whitespace and decimals; "2147483648"
            // overflows and is rejected the same way.
            result = Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            // mustBeInteger always throws, so this -1 never reaches a caller; it only satisfies
            // definite assignment.
            mustBeInteger(parameter, numStr);
            result = -1;
        }
        return result;
    }

    /**
     * Parses a parameter from the servlet request.
     * An exception is thrown if there is no such parameter.
     *
     *
     * @param request   current servlet request
     * @param parameter parameter to parse
     * @return the parameter
     */
    public static long parseMandatoryLong(HttpServletRequest request, String parameter) {
        String numStr = parseMandatory(request, parameter);
        long result;
        try {
            result = Long.parseLong(numStr);
        } catch (NumberFormatException e) {
            // Longs reuse the integer message because both reject the same kinds of text.
            mustBeInteger(parameter, numStr);
            result = -1;
        }
        return result;
    }

    /**
     * Parses a parameter from the servlet request.
     * An exception is thrown if there is no such parameter.
     *
     *
     * @param request   current servlet request
     * @param parameter parameter to parse
     * @return the parameter
     */
    public static double parseMandatoryDouble(HttpServletRequest request, String parameter) {
        String numStr = parseMandatory(request, parameter);
        double result;
        try {
            // parseDouble trims whitespace and accepts forms such as "1e3", "NaN" and "Infinity".
            result = Double.parseDouble(numStr);
        } catch (NumberFormatException e) {
            mustBeDouble(parameter, numStr);
            result = -1;
        }
        return result;
    }

    /**
     * Returns null only when the parameter is absent; an empty value is present and fails parsing
     * with IllegalArgumentException.
     */
    public static Integer parseOptionalInteger(HttpServletRequest request, String parameter) {
        Integer result;
        String numStr = parseOptional(request, parameter);
        if (numStr == null) {
            result = null;
        } else {
            try {
                result = Integer.parseInt(numStr);
            } catch (NumberFormatException e) {
                mustBeInteger(parameter, numStr);
                result = null;
            }
        }
        return result;
    }

    public static Long parseOptionalLong(HttpServletRequest request, String parameter) {
        Long result;
        String numStr = parseOptional(request, parameter);
        if (numStr == null) {
            result = null;
        } else {
            try {
                result = Long.parseLong(numStr);
            } catch (NumberFormatException e) {
                mustBeInteger(parameter, numStr);
                result = null;
            }
        }
        return result;
    }

    public static Double parseOptionalDouble(HttpServletRequest request, String parameter) {
        Double result;
        String numStr = parseOptional(request, parameter);
        if (numStr == null) {
            result = null;
        } else {
            try {
                result = Double.parseDouble(numStr);
            } catch (NumberFormatException e) {
                mustBeDouble(parameter, numStr);
                result = null;
            }
        }
        return result;
    }

    /**
     * Declared void but always throws, so the callers' fallback assignments are unreachable.
     */
    private static void mustBeInteger(String parameter, String value) throws IllegalArgumentException {
        throw new IllegalArgumentException(parameter + " must be an integer: " + value);
    }

    private static void mustBeDouble(String parameter, String value) throws IllegalArgumentException {
        throw new IllegalArgumentException(parameter + " must be a decimal number: " + value);
    }

    /**
     * Only a missing parameter is rejected; an empty string is returned unchanged.
     */
    public static String parseMandatory(HttpServletRequest request, String parameter) {
        String result = request.getParameter(parameter);
        if (result == null) {
            throw new IllegalArgumentException("No value for " + parameter);
        }
        return result;
    }

    public static String parseOptional(HttpServletRequest request, String parameter) {
        // With repeated parameters, getParameter returns the first value.
        return request.getParameter(parameter);
    }

}
