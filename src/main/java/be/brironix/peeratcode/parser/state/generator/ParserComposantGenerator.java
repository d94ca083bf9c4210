/*
 * Reads a grammar description from a file, parses it into a tree of named composants and prints a
 * build line for each one in an order where every composant that another redirects to comes first.
 * load() sets up a dralaria Parser whose state trees turn tokens into Element objects: each
 * top-level NAME creates a Composant, and its parenthesized operations fill that composant's ways
 * with validators, calls, redirections and labelled sub-blocks. generate() then asks each
 * registered composant for the redirection targets it contains and repeatedly builds the first one
 * with no unbuilt target left. A cycle, or a target that is never declared, ends the run with an
 * IllegalStateException.
 */
package be.brironix.peeratcode.parser.state.generator;

import dev.dralaria.parser.Bag;
import dev.dralaria.parser.Parser;
import dev.dralaria.parser.Token;
import dev.dralaria.parser.TokenType;
import dev.dralaria.parser.Tokenizer;
import dev.dralaria.parser.state.RedirectStateTree;
import dev.dralaria.parser.state.StateTree;
import be.brironix.peeratcode.parser.state.generator.ParserComposantGenerator.SynthaxeComposant.Composant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ParserComposantGenerator {
	/**
	 * Set by the constructor and read to the end by the single parse in load(), so each instance
	 * can generate only once.
	 */
	private BufferedReader reader;

	/**
	 * Expects the grammar file path as the first argument.
	 */
	public static void main(String[] args) throws Exception {
		ParserComposantGenerator generator = new ParserComposantGenerator(new BufferedReader(
				new FileReader(new File(args[0]))));
		generator.generate();
	}

	public ParserComposantGenerator(BufferedReader reader) {
		this.reader = reader;
	}

	/**
	 * Builds in dependency order: a composant is built only once every name it redirects to has
	 * been built and removed from the other sets.
	 */
	public void generate() throws Exception {
		SynthaxeComposant synthax = load();

		Map<String, Set<String>> dependency = synthax.dependency();
		// repeatedly build a composant whose dependencies are all built, then drop it from the others
		mainLoop: while (!dependency.isEmpty()) {
			for (Entry<String, Set<String>> composant : dependency.entrySet()) {
				if (composant.getValue().isEmpty()) {
					synthax.composants.get(composant.getKey()).build();
					dependency.remove(composant.getKey());
					for (Entry<String, Set<String>> entry : dependency.entrySet()) {
						// Dropping the built name from every remaining set is what lets composants
						// that redirect to it become buildable on a later pass.
						entry.getValue().remove(composant.getKey());
					}
					// The map changed while this HashMap iterator was open; restarting the outer
					// loop takes a fresh iterator instead of hitting the fail-fast check on the
					// old one.
					continue mainLoop;
				}
			}
			// Nothing left can be built: the rest redirect to each other or to a missing name.
			throw new IllegalStateException("Unresolved composants: " + dependency);
		}
	}

	/**
	 * Each end builder gets the element returned by the previous builder, so the Composant
	 * returned for a name or operation becomes the target of the operations that follow it.
	 */
	private SynthaxeComposant load() throws Exception {
		SynthaxeComposant composant = new SynthaxeComposant();

		Parser<Element> p = new Parser<Element>() {
			{
				// Validator grammar: "[tokens]" or "{tokens}", then optionally "*", "=" or "*=".
				StateTree<Element> validator = new StateTree<>();

				StateTree<Element> modifiers = new StateTree<>();
				// A bracketed action with no modifier ends here; the Validator is stored as the
				// bag's value so the operation reading this sub-bag can fetch it.
				modifiers.end((element, bag) -> {
					Element result = new SynthaxeComposant.Composant.Validator(bag);
					bag.set(result);
					return result;
				});

				// "=" may follow "*" through the link below, but nothing follows "=", so "=*" is
				// not accepted.
				StateTree<Element> end = modifiers.then(v -> v.validate(t -> t.getValue().equals("="),
						(bag, t) -> bag.set("end", true)));
				StateTree<Element> loop = modifiers.then(v -> v.validate(t -> t.getValue().equals("*"),
						(bag, t) -> bag.set("loop", true)));
				loop.then(end);

				loop.end((element, bag) -> {
					Element result = new SynthaxeComposant.Composant.Validator(bag);
					bag.set(result);
					return result;
				});

				end.end((element, bag) -> {
					Element result = new SynthaxeComposant.Composant.Validator(bag);
					bag.set(result);
					return result;
				});

				// The simple "[...]" and custom "{...}" forms join the inner tokens into one token.
				// Validator stores that value as its action, wrapped again in the matching
				// brackets.
				StateTree<Element> simpleAction = validator
						.then(v -> v.validate(t -> t.getValue().equals("[")))
						.then(v -> v.validate(t -> !t.getValue().equals("]"), (bag, t) -> bag.set(bag.get() == null ? t : bag.<Token>get().concat(t))))
						.loop()
						.then(v -> v.validate(t -> t.getValue().equals("]"), (bag, t) -> bag.set("type", "simple")));
				StateTree<Element> customAction = validator.then(v -> v.validate(t -> t.getValue().equals("{")))
						.then(v -> v.validate(t -> !t.getValue().equals("}"), (bag, t) -> bag.set(bag.get() == null ? t : bag.<Token>get().concat(t))))
						.loop()
						.then(v -> v.validate(t -> t.getValue().equals("}"), (bag, t) -> bag.set("type", "custom")));

				// Both bracket forms share the modifier states, so the Validator constructor tells
				// them apart only by the "type" key.
				simpleAction.then(modifiers);
				customAction.then(modifiers);

				// Named suffix grammar: "-> name" or "-> logic(name)".
				StateTree<Element> namedValidator = new StateTree<>();
				StateTree<Element> leftSide = namedValidator
						.then(v -> v.validate(t -> t.getValue().equals("-")) && v.validate(t -> t.getValue().equals(">")))
						.then(v -> v.validate(t -> t.getType().equals(TokenType.NAME), (bag, t) -> bag.set(t)));

				leftSide.end((element, bag) -> {
					Element result = new SynthaxeComposant.Composant.NamedElement(bag);
					bag.set(result);
					return result;
				});

				// In the parenthesized form the first NAME becomes the logic and the inner NAME,
				// stored under "inside", becomes the name.
				leftSide.then(v -> v.validate(t -> t.getValue().equals("("))
						&& v.validate(t -> t.getType().equals(TokenType.NAME), (bag, t) -> bag.set("inside", t))
						&& v.validate(t -> t.getValue().equals(")"))).end((element, bag) -> {
							Element result = new SynthaxeComposant.Composant.NamedElement(bag);
							bag.set(result);
							return result;
						});

				StateTree<Element> operations = new StateTree<>();

				StateTree<Element> operation = new StateTree<>();

				StateTree<Element> sub_operations = new StateTree<>();

				// Labelled block: "label :" followed by sub-operations that fill a separate
				// Composant declared in the enclosing one.
				StateTree<Element> gotoValidator = new StateTree<>();
				gotoValidator.then(v -> v.validate(t -> t.getType().equals(TokenType.NAME), (bag, t) -> bag.set(t)))
						.then(v -> v.validate(t -> t.getValue().equals(":")))
						.end((element, bag) -> {
					SynthaxeComposant.Composant parent = (SynthaxeComposant.Composant) element;
					Composant comp = new Composant();
					// The child's title joins the enclosing title and the label, e.g. title "expr"
					// and label "tail" give "expr_tail".
					comp.title = parent.title + "_" + bag.<Token>get().getValue();
					// The map holds comp's initial way, the same object comp's first include moves
					// into its path, so ways added before that include show up under the label.
					parent.declare(bag.<Token>get().getValue(), comp.current);
					// While set, the suit handlers send their ways to comp instead of the
					// enclosing composant; the end after the sub-operations clears it.
					parent.currentDeclared = comp;
					return parent;
				})
						.then(new RedirectStateTree<>(sub_operations, (global, local) -> global.set("operations", local)))
						.end((element, bag) -> {
							((SynthaxeComposant.Composant) element).currentDeclared = null;
							return element;
						});

				// A bare NAME is a redirection, the only element that adds a name to the
				// dependency sets.
				StateTree<Element> redirection = new StateTree<>();
				redirection.then(v -> v.validate(t -> t.getType().equals(TokenType.NAME), (bag, t) -> bag.set(t)))
						.end((element, bag) -> {
							Element result = new SynthaxeComposant.Composant.Redirection(bag);
							bag.set(result);
							return result;
						});

				// ":" NAME is a call; unlike a redirection it adds no name to the build order.
				StateTree<Element> methodCall = new StateTree<>();
				methodCall.then(v -> v.validate(t -> t.getValue().equals(":")))
						.then(v -> v.validate(t -> t.getType().equals(TokenType.NAME), (bag, t) -> bag.set(t)))
						.end((element, bag) -> {
							Element result = new SynthaxeComposant.Composant.ComposantCall(bag);
							bag.set(result);
							return result;
						});

				// Returns the element unchanged, so operations inside the parentheses go to
				// whatever composant the previous builder returned.
				StateTree<Element> op_childs = new StateTree<>();
				op_childs.then(v -> v.validate(t -> t.getValue().equals("(")))
						.then(new RedirectStateTree<>(operations, (g, l) -> g.set("operations", l)))
						.then(v -> v.validate(t -> t.getValue().equals(")")))
						.end((element, bag) -> element);

				// A labelled block sets no value on its operation bag, so the null checks in the
				// suit handlers leave it out of the sequence.
				operation.then(new RedirectStateTree<>(gotoValidator, (g, l) -> g.set("goto", l)))
				.end((element, bag) -> {
					return element;
				});
				// Each validator operation gets a fresh Composant, returned as the element, so a
				// following "( ... )" fills the validator's own nested composant rather than the
				// enclosing one.
				StateTree<Element> op_validator = operation.then(new RedirectStateTree<>(validator, (g, l) -> g.set("validator", l)));
				op_validator.end((element, bag) -> {
					SynthaxeComposant.Composant.Validator result = bag.<Bag>get("validator").<SynthaxeComposant.Composant.Validator>get();
					bag.set(result);
					Composant comp = new Composant();
					result.composant = comp;
					return comp;
				}).then(op_childs);
				// When "-> name" follows, the NamedElement wraps the validator as its child, and the
				// child operations go to the validator's new Composant.
				op_validator.then(new RedirectStateTree<>(namedValidator, (g, l) -> g.set("namedValidator", l))).end((element, bag) -> {
					// The NamedElement takes the validator's place in the sequence and wraps it as
					// child; the nested composant still hangs off the validator, which
					// NamedElement.dependency reaches through that child.
					SynthaxeComposant.Composant.NamedElement result = bag.<Bag>get("namedValidator").<SynthaxeComposant.Composant.NamedElement>get();
					result.child = bag.<Bag>get("validator").get();
					bag.set(result);
					Composant comp = new Composant();
					bag.<Bag>get("validator").<SynthaxeComposant.Composant.Validator>get().composant = comp;
					return comp;
				}).then(op_childs);

				// Same pattern as the validator operation, for a call with an optional named
				// suffix.
				StateTree<Element> op_call = operation.then(new RedirectStateTree<>(methodCall, (g, l) -> g.set("methodCall", l)));
				op_call.end((element, bag) -> {
					SynthaxeComposant.Composant.ComposantCall result = bag.<Bag>get("methodCall").<SynthaxeComposant.Composant.ComposantCall>get();
					bag.set(result);
					Composant comp = new Composant();
					result.composant = comp;
					return comp;
				}).then(op_childs);
				op_call.then(new RedirectStateTree<>(namedValidator, (g, l) -> g.set("namedValidator", l))).end((element, bag) -> {
					SynthaxeComposant.Composant.NamedElement result = bag.<Bag>get("namedValidator").<SynthaxeComposant.Composant.NamedElement>get();
					result.child = bag.<Bag>get("methodCall").get();
					bag.set(result);
					Composant comp = new Composant();
					bag.<Bag>get("methodCall").<SynthaxeComposant.Composant.ComposantCall>get().composant = comp;
					return comp;
				}).then(op_childs);

				// Same pattern for a redirection; the nested composant's names are added after the
				// target itself.
				StateTree<Element> op_redirect = operation.then(new RedirectStateTree<>(redirection, (g, l) -> g.set("redirection", l)));
				op_redirect.end((element, bag) -> {
					SynthaxeComposant.Composant.Redirection result = bag.<Bag>get("redirection").<SynthaxeComposant.Composant.Redirection>get();
					bag.set(result);
					Composant comp = new Composant();
					result.composant = comp;
					return comp;
				}).then(op_childs);
				op_redirect.then(new RedirectStateTree<>(namedValidator, (g, l) -> g.set("namedValidator", l))).end((element, bag) -> {
					SynthaxeComposant.Composant.NamedElement result = bag.<Bag>get("namedValidator").<SynthaxeComposant.Composant.NamedElement>get();
					result.child = bag.<Bag>get("redirection").get();
					bag.set(result);
					Composant comp = new Composant();
					bag.<Bag>get("redirection").<SynthaxeComposant.Composant.Redirection>get().composant = comp;
					return comp;
				}).then(op_childs);

				// Each operation's sub-bag is kept under "operation0", "operation1" and so on,
				// with "count" one past the last index, so the handlers below can rebuild the
				// sequence in order.
				StateTree<Element> suit = operations.then(new RedirectStateTree<>(operation, (g, l) -> {
					Integer count = g.get("count");
					if (count == null) {
						count = 0;
					}
					g.set("count", count + 1);
					g.set("operation" + count, l);
				})).loop();
				// "," adds the collected sequence as one more alternative of the current way
				// without closing it, then returns to the operation loop.
				suit.then(v -> v.validate(t -> t.getValue().equals(",")))
				.end((element, bag) -> {
					SynthaxeComposant.Composant current = (SynthaxeComposant.Composant) element;
					if (current.currentDeclared != null) {
						current = current.currentDeclared;
					}
					Composant.MultipleWayComposant way = current.current;
					int count = bag.get("count");
					Composant.LinkedComposant linked = new Composant.LinkedComposant();
					for (int i = 0; i < count; i++) {
						Bag op = bag.get("operation" + i);
						if (op.get() != null) {
							linked.elements.add(op.<Element>get());
						}
					}
					way.elements.add(linked);
					return element;
				}).then(suit);
				// ";" adds the sequence and then calls include(), which closes the way and starts
				// a new one.
				suit.then(v -> v.validate(t -> t.getValue().equals(";")))
				.end((element, bag) -> {
					SynthaxeComposant.Composant current = (SynthaxeComposant.Composant) element;
					if (current.currentDeclared != null) {
						current = current.currentDeclared;
					}
					Composant.MultipleWayComposant way = current.current;
					int count = bag.get("count");
					Composant.LinkedComposant linked = new Composant.LinkedComposant();
					for (int i = 0; i < count; i++) {
						Bag op = bag.get("operation" + i);
						if (op.get() != null) {
							linked.elements.add(op.<Element>get());
						}
					}
					way.elements.add(linked);
					current.include();
					return element;
				}).then(suit);
				// Running out of operations with no separator also adds the sequence and closes
				// the way.
				suit.end((element, bag) -> {
					SynthaxeComposant.Composant current = (SynthaxeComposant.Composant) element;
					if (current.currentDeclared != null) {
						current = current.currentDeclared;
					}
					Composant.MultipleWayComposant way = current.current;
					int count = bag.get("count");
					Composant.LinkedComposant linked = new Composant.LinkedComposant();
					for (int i = 0; i < count; i++) {
						Bag op = bag.get("operation" + i);
						if (op.get() != null) {
							linked.elements.add(op.<Element>get());
						}
					}
					way.elements.add(linked);
					current.include();
					return element;
				});

				// Mirrors the top-level operation loop for labelled blocks, except that ";" does
				// not lead back into it, so the first ";" ends the block.
				StateTree<Element> sub_suit = sub_operations.then(new RedirectStateTree<>(operation, (g, l) -> {
					Integer count = g.get("count");
					if (count == null) {
						count = 0;
					}
					g.set("count", count + 1);
					g.set("operation" + count, l);
				})).loop();
				sub_suit.then(v -> v.validate(t -> t.getValue().equals(",")))
				.end((element, bag) -> {
					SynthaxeComposant.Composant current = (SynthaxeComposant.Composant) element;
					if (current.currentDeclared != null) {
						current = current.currentDeclared;
					}
					Composant.MultipleWayComposant way = current.current;
					int count = bag.get("count");
					Composant.LinkedComposant linked = new Composant.LinkedComposant();
					for (int i = 0; i < count; i++) {
						Bag op = bag.get("operation" + i);
						if (op.get() != null) {
							linked.elements.add(op.<Element>get());
						}
					}
					way.elements.add(linked);
					return element;
				}).then(sub_suit);
				sub_suit.then(v -> v.validate(t -> t.getValue().equals(";")))
				.end((element, bag) -> {
					SynthaxeComposant.Composant current = (SynthaxeComposant.Composant) element;
					if (current.currentDeclared != null) {
						current = current.currentDeclared;
					}
					Composant.MultipleWayComposant way = current.current;
					int count = bag.get("count");
					Composant.LinkedComposant linked = new Composant.LinkedComposant();
					for (int i = 0; i < count; i++) {
						Bag op = bag.get("operation" + i);
						if (op.get() != null) {
							linked.elements.add(op.<Element>get());
						}
					}
					way.elements.add(linked);
					current.include();
					return element;
				});
				sub_suit.end((element, bag) -> {
					SynthaxeComposant.Composant current = (SynthaxeComposant.Composant) element;
					if (current.currentDeclared != null) {
						current = current.currentDeclared;
					}
					Composant.MultipleWayComposant way = current.current;
					int count = bag.get("count");
					Composant.LinkedComposant linked = new Composant.LinkedComposant();
					for (int i = 0; i < count; i++) {
						Bag op = bag.get("operation" + i);
						if (op.get() != null) {
							linked.elements.add(op.<Element>get());
						}
					}
					way.elements.add(linked);
					current.include();
					return element;
				});

				StateTree<Element> main = new StateTree<>();

				// Top-level grammar: NAME followed by parenthesized operations, linked back to
				// this state to read further composants.
				StateTree<Element> composant = main
						.then(v -> v.validate(token -> token.getType().equals(TokenType.NAME),
								(bag, token) -> {
									bag.set(token);
								})); // token
				composant.end((element, bag) -> {
					Composant child = new Composant(bag);
					SynthaxeComposant base;
					// The first composant receives the SynthaxeComposant itself; later ones
					// receive the previous Composant and find the registry through its parent.
					if (element instanceof SynthaxeComposant) {
						base = (SynthaxeComposant) element;
					} else {
						base = ((Composant) element).parent;
					}
					child.parent = base;
					// Keyed by title, so a repeated name replaces the earlier composant in the
					// registry.
					base.register(child.title, child);
					return child; // create child
				})
						.then(new RedirectStateTree<>(op_childs, (global, local) -> global.set("content", local)))
						.then(composant);

				this.setTokenizer(new Tokenizer());
				this.setStateTree(main);
			}
		};

		// The SynthaxeComposant passed in is the first element the builders see and collects every
		// registered composant.
		p.parse(reader, composant);

		return composant;
	}

	/**
	 * Base of all parsed nodes; its empty dependency method suits nodes that name no other
	 * composant.
	 */
	public static class Element {
		void dependency(Set<String> dependency) {

		}
	}

	public static class SynthaxeComposant extends Element {
		/**
		 * Only top-level composants are registered; those made for labels or nested operations are
		 * reached only through their parents.
		 */
		private Map<String, Composant> composants = new HashMap<>();

		void register(String name, Composant composant) {
			composants.put(name, composant);
		}

		/**
		 * Each call builds new sets, so generate may empty them freely; removing a composant's own
		 * name means a redirection to itself does not block its build, e.g. a composant "a"
		 * redirecting to "a" and "b" gets {b}.
		 */
		private Map<String, Set<String>> dependency() {
			Map<String, Set<String>> map = new HashMap<>();
			for (Entry<String, Composant> entry : composants.entrySet()) {
				Set<String> set = entry.getValue().dependency();
				set.remove(entry.getKey());
				map.put(entry.getKey(), set);
			}
			return map;
		}

		public String toString() {
			String elements = "";
			for (Entry<String, Composant> entry : composants.entrySet()) {
				elements += ",\n" + entry.getKey() + ":" + entry.getValue();
			}
			if (elements.length() > 1) {
				// Drops the leading ",\n"; with one entry "a" the text ",\na:..." becomes "a:...",
				// and with no entries nothing is stripped.
				elements = elements.substring(2);
			}
			return "SynthaxeComposant(\n" + elements + "\n)";
		}

		public static class Composant extends Element {
			/**
			 * Set only for top-level composants, in the main grammar's builder.
			 */
			private SynthaxeComposant parent;
			private String title;
			private MultipleWayComposant path;
			private Map<String, MultipleWayComposant> declared = new HashMap<>();
			private MultipleWayComposant next;

			private MultipleWayComposant current = new MultipleWayComposant();

			private Composant currentDeclared;

			public Composant() {
			}

			public Composant(Bag bag) {
				this();
				this.title = bag.<Token>get().getValue();
			}

			/**
			 * Collects names from path, the labelled ways and next; the current way is left out,
			 * so ways not yet closed by include() add nothing.
			 */
			public Set<String> dependency() {
				Set<String> result = new HashSet<>();
				if (path != null) {
					path.dependency(result);
				}
				for (MultipleWayComposant way : declared.values()) {
					way.dependency(result);
				}
				if (next != null) {
					next.dependency(result);
				}
				return result;
			}

			/**
			 * A nested composant, the children of an operation, hands its names to the
			 * operation's set.
			 */
			void dependency(Set<String> dependency) {
				dependency.addAll(dependency());
			}

			/**
			 * Only prints the title; generate() decides the order of these calls.
			 */
			public void build() {
				System.out.println("build " + title);
			}

			/**
			 * The first include fills path and the second next; any later one adds its way to
			 * next. Each call starts a new empty current way.
			 */
			public void include() {
				if (path == null) {
					path = current;
					current = new MultipleWayComposant();
				} else if (next != null) {
					next.elements.addAll(current.elements);
					current = new MultipleWayComposant();
				} else {
					next = current;
					current = new MultipleWayComposant();
				}
			}

			/**
			 * A second label with the same name replaces the first way in the map.
			 */
			public void declare(String value, MultipleWayComposant composant) {
				declared.put(value, composant);
			}

			public String toString() {
				return title + "(" + path + ", " + declared + ", " + next + ")";
			}

			/**
			 * One sequence of operations, gathered by a single separator or end handler.
			 */
			public static class LinkedComposant extends Element {
				private List<Element> elements = new ArrayList<>();

				public void dependency(Set<String> dependency) {
					for (Element element : elements) {
						element.dependency(dependency);
					}
				}

				public String toString() {
					return "[" + Arrays.toString(elements.toArray()) + "]";
				}
			}

			/**
			 * The alternatives of one way, one LinkedComposant per "," , ";" or end handler that
			 * ran before include() closed it.
			 */
			public static class MultipleWayComposant extends Element {
				private List<Element> elements = new ArrayList<>();

				public void dependency(Set<String> dependency) {
					for (Element element : elements) {
						element.dependency(dependency);
					}
				}

				public String toString() {
					return "<" + Arrays.toString(elements.toArray()) + ">";
				}
			}

			public static class Validator extends Element {
				private String action;
				private boolean end;
				private boolean loop;
				private Composant composant;

				/**
				 * The joined bracket text is wrapped again in its own brackets, e.g. joined "abc"
				 * with type "simple" gives "[abc]"; any other type gives "{abc}".
				 */
				public Validator(Bag bag) {
					String type = bag.get("type");
					this.action = bag.<Token>get().getValue();
					if (type.equals("simple")) {
						this.action = '[' + this.action + ']';
					} else {
						this.action = '{' + this.action + '}';
					}
					// A flag is true whenever its key was set by the modifier states, whatever the
					// stored value.
					this.end = bag.get("end") != null;
					this.loop = bag.get("loop") != null;
				}

				public void dependency(Set<String> dependency) {
					if (composant != null) {
						composant.dependency(dependency);
					}
				}

				/**
				 * Prints the modifiers in parse order, e.g. "[abc]" with loop and end gives
				 * "[abc]*=", and the nested composant only once it has a path.
				 */
				public String toString() {
					return action + (loop ? "*" : "") + (end ? "=" : "")
							+ ((composant != null && composant.path != null) ? "(" + composant + ")" : "");
				}
			}

			public static class NamedElement extends Element {
				private String logic;
				private String name;
				private Element child;

				/**
				 * Without "inside" the single NAME is the name and logic stays null, which
				 * toString uses to choose between "name" and "logic(name)".
				 */
				public NamedElement(Bag bag) {
					Token inside = bag.get("inside");
					if (inside != null) {
						this.logic = bag.<Token>get().getValue();
						this.name = inside.getValue();
					} else {
						this.name = bag.<Token>get().getValue();
					}
				}

				public void dependency(Set<String> dependency) {
					child.dependency(dependency);
				}

				public String toString() {
					return child + " -> " + (logic == null ? name : logic + "(" + name + ")");
				}
			}

			public static class Redirection extends Element {
				private String target;
				private Composant composant;

				public Redirection(Bag bag) {
					this.target = bag.<Token>get().getValue();
				}

				/**
				 * The target goes in first, then any names in its nested composant.
				 */
				public void dependency(Set<String> dependency) {
					dependency.add(target);
					if (composant != null) {
						composant.dependency(dependency);
					}
				}

				public String toString() {
					return target + ((composant != null && composant.path != null) ? "(" + composant + ")" : "");
				}
			}

			public static class ComposantCall extends Element {
				private String name;
				private Composant composant;

				public ComposantCall(Bag bag) {
					this.name = bag.<Token>get().getValue();
				}

				/**
				 * Adds only the nested composant's names, never this call's own name.
				 */
				public void dependency(Set<String> dependency) {
					if (composant != null) {
						composant.dependency(dependency);
					}
				}

				public String toString() {
					return ":" + name + ((composant != null && composant.path != null) ? "(" + composant + ")" : "");
				}
			}
		}

	}

}
