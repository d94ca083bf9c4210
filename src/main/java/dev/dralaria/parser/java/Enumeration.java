/*
 * Represents an enum declaration with its annotations, its name, an optional extends token, and a
 * member list kept in insertion order. build appends the annotations, the keyword, the name, any
 * extends clause and the braced members. find checks the annotations and then the direct members,
 * while findAll recurses through every member.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;

import java.util.ArrayList;
import java.util.List;

public class Enumeration extends ClassBase {
	
	private Token name;
	private Token extend;
	private List<JavaElement> elements;
	
	public Enumeration(List<Annotation> annotations, Token name) {
		super(annotations);
		this.name = name;
		this.elements = new ArrayList<>();
	}
	
	/**
	 * Passing null for extend leaves the extends clause out of build's output.
	 */
	public Enumeration(List<Annotation> annotations, Token name, Token extend) {
		this(annotations, name);
		this.extend = extend;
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
		super.build(builder);
		builder.append("enum");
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
		// A matching annotation is returned before any member is tested.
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
		// Each accepted member is added before its own subtree is searched, giving parent-first
		// order.
		for (JavaElement element : elements) {
			if (finder.apply(element)) list.add((E) element);
			element.findAll(finder, list);
		}
	}
	
}
