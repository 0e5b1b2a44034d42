package ca.syberia.miniSeed.compression;

/**
 * Thrown when data are to be decoded or encoded by a data description (DDL) that the code does not
 * handle, for example control codes that do not fill whole bytes.
 */
public class UnhandledDDLException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnhandledDDLException(String message) {
        super(message);
    }
}
