package dev.dralaria.framework.dependency;

import java.util.Objects;

/**
 * A service class found by DependencyInjector.ofServices, with its @Injection annotation. Two are
 * equal when they stand for the same class, so a class scanned twice is built once.
 */
public class Dependency {

	private Injection annotation;
	private Class<?> type;

	public Dependency(Injection annotation, Class<?> type) {
		this.annotation = annotation;
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}

	public Injection getAnnotation() {
		return annotation;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Dependency && ((Dependency) obj).type.equals(this.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type);
	}

}
