package ca.syberia.apollo.workstation.store.proxy;

/**
 * Implemented by strategy decorators so callers can reach the strategy they wrap.
 */
public interface DelegatingProxyStoreStrategy<S extends AbstractProxyStore> {  
  
  /**
   * @return the delegate store strategy (the one to decorate).
   */
  public ProxyStoreStrategy<S> getDelegate();

}
