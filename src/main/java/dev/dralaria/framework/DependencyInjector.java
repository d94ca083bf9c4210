/*
 * Resolves values for method or constructor parameters and for fields. A name from @Injection is
 * looked up in the named map; otherwise the registered builders are tried in order, and then the
 * registered objects are scanned by type. Type matches are cached per requested type, and two
 * matching objects for one type fail the lookup.
 */
package dev.dralaria.framework;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class DependencyInjector {

	private Map<String, Object> map = new HashMap<>();
	private List<BiFunction<Injection, Class<?>, Object>> builders = new ArrayList<>();

	/**
	 * Null until the first of(Object...) call, which also creates the cache, and find checks this
	 * before it touches the cache.
	 */
	private Object[] injections;
	private Map<Class<?>, Object> cache;

	public DependencyInjector of(String name, Object value) {
		this.map.put(name, value);
		return this;
	}

	public DependencyInjector of(BiFunction<Injection, Class<?>, Object> builder) {
		this.builders.add(builder);
		return this;
	}

	public DependencyInjector of(Object... injections) {
		if (this.injections == null) {
			this.injections = injections;
			cache = new HashMap<>();
			return this;
		}
		// Later calls append, so of(a) followed by of(b, c) gives [a, b, c].
		Object ar[] = new Object[this.injections.length + injections.length];
		System.arraycopy(this.injections, 0, ar, 0, this.injections.length);
		System.arraycopy(injections, 0, ar, this.injections.length, injections.length);
		this.injections = ar;
		return this;
	}

	public Object[] apply(Executable executable) throws Exception {
		Parameter[] parameters = executable.getParameters();
		Object injections[] = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++)
			injections[i] = find(parameters[i].getAnnotation(Injection.class), parameters[i].getType());
		return injections;
	}

	public Object apply(Field field) throws Exception {
		return find(field.getAnnotation(Injection.class), field.getType());
	}

	public Object find(Injection injection, Class<?> type) {
		if (injection != null) {
			Object ret = map.get(injection.value());
			// A name mapped to null counts as missing, and a named lookup never falls back to
			// builders or types.
			if (ret == null)
				throw new IllegalArgumentException("No depdency named " + injection.value() + " (" + map.keySet() + ")");
			return ret;
		}

		// Builders always receive a null Injection here, since named lookups have already
		// returned, and the first non-null result wins.
		for (BiFunction<Injection, Class<?>, Object> b : builders) {
			Object ob = b.apply(injection, type);
			if (ob != null)
				return ob;
		}

		if (injections == null)
			throw new IllegalArgumentException("No dependency for type " + type);

		Object cached = cache.get(type);
		if (cached != null)
			return cached;

		for (Object o : injections)
			if (type.isAssignableFrom(o.getClass()))
				if (cache.containsKey(type))
					throw new IllegalArgumentException("Double dependency for type " + type);
				else {
					cache.put(type, o);
					cached = o;
				}
		if (cached == null)
			throw new IllegalArgumentException("No dependency for type " + type);
		return cached;
	}

	@Override
	public String toString() {
		return "([DependencyInjector] map=" + map + ",buildersCount=" + builders.size() + ",injections=" + injections + ",cache=" + cache + ")";
	}

}
