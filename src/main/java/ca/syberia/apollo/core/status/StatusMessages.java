/*
 * Supplies the current error and warning text of an implementing class.
 */
package ca.syberia.apollo.core.status;

public interface StatusMessages {

    String getError();

    String getWarning();
}
