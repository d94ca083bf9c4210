/*
 * Represents a class declaration with its annotations, its name, optional extends and implements
 * tokens, and a member list of functions, variables and nested types kept in insertion order.
 * build appends the annotations, then "class ", the name, any clauses and the braced members to
 * the shared builder. find and findAll search the annotations before the members.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;

import java.util.ArrayList;
import java.util.List;

public class Class extends ClassBase {

	private Token name;
	private Token extend;
	/**
	 * This is a single token, so build writes at most one implemented type after "implements ".
	 */
	private Token implement;
	private List<JavaElement> elements;
	
	public Class(List<Annotation> annotations, Token name) {
		super(annotations);
		this.name = name;
		this.elements = new ArrayList<>();
	}
	
	public Class(List<Annotation> annotations, Token name, Token extend, Token implement) {
		this(annotations, name);
		this.extend = extend;
		this.implement = implement;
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
	
	public Token getImplementations() {
		return implement;
	}
	
	public List<JavaElement> getElements() {
		return elements;
	}
	
	@Override
	public void build(ElementBuilder.Builder builder) throws Exception {
		super.build(builder);
		builder.append("class ");
		builder.append(name);
		if (extend != null) {
			builder.append(" extends ");
			builder.append(extend);
		}
		if (implement != null) {
			builder.append(" implements ");
			builder.append(implement);
		}
		// Each member renders itself into the same builder, so nested types recurse through their
		// own build.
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
		// A match among the annotations wins over any member; members are tested one level deep
		// only.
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
		// Each member is added if accepted and then searched recursively, so the results list a
		// parent before its descendants.
		for (JavaElement element : elements) {
			if (finder.apply(element)) list.add((E) element);
			element.findAll(finder, list);
		}
	}

}
