package ca.syberia.util;

/**
 * An application's source of services.  Implementations offer each service
 * through a public getter without arguments whose return type is the
 * service; {@link GlobalServiceLocator} finds the {@link Service}s among
 * them by those getters.
 */
public interface ServiceLocator
{
}
