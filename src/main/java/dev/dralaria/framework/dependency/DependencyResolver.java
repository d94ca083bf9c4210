/*
 * Fallback lookup consulted by find after other sources; null means not found.
 */
package dev.dralaria.framework.dependency;

public interface DependencyResolver {

	Object resolve(Injection annotation, Class<?> type, String name);

}
