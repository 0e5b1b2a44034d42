package ca.syberia.cfg;

/**
 * TaurusResourceOwner is a marker interface for
 * resource owner proxies
 */
public interface TaurusResourceOwner {
}
