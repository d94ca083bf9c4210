/*
 * Supplies values for constructor parameters and fields from four sources: unnamed objects matched
 * by assignable type, objects registered by name, suppliers keyed by exact class, and resolvers
 * tried in order. find is the single lookup behind every apply method. Unnamed lookups check the
 * object array first, caching the match per requested type, then suppliers, then resolvers. Named
 * lookups use the name map and store whatever they produce under that name. ofServices scans
 * packages for classes annotated with Injection, builds any scanned class a constructor or field
 * needs before the class that needs it, and registers each result so later lookups find it.
 */
package dev.dralaria.framework.dependency;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class DependencyInjector {

	/**
	 * Named objects; find also stores supplier or resolver results here, so a name keeps the first
	 * value produced for it.
	 */
	private Map<String, Object> map = new HashMap<>();
	private Map<Class<?>, Supplier<?>> suppliers = new HashMap<>();
	private List<DependencyResolver> resolvers;
	/**
	 * Unnamed objects; while null, find skips the array and cache and goes straight to suppliers
	 * and resolvers.
	 */
	private Object[] injections;
	/**
	 * Maps a requested type to the array element that matched it; created together with the first
	 * array.
	 */
	private Map<Class<?>, Object> cache;

	public DependencyInjector of(Object... injections) {
		// The first call keeps the given array and creates the cache; later calls copy both arrays
		// into a new one and leave cached matches in place.
		if (this.injections == null) {
			this.injections = injections;
			this.cache = new HashMap<>();
			return this;
		}

		Object[] array = new Object[this.injections.length + injections.length];
		System.arraycopy(this.injections, 0, array, 0, this.injections.length);
		System.arraycopy(injections, 0, array, this.injections.length, injections.length);
		this.injections = array;
		return this;
	}

	public DependencyInjector of(String name, Object injection) {
		map.put(name, injection);
		return this;
	}

	public DependencyInjector of(Class<?> type, Supplier<?> injection) {
		suppliers.put(type, injection);
		return this;
	}

	public DependencyInjector of(DependencyResolver resolver) {
		if (resolvers == null) {
			resolvers = new ArrayList<>();
		}
		resolvers.add(resolver);
		return this;
	}

	public DependencyInjector of(DependencyInjector injector) {
		// Another injector's array is appended and its cache copied; its names and suppliers
		// overwrite equal keys here, and its resolvers are added after these.
		if (injector.injections != null) {
			of(injector.injections);
			cache.putAll(injector.cache);
		}

		map.putAll(injector.map);
		suppliers.putAll(injector.suppliers);
		if (injector.resolvers != null) {
			if (resolvers == null) {
				resolvers = new ArrayList<>(injector.resolvers);
			} else {
				resolvers.addAll(injector.resolvers);
			}

		}
		return this;
	}

	public DependencyInjector ofServices(String... packages) throws InstantiationException, IllegalAccessException, InvocationTargetException {
		if (packages.length == 0) {
			// default to the package of the calling class
			String callTrace = Thread.currentThread().getStackTrace()[2].getClassName();
			packages = new String[] { callTrace.substring(0, callTrace.lastIndexOf('.')) };
		}
		Set<Dependency> dependencies = new HashSet<>();
		for (String packageName : packages) {
			scanPackage(packageName, dependencies);
		}

		// Each pass builds one remaining class; building removes it, and any class built on the
		// way, from the set.
		while (!dependencies.isEmpty()) {
			Dependency dependency = dependencies.iterator().next();
			resolveServices(dependency, dependencies, null);
		}
		return this;
	}
	
	private void scanPackage(String packageName, Set<Dependency> dependencies) {
		// Reads the resource for the package path line by line as entry names; names without a dot
		// are scanned as subpackages.
		InputStream resource = ClassLoader.getSystemClassLoader().getResourceAsStream(packageName.replace(".", "/"));

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource))) {
			String name;
			while ((name = reader.readLine()) != null) {
				if (name.endsWith(".class")) {
					Class<?> clazz = Class.forName(packageName + "." + name.substring(0, name.length() - 6));
					// Skipped because building uses only the first declared constructor, which
					// would be ambiguous with several public ones.
					if(clazz.getConstructors().length > 1) {
						continue;
					}
					Injection annotation = clazz.getAnnotation(Injection.class);
					if (annotation == null) {
						continue;
					}
					dependencies.add(new Dependency(annotation, clazz));
				} else if (!name.contains(".")) {
					scanPackage(packageName + "." + name, dependencies);
				}
			}
		} catch (Exception e) {
			System.err.println("Failed to read " + packageName);
			e.printStackTrace();
		}
	}

	private Object resolveServices(Dependency dependency, Set<Dependency> dependencies, Set<Class<?>> building) throws InstantiationException, IllegalAccessException, InvocationTargetException {
		// Removed before building so the outer loop and later searches do not pick this class
		// again.
		dependencies.remove(dependency);
		Class<?> type = dependency.getType();
		Constructor<?> constructor = type.getDeclaredConstructors()[0];
		Parameter[] parameters = constructor.getParameters();
		Object[] injections = new Object[parameters.length];
		
		for(int i = 0; i < parameters.length; i++) {
			Parameter parameter = parameters[i];
			try {
				injections[i] = find(parameter.getAnnotation(Injection.class), parameter.getType(), parameter.getName());
			} catch (IllegalArgumentException e) {
				if (building == null) {
					building = new HashSet<>();
				}
				building.add(type);
				injections[i] = resolveServices(dependencies, parameter.getType(), building, e);
			}
		}
		
		Object res = constructor.newInstance(injections);

		for (Field field : type.getDeclaredFields()) {
			Injection injection = field.getAnnotation(Injection.class);
			if (injection != null) {
				field.setAccessible(true);
				try {
					field.set(res, find(injection, field.getType(), field.getName()));
				} catch (IllegalArgumentException e) {
					if (building == null) {
						building = new HashSet<>();
					}
					building.add(type);
					field.set(res, resolveServices(dependencies, field.getType(), building, e));

				}
			}
		}
		
		// Registered unnamed in the array, found by type, or under the annotation's value as a
		// name.
		Injection injection = dependency.getAnnotation();
		String named = injection == null ? "" : injection.value();
		if(named.isEmpty()) {
			of(res);
		} else {
			of(named, res);
		}
		return res;
	}

	/**
	 * Builds each remaining scanned class assignable to the type; a second match throws. Example:
	 * A needs B and B needs A; building A marks A and builds B, B finds no A left, and A in
	 * building reports a cycle.
	 */
	private Object resolveServices(Set<Dependency> dependencies, Class<?> type, Set<Class<?>> building, IllegalArgumentException exception) throws InstantiationException, IllegalAccessException, InvocationTargetException {
		Object found = null;
		List<Dependency> list = new ArrayList<>(dependencies);
		for (Dependency d : list) {
			if (type.isAssignableFrom(d.getType())) {
				if (found != null) {
					throw new IllegalArgumentException("Double dependency for type " + type + " ! " + found.getClass() + " and " + d.getType());
				}
				found = resolveServices(d, dependencies, building);
			}
		}
		if (found == null) {
			if (building.contains(type)) {
				throw new IllegalArgumentException("Circular Dependencies found ! " + building);
			}
			// No candidate and no cycle, so find's original error is passed on.
			throw exception;
		}
		return found;
	}

	/**
	 * Creates clazz through its first declared constructor with parameters from find, then fills
	 * each Injection-annotated field.
	 */
	public Object apply(Injection annotation, Class<?> clazz) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
		Constructor<?> constructor = clazz.getDeclaredConstructors()[0];
		Object res = constructor.newInstance(apply(constructor));

		for (Field field : clazz.getDeclaredFields()) {
			Injection injection = field.getAnnotation(Injection.class);
			if (injection != null) {
				field.setAccessible(true);
				field.set(res, apply(field));
			}
		}
		return res;
	}

	/**
	 * One value per parameter, using the parameter's Injection annotation when present.
	 */
	public Object[] apply(Executable executable) {

		Parameter[] parameters = executable.getParameters();
		Object[] injectable = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Parameter parameter = parameters[i];
			Injection injection = parameter.getAnnotation(Injection.class);
			injectable[i] = find(injection, parameter.getType(), parameter.getName());
		}
		return injectable;
	}

	public Object apply(Field field) {
		return find(field.getAnnotation(Injection.class), field.getType(), field.getName());
	}
	
	/**
	 * Unnamed lookup with no annotation or an empty value. Example: with injections {"x", 5},
	 * CharSequence caches and returns "x", while Object matches both and throws.
	 */
	public Object find(Injection annotation, Class<?> type, String name) {
		if (annotation == null || annotation.value().isEmpty()) {
			if (injections == null) {
				Supplier<?> supplier = suppliers.get(type);
				if (supplier == null) {
					Object inj = applyResolvers(annotation, type, name);
					if(inj == null) {
						throw new IllegalArgumentException("No dependency for type " + type);
					} else {
						return inj;
					}
				} else {
					return supplier.get();
				}
			}

			// A cached match returns without rescanning, so objects appended later are not checked
			// for that type.
			Object res = cache.get(type);
			if (res != null) {
				return res;
			}

			for (Object injection : injections) {
				if (type.isAssignableFrom(injection.getClass())) {
					// The whole array is scanned so a second assignable element throws instead of
					// being passed over.
					if (cache.containsKey(type)) {
						throw new IllegalArgumentException("Double dependency for type " + type + " ! " + cache.get(type).getClass() + " and " + injection.getClass());
					}

					cache.put(type, injection);
					res = injection;
				}
			}
			if (res == null) {
				Supplier<?> supplier = suppliers.get(type);
				if (supplier == null) {
					Object inj = applyResolvers(annotation, type, name);
					if(inj == null) {
						throw new IllegalArgumentException("No dependency for type " + type);
					} else {
						return inj;
					}
				} else {
					return supplier.get();
				}
			} else {
				return res;
			}
		} else {
			// Named lookup: a miss falls back to the supplier for the exact type, then the
			// resolvers, and the result is kept under the name.
			Object inj = map.get(annotation.value());
			if (inj == null) {
				Supplier<?> supplier = suppliers.get(type);
				if (supplier == null) {
					inj = applyResolvers(annotation, type, name);
					if(inj == null) {
						throw new IllegalArgumentException("No dependency named " + annotation.value() + " (" + map.keySet() + ")");
					}
				} else {
					inj = supplier.get();
				}
				map.put(annotation.value(), inj);
			}
			return inj;
		}
	}

	/**
	 * Returns the first non-null result in registration order, or null when there are no resolvers
	 * or all return null.
	 */
	private Object applyResolvers(Injection annotation, Class<?> type, String name) {
		if(resolvers == null) {
			return null;
		}
		for(DependencyResolver resolver : resolvers) {
			Object inj = resolver.resolve(annotation, type, name);
			if(inj != null) {
				return inj;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "("
				+ "[DependencyInjector] "
				+ "map=" + map 
				+ ",resolversCount=" + (resolvers == null ? 0 : resolvers.size())
				+ ",injections=" + injections
				+ ",cache=" + cache 
				+ ")";
	}
}
