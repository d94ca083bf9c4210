/*
 * The HTTP methods that the router serves; each ordinal indexes the router's mappers and default
 * headers.
 */
package dev.dralaria.framework;

public enum RequestType {
	GET,
	POST,
	PUT,
	DELETE,
	HEAD,
	OPTIONS,
	TRACE;
}
