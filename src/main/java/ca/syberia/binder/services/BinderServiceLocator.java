package ca.syberia.binder.services;

/**
 * Implemented by a service locator that holds the binder service.
 */
public interface BinderServiceLocator {

    BinderService getBinderService();

}
