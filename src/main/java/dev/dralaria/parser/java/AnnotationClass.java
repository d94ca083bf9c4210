/*
 * Represents an annotation type declaration: its annotations, its name, and a member list filled
 * through addFunction, addVariable and addClass in arrival order. build emits the annotations,
 * then "@interface ", the name, an extends clause when one is set, and the members between braces.
 * find and findAll search the annotations before the members.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;

import java.util.ArrayList;
import java.util.List;

public class AnnotationClass extends ClassBase {
	
	private Token name;
	private Token extend;
	private List<JavaElement> elements;
	
	public AnnotationClass(List<Annotation> annotations, Token name) {
		super(annotations);
		this.name = name;
		this.elements = new ArrayList<>();
	}
	
	@Override
	public void addFunction(Function function) {
		elements.add(function);
	}

	@Override
	public void addVariable(Variable variable) {
		elements.add(variable);
	}
	
	@Override
	public void addClass(ClassBase clazz) {
		elements.add(clazz);
	}
	
	public Token getName() {
		return name;
	}
	
	public Token getExtension() {
		return extend;
	}
	
	public List<JavaElement> getElements() {
		return elements;
	}
	
	@Override
	public void build(ElementBuilder.Builder builder) throws Exception {
		// Annotations are appended first so they come before the declaration keyword in the
		// output.
		super.build(builder);
		builder.append("@interface ");
		builder.append(name);
		if (extend != null) {
			builder.append(" extends ");
			builder.append(extend);
		}
		builder.append("{");
		if (elements != null) {
			for (JavaElement element : elements) {
				element.build(builder);
			}
		}
		builder.append("}");
	}
	
	@Override
	public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
		// Annotation matches win; members are then tested one level deep without recursion,
		// whereas findAll walks each member's subtree too.
		E annotation = super.find(finder);
		if (annotation != null) return annotation;
		
		if (elements == null) return null;
		for (JavaElement element : elements) {
			if (finder.apply(element)) return (E) element;
		}
		return null;
	}
	
	@Override
	public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
		super.findAll(finder, list);
		
		if (elements == null) return;
		for (JavaElement element : elements) {
			// Each accepted member is added before its own subtree is searched, so a parent is
			// listed before its descendants.
			if (finder.apply(element)) list.add((E) element);
			element.findAll(finder, list);
		}
	}
}
