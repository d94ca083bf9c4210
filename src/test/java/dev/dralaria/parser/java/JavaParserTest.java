/*
 * Parses two Java sources with JavaParser and checks both the element tree it builds and the
 * source it writes back. find returns the first element a predicate accepts and findAll collects
 * every match into a list in the order the tests index; main reads the file named by its first
 * argument and writes the rebuilt source to the second. The rebuilt source uses its own spacing,
 * so the checks look for fragments rather than whole text.
 */
package dev.dralaria.parser.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dralaria.parser.java.operation.MethodCallOperation;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaParserTest {

	/**
	 * The sample touches a package, plain and static imports, annotations, inheritance, nested
	 * generics, a constructor, loops, conditionals, try blocks, switch, a lambda and a generic
	 * method with a throws clause.
	 */
	static final String SOURCE = """
			package demo.sample;

			import java.util.List;
			import static java.lang.Math.max;

			@Deprecated
			public class Sample extends Base implements Runnable {
				private List<Map<String, Integer>> values = new ArrayList<>();

				public Sample(String name) {
					this.name = name;
				}

				@Override
				public void run() {
					int total = 0;
					for (int i = 0; i < 10; i++) {
						total += i;
					}
					while (total > 100) {
						total = total - 1;
					}
					if (total == 45) {
						System.out.println("sum " + total);
					} else {
						total = max(total, 1);
					}
					try {
						values.clear();
					} catch (RuntimeException e) {
						e.printStackTrace();
					} finally {
						total = 0;
					}
					switch (total) {
					case 0:
						total = 1;
						break;
					default:
						total = 2;
					}
					Runnable r = () -> System.out.println(total);
				}

				public static <T> T first(List<T> list) throws Exception {
					return list.get(0);
				}
			}
			""";

	@Test
	void mainParsesTheInputFileAndWritesItsRebuiltSource(@TempDir Path dir) throws Exception {
		Path in = Files.writeString(dir.resolve("Sample.java"), SOURCE);
		Path out = dir.resolve("out.txt");
		JavaParser.main(new String[] { in.toString(), out.toString() });
		String rebuilt = Files.readString(out);
		assertTrue(rebuilt.startsWith("package demo.sample;"), rebuilt);
		// Generic type arguments come back without spaces, and the rebuilder adds its own spaces
		// around names and the = sign.
		for (String part : new String[] { "import static", "java.lang.Math.max;", "java.util.List;", "class", "Sample extends Base implements Runnable",
				"List<Map<String,Integer>>  values=  new ArrayList<>()", "public void run()", "public static <T> T first( List<T> list)",
				"values.clear()" })
			assertTrue(rebuilt.contains(part), part + " in " + rebuilt);
	}

	@Test
	void findAndFindAllSearchTheParsedTree() throws Exception {
		JavaFile file = new JavaFile();
		new JavaParser().parse(new BufferedReader(new StringReader(SOURCE)), file);
		assertEquals("demo.sample", file.getPackage().getValue());
		// The second import is the static one; its value is the full dotted name without the
		// static keyword.
		assertEquals("java.lang.Math.max", file.getImports().get(1).getValue().getValue());
		assertTrue(file.getImports().get(1).isStatic());

		// find returns the first element the predicate accepts, here the class.
		Class clazz = file.find(e -> e instanceof Class);
		assertEquals("Sample", clazz.getName().getValue());
		assertEquals("Runnable", clazz.getImplementations().getValue());

		List<Function> functions = new ArrayList<>();
		file.findAll(e -> e instanceof Function, functions);
		// The constructor counts as a function named after its class, so the order is Sample, run,
		// first.
		assertEquals("Sample run first", functions.stream().map(f -> f.getName().getValue()).collect(Collectors.joining(" ")));
		// first is the third function, and its throws clause keeps Exception as its first entry.
		assertEquals("Exception", functions.get(2).getThrowables().get(0).getValue());

		List<Variable> variables = new ArrayList<>();
		file.findAll(e -> e instanceof Variable, variables);
		// The field is the first variable found, and its type is stored with its spaces removed.
		assertEquals("List<Map<String,Integer>>", variables.get(0).getType().getValue());

		List<Value.MethodCallValue> calls = new ArrayList<>();
		file.findAll(e -> e instanceof Value.MethodCallValue, calls);
		// The unqualified call to max keeps the parentheses in its token and has no base.
		assertTrue(calls.stream().anyMatch(c -> c.getToken().getValue().equals("max()") && c.base() == null), calls.toString());
	}

	/**
	 * A second sample for expressions: binary operators, instanceof, a conditional, array and
	 * object creation, chained calls and an annotation with named values.
	 */
	static final String RULES = """
			package demo.rules;

			abstract class Shape {
				@SuppressWarnings(value = "x", other = "y")
				abstract int area();

				int f(int a, Object o) {
					int sum = a + b * c;
					boolean text = o instanceof String;
					int max = a > 1 ? a : 2;
					int[] cells = new int[3];
					Object built = new StringBuilder(a);
					g(a).h();
					return sum + 1;
				}
			}
			""";

	@Test
	void expressionsAndCallsKeepEveryPartInTheTreeAndTheRebuiltSource(@TempDir Path dir) throws Exception {
		JavaFile file = new JavaFile();
		new JavaParser().parse(new BufferedReader(new StringReader(RULES)), file);

		List<Function> functions = new ArrayList<>();
		file.findAll(e -> e instanceof Function, functions);
		// The abstract method has no body yet still counts as a function.
		assertEquals("area f", functions.stream().map(f -> f.getName().getValue()).collect(Collectors.joining(" ")));

		List<Variable> variables = new ArrayList<>();
		file.findAll(e -> e instanceof Variable, variables);
		// The parameters a and o are the first two variables, so index 2 is sum. The replacement
		// turns each leaf printed as Value[token=Token[line;column;NAME;name], content=null] into
		// its bare name, leaving the operators and spaces of the printed tree.
		assertEquals("a + b * c", variables.get(2).getValue().toString().replaceAll("Value\\[token=Token\\[\\d+;\\d+;NAME;(\\w+)\\], content=null\\]", "$1"));
		// Index 3 is text: instanceof is held as a pair whose right side is the type String.
		assertEquals("String", ((Value.BiValue) variables.get(3).getValue()).right().getToken().getValue());
		// Index 5 is cells; array creation is an instance value whose token is the element type
		// int.
		assertEquals("int", ((Value.InstanceValue) variables.get(5).getValue()).getToken().getValue());

		List<Value.TriValue> conditions = new ArrayList<>();
		file.findAll(e -> e instanceof Value.TriValue, conditions);
		// The first conditional is the one assigned to max, and its success branch is a.
		assertEquals("a", conditions.get(0).success().getToken().getValue());

		List<MethodCallOperation> operations = new ArrayList<>();
		file.findAll(e -> e instanceof MethodCallOperation, operations);
		// The first call operation found has a null parameter list rather than an empty one.
		assertNull(operations.get(0).getParameters());

		Path in = Files.writeString(dir.resolve("Shape.java"), RULES);
		Path out = dir.resolve("out.txt");
		JavaParser.main(new String[] { in.toString(), out.toString() });
		// Runs of whitespace collapse to one space, so the checks do not depend on line breaks or
		// indentation.
		String rebuilt = Files.readString(out).replaceAll("\\s+", " ");
		// The fragments follow the rebuilder's spacing, as in the named annotation values and in
		// the conditional.
		for (String part : new String[] { "SuppressWarnings(value= \"x\", other= \"y\")", "a>? 1? a: 2", "new StringBuilder(a)", "g(a).h()", "return sum+ 1" })
			assertTrue(rebuilt.contains(part), part + " in " + rebuilt);
	}

}
