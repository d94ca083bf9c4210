/*
 * Checks the dependency injector: constructor parameters filled by @Injection name, by registered
 * instance type, by a per-type supplier or by a resolver function, and ofServices, which builds
 * the @Injection classes of a package with their dependencies wired in and reports a cycle among
 * them. The services and circular test packages hold the classes it scans.
 */
package dev.dralaria.framework.dependency;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dralaria.framework.dependency.services.Services;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

class DependencyInjectorTest {

	static class Target {
		Target(@Injection("greeting") String greeting, StringBuilder builder, Integer number) {
		}
	}

	@Test
	void injectsByNameByTypeBySupplierAndByResolver() {
		StringBuilder builder = new StringBuilder();
		DependencyInjector injector = new DependencyInjector().of("greeting", "hello").of(builder)
				.of((annotation, type, name) -> type == Integer.class ? 42 : null);
		Constructor<?> constructor = Target.class.getDeclaredConstructors()[0];
		// "hello" is found by name, the builder by its type, and 42 by the resolver, which answers
		// only for Integer.
		assertArrayEquals(new Object[] { "hello", builder, 42 }, injector.apply(constructor));
		// A supplier registered for Integer afterwards takes precedence over the resolver, so the
		// third argument becomes 7.
		injector.of(Integer.class, () -> 7);
		assertEquals(7, injector.apply(constructor)[2]);
		// An injector with nothing registered cannot fill the named parameter and throws.
		assertThrows(IllegalArgumentException.class, () -> new DependencyInjector().apply(constructor));
	}

	@Test
	void ofServicesBuildsTheInjectionClassesOfAPackage() throws Exception {
		// Shop's owner field is filled from this named value.
		DependencyInjector injector = new DependencyInjector().of("owner", "ada")
				.ofServices("dev.dralaria.framework.dependency.services");
		Services.Shop shop = (Services.Shop) injector.find(null, Services.Shop.class, null);
		// Shop's constructor receives the same Store instance the injector holds, so Store is
		// built once and shared.
		assertSame(injector.find(null, Services.Store.class, null), shop.store);
		assertEquals("ada", shop.owner);
		// Till is registered under its name, so it is found with its own annotation; its field
		// receives the Shop built above.
		assertSame(shop, ((Services.Till) injector.find(Services.Till.class.getAnnotation(Injection.class), Services.Till.class, null)).shop);
	}

	@Test
	void ofServicesReportsACircularDependency() {
		// First and Second each need the other in their constructors, so the scan cannot order
		// them and fails with a message that starts "Circular Dependencies found".
		IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
				() -> new DependencyInjector().ofServices("dev.dralaria.framework.dependency.circular"));
		assertTrue(error.getMessage().startsWith("Circular Dependencies found"), error.getMessage());
	}

}
