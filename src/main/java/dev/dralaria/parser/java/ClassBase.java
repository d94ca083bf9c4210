/*
 * Common base for type declarations: it holds annotations through Annotable and keeps a buffer of
 * pending annotations, which getAnnotationBuffer hands over and clears.
 */
package dev.dralaria.parser.java;

import java.util.ArrayList;
import java.util.List;

public abstract class ClassBase extends Annotation.Annotable implements Annotation.AnnotableBuffer, ClassContainer, Function.FunctionContainer, Variable.VariableContainer {
	
	private List<Annotation> annotationBuffer;

	public ClassBase(List<Annotation> annotations) {
		super(annotations);
	}
	
	@Override
	public void addAnnotationBuffer(Annotation annotation) {
		if (annotationBuffer == null) annotationBuffer = new ArrayList<>();
		annotationBuffer.add(annotation);
	}
	
	@Override
	public List<Annotation> getAnnotationBuffer() {
		// Returns null if nothing was added since the last call, and each call leaves the buffer
		// empty.
		List<Annotation> list = annotationBuffer;
		this.annotationBuffer = null;
		return list;
	}
	
}
