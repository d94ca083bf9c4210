/*
 * Lets a type declaration receive a nested type declaration as a member.
 */
package dev.dralaria.parser.java;

interface ClassContainer {
	
	void addClass(ClassBase clazz);
	
}
