/*
 * Top of the tree for one source file: the package token, imports, and classes split into the
 * first one added and the rest. It also buffers annotations; getAnnotationBuffer hands the batch
 * over and clears it. build writes the package, the imports, then the main class followed by the
 * others; find and findAll search those classes in the same order.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.Bag;
import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;

import java.util.ArrayList;
import java.util.List;

public class JavaFile extends JavaElement implements ClassContainer, Annotation.AnnotableBuffer {

    /**
     * Null until the first addAnnotationBuffer call, and set back to null each time the buffer is
     * read.
     */
    private List<Annotation> annotationBuffer;

    private Token pack;
    private List<Import> imports;

    /**
     * The first class added becomes mainClazz; every later one goes to subClazz in order.
     */
    private ClassBase mainClazz;
    private List<ClassBase> subClazz;

    public JavaFile() {
        this.imports = new ArrayList<>();
        this.subClazz = new ArrayList<>();
    }

    /**
     * Takes the token from the bag; returns this so setup calls can chain.
     */
    JavaFile setPackage(Bag bag) {
        this.pack = bag.get();
        return this;
    }

    JavaFile addImport(Import gImport) {
        this.imports.add(gImport);
        return this;
    }

    @Override
    public void addClass(ClassBase clazz) {
        if (this.mainClazz == null) {
            this.mainClazz = clazz;
        } else {
            this.subClazz.add(clazz);
        }
    }

    public Token getPackage() {
        return this.pack;
    }

    public List<Import> getImports() {
        return this.imports;
    }

    public ClassBase getMainClass() {
        return this.mainClazz;
    }

    public List<ClassBase> getSubClasses() {
        return this.subClazz;
    }

    @Override
    public void addAnnotationBuffer(Annotation annotation) {
        if (this.annotationBuffer == null) {
            this.annotationBuffer = new ArrayList<>();
        }

        this.annotationBuffer.add(annotation);
    }

    @Override
    public List<Annotation> getAnnotationBuffer() {
        // Handing over and clearing in one step gives each buffered annotation out once; with
        // nothing buffered the result is null.
        List<Annotation> list = this.annotationBuffer;
        this.annotationBuffer = null;
        return list;
    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        builder.append("package ");
        builder.append(this.pack);
        builder.append(";");

        // Each import is written as "import ", then "static " for a static import, then the name
        // and ";".
        for (Import imp : this.imports) {
            builder.append("import ");

            if (imp.isStatic())
                builder.append("static ");

            builder.append(imp.getValue());
            builder.append(";");
        }

        this.mainClazz.build(builder);

        for (ClassBase clazz : this.subClazz) {
            clazz.build(builder);
        }
    }

    // /////////////////////////////
    // Elements manager

    @Override
    public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
        // Only the classes themselves are tested, main class first; members inside them are
        // reached only through findAll.
        if (finder.apply(this.mainClazz))
            return (E) this.mainClazz;

        for (ClassBase clazz : this.subClazz)
            if (finder.apply(clazz))
                return (E) clazz;

        return null;
    }

    @Override
    public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
        // Each class is tested, then searched itself, keeping file order with the main class
        // first.
        if (finder.apply(this.mainClazz))
            list.add((E) this.mainClazz);

        this.mainClazz.findAll(finder, list);

        for (ClassBase clazz : this.subClazz) {
            if (finder.apply(clazz))
                list.add((E) clazz);

            clazz.findAll(finder, list);
        }
    }

}
