package ca.syberia.web.client;

/**
 * The HTTP request methods that the clients send.
 */
public enum HttpMethod {
	GET,
	POST
}
