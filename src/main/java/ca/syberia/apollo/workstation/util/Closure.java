package ca.syberia.apollo.workstation.util;

/**
 * {@code Closure} allows the caller to run code without knowing what that code will do. It allows for passing data
 * into the executing code, and can use the return value to indicate success or failure, but no mechanism is provided
 * to retrieve data from the execution.
 *
 * @see Callable
 * @see Runnable
 */
@Deprecated
public interface Closure<T>
{
    /**
     * Returns true on success and false on failure; nothing else is handed back to the caller.
     */
    boolean execute( T t );
}
