/*
 * Marks scanned service classes and injected fields or parameters; a non-empty value means lookup
 * or registration by name.
 */
package dev.dralaria.framework.dependency;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Injection {

	String value() default "";

}
