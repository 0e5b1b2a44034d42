/*
 * Supplies no filters: getFilters() returns a new zero-length array on each call.
 */
package ca.syberia.web;

public class EmptyFilterFactory implements FilterFactory {
	public WebResourceDescription[] getFilters() {
		return new WebResourceDescription[0];
	}
}
