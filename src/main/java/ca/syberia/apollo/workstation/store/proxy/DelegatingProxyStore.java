/*
 * A proxy store that exposes the store it wraps through getDelegate.
 */
package ca.syberia.apollo.workstation.store.proxy;

interface DelegatingProxyStore extends ProxyStore {
  ProxyStore getDelegate();
}
