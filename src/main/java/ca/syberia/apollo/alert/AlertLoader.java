/*
 * Turns a millisecond timestamp and a collection of triples into one Alert.
 */
package ca.syberia.apollo.alert;

import java.util.Collection;

public interface AlertLoader {
    public Alert load(long timeInMillis, Collection triples);
}
