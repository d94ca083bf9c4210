/*
 * Checks how the injector fills constructor parameters and fields: by @Injection name, by a
 * registered instance of a matching type, or through a resolver function, and that it throws
 * IllegalArgumentException when a dependency is missing or matched twice.
 */
package dev.dralaria.framework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

class DependencyInjectorTest {

	static class Target {
		@Injection("greeting")
		String greeting;

		Target(@Injection("greeting") String greeting, StringBuilder builder, Integer number) {
		}
	}

	/**
	 * Target declares exactly one constructor, so index 0 is always that one.
	 */
	static final Constructor<?> CONSTRUCTOR = Target.class.getDeclaredConstructors()[0];

	@Test
	void injectsByNameByBuilderAndByType() throws Exception {
		StringBuilder builder = new StringBuilder();
		DependencyInjector injector = new DependencyInjector().of("greeting", "hello").of(builder)
				.of((injection, type) -> type == Integer.class ? 42 : null);
		// The named parameter gets "hello", the StringBuilder parameter the registered instance,
		// and Integer falls through to the resolver, which answers 42.
		assertArrayEquals(new Object[] { "hello", builder, 42 }, injector.apply(CONSTRUCTOR));
		// The field carries the same name, so applying the injector to it gives the named value.
		assertEquals("hello", injector.apply(Target.class.getDeclaredField("greeting")));
	}

	@Test
	void refusesMissingAndAmbiguousDependencies() {
		// Only the named value is registered, so the StringBuilder and Integer parameters have no
		// source.
		assertThrows(IllegalArgumentException.class, () -> new DependencyInjector().of("greeting", "hello").apply(CONSTRUCTOR));
		DependencyInjector twice = new DependencyInjector().of(new StringBuilder(), new StringBuilder());
		// Both builders are CharSequences, so a lookup by that type finds two candidates and is
		// refused.
		assertThrows(IllegalArgumentException.class, () -> twice.find(null, CharSequence.class));
	}

}
