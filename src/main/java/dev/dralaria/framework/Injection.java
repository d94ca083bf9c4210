/*
 * Names a dependency for lookup by name, kept at runtime for reflection.
 */
package dev.dralaria.framework;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Injection {
	String value();
}
