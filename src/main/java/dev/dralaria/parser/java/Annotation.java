/*
 * Models a Java annotation as a name token plus optional parameters and renders it back through
 * ElementBuilder.Builder. The nested Annotable base gives an element a possibly null list of
 * annotations, which build emits in order and the find methods search. AnnotableBuffer lets a
 * container collect annotations and hand them over later.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;

import java.util.List;
import java.util.Map;

public class Annotation extends JavaElement {

	/**
	 * This class define element that can hold {@link Annotation}
	 */
	public static abstract class Annotable extends JavaElement {
		
		private List<Annotation> annotations;
		
		public Annotable(List<Annotation> annotations) {
			this.annotations = annotations;
		}
		
		public List<Annotation> getAnnotations() {
			return annotations;
		}
		
		/**
		 * Returns the first annotation the finder accepts, or null when none matches or the list
		 * is null.
		 */
		public Annotation findAnnotation(java.util.function.Function<Annotation, Boolean> finder) {
			if (annotations == null) return null;
			for (Annotation annotation : annotations) {
				if (finder.apply(annotation)) return annotation;
			}
			return null;
		}
		
		public boolean hasAnnotation(java.util.function.Function<Annotation, Boolean> finder) {
			if (annotations == null) return false;
			for (Annotation annotation : annotations) {
				if (finder.apply(annotation)) return true;
			}
			return false;
		}
		
		@Override
		public void build(ElementBuilder.Builder builder) throws Exception {
			if (annotations == null) return;
			for (Annotation annotation : annotations) {
				annotation.build(builder);
			}
		}
		
		/**
		 * Tests only the annotations themselves, whereas findAll also descends into each
		 * annotation's values.
		 */
		@Override
		public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
			if (annotations == null) return null;
			for (Annotation annotation : annotations) {
				if (finder.apply(annotation)) return (E) annotation;
			}
			return null;
		}
		
		@Override
		public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
			if (annotations == null) return;
			for (Annotation annotation : annotations) {
				if (finder.apply(annotation)) list.add((E) annotation);
				annotation.findAll(finder, list);
			}
		}
	}
	
	public static interface AnnotableBuffer {
		void addAnnotationBuffer(Annotation annotation);
		List<Annotation> getAnnotationBuffer();
	}
	
	private Token name;
	/**
	 * A null key stands for an unnamed value; the output order of entries follows the map's
	 * iteration order.
	 */
	private Map<Token, Value> values;
	
	public Annotation(Token name) {
		this.name = name;
	}
	
	public Annotation(Token name, Map<Token, Value> values) {
		this(name);
		this.values = values;
	}

	public Token getName() {
		return name;
	}
	
	public Map<Token, Value> getParameters() {
		return values;
	}
	
	@Override
	public void build(ElementBuilder.Builder builder) throws Exception {
		System.out.println("build annotation " + name + " | " + values);
		builder.append(name);
		
		// Example: parameters {a=X, b=Y} append "(", a, "=", X's tokens, ",", b, "=", Y's tokens,
		// ")"; a null or empty map emits no parentheses at all.
		if (values != null && values.size() > 0) {
			builder.append("(");
			boolean first = true;
			for (Map.Entry<Token, Value> entry : values.entrySet()) {
				if (!first)
					builder.append(",");
				first = false;
				if (entry.getKey() != null) {
					builder.append(entry.getKey());
					builder.append("=");
				}
				entry.getValue().build(builder);
			}
			builder.append(")");
		}
	}
	
	@Override
	public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
		// Only the direct parameter values are tested here; findAll also recurses into each value.
		if (values == null) return null;
		for (Value value : values.values()) {
			if (finder.apply(value)) return (E) value;
		}
		return null;
	}
	
	@Override
	public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
		if (values == null) return;
		for (Value value : values.values()) {
			if (finder.apply(value)) list.add((E) value);
			value.findAll(finder, list);
		}
	}
	
}
