/*
 * Empty base type; listeners queue only messages that extend it.
 */
package ca.syberia.store.listener;

public class ObjectNotification
{
}
