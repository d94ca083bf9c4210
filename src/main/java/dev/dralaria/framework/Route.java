/*
 * Put on a Response's exec method: the path is a regular expression that must match the whole
 * request path, and its groups reach the handler through the Matcher.
 */
package dev.dralaria.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Route {

	String path();

	RequestType type() default RequestType.GET;

	boolean websocket() default false;

	boolean needLogin() default false;

}
