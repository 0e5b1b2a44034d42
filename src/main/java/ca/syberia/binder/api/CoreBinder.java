package ca.syberia.binder.api;

/**
 * A binder that holds all its records in memory and answers from them.
 */
public interface CoreBinder extends Binder {
}
