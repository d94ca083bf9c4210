/*
 * Builds a Java source parser. A hand-written tokenizer turns each line into NAME, STRING, CHAR
 * and one-character DELIMITER tokens. The constructor wires a graph of StateTree states that
 * matches those tokens, and its end builders create Class, Function, Variable, Value and Operation
 * elements under a JavaFile. States pass data through Bag objects: plain transitions write into
 * the current bag, while a RedirectStateTree runs a sub-grammar in its own bag and merges the
 * result back through a (global, local) callback. The static main method parses the file named by
 * its first argument, prints the Values found and writes the built output to the second argument.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.Bag;
import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Parser;
import dev.dralaria.parser.Token;
import dev.dralaria.parser.TokenType;
import dev.dralaria.parser.TokenValidator;
import dev.dralaria.parser.Tokenizer;
import dev.dralaria.parser.java.operation.AssignOperation;
import dev.dralaria.parser.java.operation.BreakOperation;
import dev.dralaria.parser.java.operation.ContinueOperation;
import dev.dralaria.parser.java.operation.IfOperation;
import dev.dralaria.parser.java.operation.MethodCallOperation;
import dev.dralaria.parser.java.operation.ReturnOperation;
import dev.dralaria.parser.java.operation.SynchronizedOperation;
import dev.dralaria.parser.java.operation.ThrowOperation;
import dev.dralaria.parser.state.BuilderStateTree;
import dev.dralaria.parser.state.InitialStateTree;
import dev.dralaria.parser.state.RedirectStateTree;
import dev.dralaria.parser.state.StateTree;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * Each instance holds its own tokenizer and state graph. getModifier and buildVariable are static
 * helpers that the grammar's lambdas call while tokens are matched.
 */
public class JavaParser extends Parser<JavaElement> {
	
	/**
	 * Set when the class loads and reset by main just before construction, so the time that the
	 * constructor prints covers building the grammar.
	 */
	public static long time = System.currentTimeMillis();
	
	/**
	 * States such as braces_container, function_container and value_container are created empty
	 * and linked later, which lets expressions and bodies contain themselves. All states are local
	 * and reachable only through the tree that setStateTree receives at the end.
	 */
	public JavaParser() {

		
		// Tokens carry the 1-based line number and the 1-based column of their first character.
		// Whitespace and both comment forms produce no token. Anything that is not a name
		// character, a quote or a comment opener becomes a single-character DELIMITER.
		Tokenizer tokenizer = new Tokenizer() {
			

			@Override
			public void parse(BufferedReader reader) throws Exception {
				
				String line;
				boolean longCommentary = false;
				// Incremented before a line is scanned, so the first line is numbered 1.
				int lineNumber = 0;
				
				while((line = reader.readLine()) != null) {
					
					lineNumber++;
					
					for(int i=0;i<line.length();i++) {
						
						char c = line.charAt(i);
						
						if(longCommentary) { //Long commentary
							
							if(c == '*' && i < line.length() - 1 && line.charAt(i+1) == '/') {
								
								longCommentary = false;
								i++;

							}
							
							continue;
							
						}
						
						Token token;
						
						// Letters, digits, '_' and '$' all go into one NAME token, so keywords,
						// identifiers and numbers share TokenType.NAME. 42 is a NAME, and 1.5
						// becomes NAME 1, DELIMITER '.', NAME 5.
						if(isNameValid(c)) { //A name and a keyword are the same
							
							String value = "";
							
							int j;
							
							for(j=i;j<line.length();j++) {
								
								c = line.charAt(j);
								
								if(!isNameValid(c)) {
									break;
								}
								
								value += c;
								
							}
							
							token = new Token(lineNumber, i+1, value, TokenType.NAME);
							
							// j stops on the first non-name character, and setting i to j - 1 lets
							// the for loop's i++ land on it. For "int x" the value is "int", j is
							// 3 and scanning resumes at the space at index 3.
							i = j - 1;
							
						} else if(Character.isWhitespace(c)) { //The space that were not handle above are useless
							
							continue;
							
						} else if(c == '\"') { //String literal
							
							// The literal keeps its quotes and escapes as written. Scanning starts
							// after the opening quote, and if no closing quote appears on the line
							// the token runs to the end of the line.
							String value = "\"";
							
							int j;
							
							for(j=i+1;j<line.length();j++) {
								
								c = line.charAt(j);
								
								if(c == '\"') {
									
									value += c;
									// Moving past the closing quote makes i = j - 1 point at that
									// quote, so the outer i++ resumes right after the literal.
									j++;
									break;
									
								} else if(c == '\\') {
									
									// A backslash copies itself and the next character, so an
									// escaped quote such as \" is kept in the value without ending
									// the literal.
									value += c + "" + line.charAt(++j);
									
								} else {
									
									value += c;
									
								}
								
							}
							
							token = new Token(lineNumber, i+1, value, TokenType.STRING);
							
							i = j - 1;
							
							// Each string literal token is written to standard output, as are char
							// literals below.
							System.out.println(token);
							
						} else if(c == '\'') {
							
							// Character literals use the same scan as strings, with ' as the
							// delimiter, and produce a CHAR token.
							String value = "'";
							
							int j;
							
							for(j=i+1;j<line.length();j++) {
								
								c = line.charAt(j);
								
								if(c == '\'') {
									
									value += c;
									j++;
									break;
									
								} else if(c == '\\') {
									
									value += c + "" + line.charAt(++j);
									
								} else {
									
									value += c;
									
								}
								
							}
							
							token = new Token(lineNumber, i+1, value, TokenType.CHAR);
							
							i = j - 1;
							
							System.out.println(token);
							
						} else if(c == '/' && i < line.length() - 1 && line.charAt(i+1) == '/') { //Commentary
							
							// A line comment ends the scan of this line. The block-comment flag is
							// left as it was.
							break;
							
						} else if(c == '/' && i < line.length() - 1 && line.charAt(i+1) == '*') { //Long commentary
							
							// Only the flag is set here. The loop's i++ moves onto the '*', which
							// is then read in comment mode.
							longCommentary = true;
							
							continue;
							
						} else { //Other characters considered as delimiters
							
							// Every other character becomes a one-character token, so operators
							// like ==, ->, :: and ... reach the grammar as separate tokens. The
							// grammar matches them with consecutive validate calls, as for "::",
							// "->", "!=" and "...".
							token = new Token(lineNumber, i+1, c + "", TokenType.DELIMITER);
							
						}
						
						// Tokens are appended in source order, which is the order in which the
						// state graph consumes them.
						getTokens().add(token);
						
					}
					
				}
				
			}
			
			// Covers identifier and keyword characters. Character.isAlphabetic and isDigit also
			// accept non-ASCII letters and digits.
			private boolean isNameValid(char c) {
				
				if(!Character.isAlphabetic(c) && !Character.isDigit(c) && c != '_' && c != '$') {
					return false;
				}
				
				return true;
				
			}
			
		};
		
		// Matches a run of one or more modifier keywords and leaves their sum in the bag's default
		// slot, where redirects read it through local.get().
		StateTree<JavaElement> modifier = new StateTree<>();
		modifier.then(validator -> {
			
			boolean mod = false;
			
			// Each iteration consumes one token whose getModifier value is positive. A
			// non-modifier word maps to 0 and stops the loop.
			while(validator.validate(token -> getModifier(token.getValue()) > 0, (bag, token) -> {
				
				int m = getModifier(token.getValue());
				Integer current = bag.get();
				
				// Modifier bits are added one keyword at a time. For public static final the sum
				// goes 1, then 9, then 25.
				bag.set(current == null ? m : current + m);
				
			})) {
				
				mod = true;
				
			}
			
			// False when no modifier was read, so this state does not match input that starts
			// directly with a type.
			return mod;
			
		}).end();
		
		// Shared consumer that accumulates matched tokens into the bag's default slot. The first
		// token is stored and later ones are joined onto it with Token.concat, which builds one
		// token for a whole type such as List<String>.
		BiConsumer<Bag, Token> concat = (bag, token) -> {
			
			Token value = bag.get();
			
			if(value == null) {
				bag.set(token);
			} else {
				bag.set(value.concat(token));
			}
			
		};
		
		// Reads one type: a NAME, then optional generic arguments and array brackets. The spelling
		// is joined into one token in the bag's default slot.
		StateTree<JavaElement> type = new StateTree<>();
		StateTree<JavaElement> type_ = type.then(validator -> {
			
			return validator.validate(token -> token.getType().equals(TokenType.NAME), concat);
			
		});
		// Kept as a separate state so that method type parameters (function_generic) and explicit
		// call type arguments (value_call) can reuse the <...> part without a leading name.
		StateTree<JavaElement> gen = new StateTree<>();
		type_.then(gen);
		StateTree<JavaElement> type_begin = gen.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("<"), concat);
			
		});
		// Each generic argument is a full nested type parsed in its own bag and concatenated onto
		// the outer token, so Map<String, List<Integer>> recurses once per argument. The tokenizer
		// emits >> as two '>' delimiters, so each nested level closes on its own '>'.
		StateTree<JavaElement> type_generic = type_begin.then(new RedirectStateTree(type, (global, local) -> {
			
			global.set(((Token)global.get()).concat(local.get()));
			
		}));
		StateTree<JavaElement> type_generic_end = type_generic.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(">"), concat);
			
		});
		// ',' returns to type_generic for the next argument, as for the V in Map<K, V>.
		StateTree<JavaElement> type_generic_split = type_generic.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(","), concat);
			
		});
		type_generic_split.then(type_generic);
		// Allows an empty argument list, so the diamond <> matches.
		type_begin.then(type_generic_end);
		// A '?' wildcard may close the list, be followed by ',', or take an extends or super bound
		// that is read as a nested type.
		StateTree<JavaElement> type_generic_unknow = type_begin.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("?"), concat);
			
		});
		type_generic_unknow.then(type_generic_end);
		type_generic_split.then(type_generic_unknow);
		type_generic_unknow.then(type_generic_split);
		StateTree<JavaElement> type_generic_unknow_extends = type_generic_unknow.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("extends"), concat);
			
		}).then(new RedirectStateTree(type, (global, local) -> {
			
			global.set(((Token)global.get()).concat(local.get()));
			
		}));
		type_generic_unknow_extends.then(type_generic_end);
		type_generic_unknow_extends.then(type_generic_split);
		StateTree<JavaElement> type_generic_unknow_super = type_generic_unknow.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("super"), concat);
			
		}).then(new RedirectStateTree(type, (global, local) -> {
			
			global.set(((Token)global.get()).concat(local.get()));
			
		}));
		type_generic_unknow_super.then(type_generic_end);
		type_generic_unknow_super.then(type_generic_split);
		// A named parameter with a bound, as in T extends Comparable<T> in a type parameter list,
		// reads the bound as another nested type.
		StateTree<JavaElement> type_generic_named_extends = type_generic.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("extends"), concat);
			
		}).then(new RedirectStateTree(type, (global, local) -> {
			
			global.set(((Token)global.get()).concat(local.get()));
			
		}));
		type_generic_named_extends.then(type_generic_end);
		type_generic_named_extends.then(type_generic_split);
		StateTree<JavaElement> type_generic_named_super = type_generic.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("super"), concat);
			
		}).then(new RedirectStateTree(type, (global, local) -> {
			
			global.set(((Token)global.get()).concat(local.get()));
			
		}));
		type_generic_named_super.then(type_generic_end);
		type_generic_named_super.then(type_generic_split);
		// The brackets are matched but not concatenated, so the type token holds only the element
		// name. Parameter types append them separately in function_arg_type_array_begin.
		StateTree<JavaElement> type_array_begin = type_.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("["));
			
		});
		StateTree<JavaElement> type_array_end = type_array_begin.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("]"));
			
		});
		// '[' ']' pairs repeat, so int[][] matches. type_ and a closed generic are also end
		// states, so a type may stop right after its name or after '>'.
		type_array_end.then(type_array_begin);
		type_array_end.end();
		type_.end();
		type_generic_end.end();
		
		// One member of a class body: a bare ';', a method, a field, an initializer block or a
		// nested type declaration. The branches other than ';' are linked further down.
		StateTree<JavaElement> clazz_container = new StateTree<>();
		clazz_container.then((validator) -> {
			
			return validator.validate(token -> token.getValue().equals(";"));
			
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		
		// Created empty and given its branches once clazz_container and value_container are
		// complete. It is the content of the braces after new X(...).
		StateTree<JavaElement> braces_container = new StateTree<>();
		
		// One statement of a method or block body. An empty ';' statement is accepted here, and
		// the declaration and operation branches are linked once those states exist.
		StateTree<JavaElement> function_container = new StateTree<>();
		function_container.then((validator) -> {
			
			return validator.validate(token -> token.getValue().equals(";"));
			
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		
		// Builds a binary value only when a right operand was read, wrapping a raw Token on either
		// side in a Value first. Without "right", as for x++, the bag is left as it was.
		BiFunction<JavaElement, Bag, JavaElement> value_builder = (parent, bag) -> {
			
			if(bag.has("right")) {
				
				if(!(bag.get("left") instanceof Value)) {
					bag.set("left", new Value((Token)bag.get("left")));
				}
				
				if(!(bag.get("right") instanceof Value)) {
					bag.set("right", new Value((Token)bag.get("right")));
				}
				
				Value.BiValue result = new Value.BiValue(bag.get("left"), bag.get("action"), bag.get("right"));
				bag.set(result);
				
			}
			
			return null;
			
		};
		
		// The nested expression's result becomes this expression's right operand. A nested x++
		// builds no result, and then its operand under "left" is taken.
		BiConsumer<Bag, Bag> value_right = (global, local) -> {
			
			global.set("right", local.get() != null ? local.get() : local.get("left"));
			
		};
		
		// Primary expression: a string or char literal, a new expression, or a name with its
		// calls, field accesses and indexes.
		StateTree<JavaElement> value = new StateTree<>();

		// Full expression entry: unary prefixes, parentheses, casts, lambdas, and a primary
		// followed by an optional binary, ternary or instanceof tail. Many states redirect here
		// for an operand, an argument or a condition.
		StateTree<JavaElement> value_container = new StateTree<>();
		
		StateTree<JavaElement> value_list = new StateTree<>();
		// Each element is a full expression parsed in its own bag and appended to a list kept in
		// the caller's default slot. For {1, 2} the list holds two Values.
		StateTree<JavaElement> value_list_element = value_list.then(new RedirectStateTree(value_container, (global, local) -> {
			
			List<Value> list = global.get();
			
			if(list == null) {
				
				list = new ArrayList<Value>();
				global.set(list);
				
			}
			
			list.add(local.get());
			
		}));
		value_list_element.end();
		value_list_element.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(","));
			
		}).then(value_list_element);
		
		// STRING and CHAR tokens are wrapped directly into a Value, with their quotes kept.
		value.then(validator -> {
			
			return validator.validate(
					token -> token.getType().equals(TokenType.STRING) || token.getType().equals(TokenType.CHAR),
					(bag, token) -> {
						
						bag.set(token);
						
					});
			
		}).end((parent, bag) -> {
			
			bag.set(new Value((Token)bag.get()));
			
			return null;
			
		});
		
		// new stores its token under "newit", which the redirect below checks to tell an instance
		// creation from a plain name.
		StateTree<JavaElement> value_instance = value.then(validator -> {
			
			return (validator.validate(token -> token.getValue().equals("new"), (bag, token) -> {
				
				bag.set("newit", token);
																					
			}));
			
		});
		StateTree<JavaElement> value_name = new StateTree<>();
		
		value.then(value_name);
		// For new Foo(a), the name states build a MethodCallValue, and its token and parameters
		// are moved into an InstanceValue. Without new, the name's result is passed through
		// unchanged.
		value_instance.then(new RedirectStateTree(value_name, (global, local) -> {
			
			if(global.has("newit") && local.get() instanceof Value.MethodCallValue) { 
				
				global.set(new Value.InstanceValue(global.get("newit"), ((Value.MethodCallValue)local.get()).getToken(), ((Value.MethodCallValue)local.get()).getParameters()));
				
			} else if(global.has("newit")) {
				
				// An array creation, as in new int[3], leaves the element type's token.
				global.set(new Value.InstanceValue(global.get("newit"), local.get(), null));
				
			} else {
				
				global.set(local.get());
				
			}
			
		})).end((parent, bag) -> {
			
			return parent;
			
		}).then(validator -> {
			
			// A '{' after the creation opens braces_container, which accepts either
			// anonymous-class members or comma-separated values such as those in new int[]{1, 2}.
			return validator.validate(token -> token.getValue().equals("{"));
			
		}).end((parent, bag) -> {
			
			return parent;
			
		}).multiple(braces_container)
		.unique(validator -> {
			
			return validator.validate(token -> token.getValue().equals("}"));
			
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		// From here on value_name names the state after the name was read, so every transition
		// added below hangs off an already-read name. The links made above from value and
		// value_instance still point at the entry state.
		value_name = value_name.then(new RedirectStateTree(type, (global, local) -> {
			
			if(global.get() == null) {
				global.set(local.get());
			} else {
				global.set(((Token)global.get()).concat(local.get()));
			}
			
		}));
		// A bare name such as x or 42 ends here as a Value of the accumulated token.
		value_name.end((parent, bag) -> {
			
			Value result = new Value((Token)bag.get());
			
			bag.set(result);
			
			return null;
			
		});
		// Method reference: two ':' delimiters in a row make '::', followed by the member NAME, as
		// in String::valueOf. Nothing is stored for it.
		value_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(":")) && validator.validate(token -> token.getValue().equals(":"));
			
		}).then(validator -> {
			
			return validator.validate(token -> token.getType().equals(TokenType.NAME));
			
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		
		// A '.' folds what was read so far into "prev". For a.b(), reading "a" leaves its token in
		// the default slot, and the dot sets prev to Value(a). "b" is then read onto a fresh
		// token, "(" and ")" are concatenated onto it, and value_arg_end's builder yields
		// MethodCallValue(prev a, token b()). A dot after a call folds that call into prev in the
		// same way.
		StateTree<JavaElement> value_call = value_name.then(validator -> {
			
			return (validator.validate(token -> token.getValue().equals("."), (bag, token) -> {
				
				Value prev = bag.get("prev");
				
				// A first call with arguments, as in f(x).g(), is folded like the later ones.
				if(prev == null && !bag.has("args")) {
					
					bag.set("prev", new Value((Token)bag.get()));
					
				} else {
					
					// A finished call's arguments sit in per-argument bags "arg0", "arg1" and so
					// on, counted by "args", and each bag's default slot holds that argument's
					// Value. Removing "args" keeps them from being counted again for the next call
					// in the chain.
					Integer paramters = bag.get("args");
					List<Value> list = null;
					
					if(paramters != null) {
						
						list = new ArrayList<>();
						
						for(int i=0;i<paramters;i++) {
							list.add(((Bag)bag.get("arg" + i)).get());
						}
						
						bag.remove("args");
						
					}
					
					Value.MethodCallValue methodCall = new Value.MethodCallValue(prev, bag.get("gen"), bag.get(), list);
					bag.set("prev", methodCall);
					// "gen" is cleared once the call it belongs to is folded, so later calls in
					// the chain do not pick up its type arguments.
					bag.remove("gen");
					
				}
				
				// The next name is concatenated onto this empty GROUP token, positioned at the
				// dot, rather than onto the previous name.
				bag.set(new Token(token.getLineNumber(), token.getCharacterNumber(), "", TokenType.GROUP));
																					
			}));
			
		});
		value_call.end((parent, bag) -> {
			return parent;
		});
		// Explicit call type arguments, as in a.<T>b(), are read with gen and joined onto the
		// current GROUP token under "gen". The member name is then read as usual.
		value_call.then(new RedirectStateTree(gen, (global, local) -> {
			
			global.set("gen", ((Token)global.get()).concat(local.get()));
			
		})).then(value_name);
		value_call.then(value_name);
		
		// Indexing after a name, as in arr[i], with a full expression as the index. With no index,
		// as in new int[], '[' goes straight to ']'.
		StateTree<JavaElement> value_array_begin = value_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("["));
			
		});
		StateTree<JavaElement> value_array_end = value_array_begin.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("]"));
			
		});
		value_array_begin.then(new RedirectStateTree(value_container, (global, local) -> {
			
			// The index expression's whole bag is kept under "inside". It is not folded into the
			// name's token.
			global.set("inside", local);
			
		})).then(value_array_end);
		// Ending at ']' covers indexing and sized creation. A following '{' reads an initializer
		// list, as in new int[]{1, 2}.
		value_array_end.end((parent, bag) -> {
			return parent;
		}).then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("{"));
			
		}).end((parent, bag) -> {
			return parent;
		}).multiple(value_list)
		.unique(validator -> {
			
			return validator.validate(token -> token.getValue().equals("}"));
			
		}).end((parent, bag) -> {
			return parent;
		});
		// After an index the chain may continue with a call, as in arr[i].f(), or with another
		// index, as in m[i][j].
		value_array_end.then(value_call);
		value_array_end.then(value_array_begin);
		
		// '(' and ')' are joined onto the name token, so the call's token reads like b() while the
		// arguments are kept separately.
		StateTree<JavaElement> value_arg_begin = value_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("("), (bag, token) -> {
				
				bag.set(((Token)bag.get()).concat(token));
				
			});
			
		});
		StateTree<JavaElement> value_arg_end = value_arg_begin.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(")"), (bag, token) -> {
				
				bag.set(((Token)bag.get()).concat(token));
				
			});
			
		});
		// Collects arguments arg0 up to arg(args - 1) into a list in source order. With no
		// arguments "args" is absent and the list stays null. "prev" is null for an unqualified
		// call such as f().
		value_arg_end.end((parent, bag) -> {
			
			Integer paramters = bag.get("args");
			List<Value> list = null;
			
			if(paramters != null) {
				
				list = new ArrayList<>();
				
				for(int i=0;i<paramters;i++) {
					list.add(((Bag)bag.get("arg" + i)).get());
				}
				
			}
			
			Value.MethodCallValue methodCall = new Value.MethodCallValue(bag.get("prev"), bag.get("gen"), bag.get(), list);
			bag.set(methodCall);
			
			return null;
			
		});
		// A call may be followed by another '.' or by an index, as in f().g() or f()[0].
		value_arg_end.then(value_call);
		value_arg_end.then(value_array_begin);
		
		// Type arguments between a name and '(', as in new ArrayList<String>(), are matched here
		// and not stored. Names may nest with '<' and are separated by ','. The empty <> goes
		// straight from '<' to '>'.
		StateTree<JavaElement> value_generic_begin = value_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("<"));
			
		});
		StateTree<JavaElement> value_generic_name = value_generic_begin.then(validator -> {
			
			return validator.validate(token -> token.getType().equals(TokenType.NAME));
			
		});
		StateTree<JavaElement> value_generic_split = value_generic_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(","));
			
		});
		StateTree<JavaElement> value_generic_end = value_generic_begin.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(">"));
			
		});
		value_generic_end.then(value_arg_begin);
		value_generic_end.then(value_generic_name);
		value_generic_end.then(value_generic_split);
		value_generic_name.then(value_generic_begin);
		value_generic_name.then(value_generic_end);
		value_generic_split.then(value_generic_name);
		// Each argument is parsed in its own bag. That bag is stored under "arg" plus the current
		// count, and the count is raised. For f(x, y), arg0 holds x, arg1 holds y and "args" is 2.
		StateTree<JavaElement> value_arg = value_arg_begin.then(new RedirectStateTree(value_container, (global, local) -> {
			
			Integer count = global.get("args");
			
			if(count == null) {
				count = 0;
			}
			
			global.set("arg" + count, local);
			global.set("args", count + 1);
			
		}));
		value_arg.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(","));
			
		}).then(value_arg);
		value_arg.then(value_arg_end);
		
		StateTree<JavaElement> value_left = new StateTree<>();

		// After '(' three readings compete: a cast (a type, ')' and an operand), a lambda
		// parameter list ending in ')' '->', or a parenthesized expression.
		StateTree<JavaElement> value_parenthesis = value_container.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("("));
			
		});
		// The cast type and the cast operand are both parsed and dropped by setting the default
		// slot to null. Parsing then continues at value_left with whatever "left" the bag already
		// holds.
		StateTree<JavaElement> value_cast = value_parenthesis.then(new RedirectStateTree(type, (global, local) -> {
			
			global.set(null);
			
		})).then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(")"));
			
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			
			global.set(null);
			
		}));
		value_cast.then(value_left);
		
		// Lambda parameter names are matched, separated by commas, and not stored.
		StateTree<JavaElement> value_lambda_arg = value_parenthesis.then(validator -> {
			
			return validator.validate(token -> token.getType().equals(TokenType.NAME));
			
		});
		value_lambda_arg.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(","));
			
		}).then(value_lambda_arg);

		// '->' arrives as '-' then '>', so the closing ')' and both delimiters are matched by
		// consecutive validate calls. Because this branch starts from value_parenthesis, it also
		// covers the empty list ().
		StateTree<JavaElement> value_lambda = value_parenthesis.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(")")) && validator.validate(token -> token.getValue().equals("-")) && validator.validate(token -> token.getValue().equals(">"));
			
		});
		// Block lambda: the builder sets a LambdaValue with no parameters and an empty statement
		// list, and the body's statements are parsed by function_container.
		value_lambda.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("{"));
			
		}).end((parent, bag) -> {
			
			bag.set(new Value.LambdaValue(null, new ArrayList<>()));
			
			return parent;
			
		}).multiple(function_container).unique(validator -> {
			
			return validator.validate(token -> token.getValue().equals("}"));
			
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		// Expression lambda: the body expression's Value is kept under "in" and becomes the
		// LambdaValue's body.
		value_lambda.then(new RedirectStateTree(value_container, (global, local) -> {
			
			global.set("in", local.get());
			
		})).end((parent, bag) -> {
			
			bag.set(new Value.LambdaValue(null, (Value)bag.get("in")));
			
			return parent;
			
		});

		value_lambda_arg.then(value_lambda);
		
		// Grouping: the inner expression's Value becomes "left", so (a + b) * c continues at
		// value_left with the group as its left operand.
		StateTree<JavaElement> value_parenthesis_end = value_parenthesis.then(new RedirectStateTree(value_container, (global, local) -> {
			
			global.set("left", local.get());
			
		})).then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(")"));
			
		});
		value_parenthesis_end.end();
		value_parenthesis_end.then(value_call);
		value_parenthesis_end.then(value_left);
		// Unary '!', '-', '+' and '~' are consumed, and parsing restarts at value_container in the
		// same bag, so the operand is parsed as if the prefix were absent. --x matches '-' twice.
		value_container.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("!"));
			
		}).then(value_container);
		value_container.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("-"));
			
		}).then(value_container);
		value_container.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("+"));
			
		}).then(value_container);
		value_container.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("~"));
			
		}).then(value_container);
		
		// The primary is parsed in its own bag, and its result becomes "left" for the operator
		// tail.
		StateTree<JavaElement> value_inside = value_container.then(new RedirectStateTree(value, (global, local) -> {
			global.set("left", local.get());
		}));
		// An index written after a primary is parsed and dropped before the operator tail.
		value_inside.then(validator -> {
			return validator.validate(token -> token.getValue().equals("["));
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		})).then(validator -> {
			return validator.validate(token -> token.getValue().equals("]"));
		}).then(value_left);
		value_inside.then(value_left);

		// Reached when no operator follows. The result is "left" itself, wrapped in a Value first
		// if it is still a raw Token.
		value_left.end((parent, bag) -> {
			
			if(bag.get("left") instanceof Value) {
				bag.set(bag.get("left"));
			} else {
				bag.set(new Value((Token)bag.get("left")));
			}
			
			return null;
			
		});
		
		// Each operator branch records its spelling under "action", parses the right operand as a
		// whole nested expression through value_right, and combines both sides in value_builder.
		// Because the right side is a full expression, a * b + c builds BiValue(a, "*", BiValue(b,
		// "+", c)).
		StateTree<JavaElement> value_equals = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "="));
			
		});
		value_equals.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		// For '==', the first '=' has already set "=", and this second validate overwrites it with
		// "==".
		value_equals.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "=="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		// '<' records the action "<?" and '<=' records "<?=". The '>' group below follows the same
		// scheme with ">?" and ">?=".
		StateTree<JavaElement> value_less = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("<"), (bag, token) -> bag.set("action", "<?"));
			
		}).loop();
		value_less.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_less.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "<?="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		StateTree<JavaElement> value_greater = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(">"), (bag, token) -> bag.set("action", ">?"));
			
		}).loop();
		value_greater.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_greater.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", ">?="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		// '!=' is matched as two delimiters, and only the second validate records the action.
		value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("!")) && validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "!="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		// '|' alone, '||' and '|=' share the first token, and a second token, if present,
		// overwrites "action". The '&' group below has the same layout.
		StateTree<JavaElement> value_or = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("|"), (bag, token) -> bag.set("action", "|"));
			
		});
		value_or.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("|"), (bag, token) -> bag.set("action", "||"));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_or.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "|="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_or.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		StateTree<JavaElement> value_and = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("&"), (bag, token) -> bag.set("action", "&"));
			
		});
		value_and.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("&"), (bag, token) -> bag.set("action", "&&"));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_and.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "&="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_and.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		// '+' alone, '+=' and postfix '++' all start here. The minus group follows the same
		// pattern.
		StateTree<JavaElement> value_plus = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("+"), (bag, token) -> bag.set("action", "+"));
			
		});
		value_plus.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_plus.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "+="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		// Postfix ++ has no right operand, and the same holds for -- in value_minus.
		value_plus.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("+"), (bag, token) -> bag.set("action", "++"));
			
		}).end(value_builder);
		
		StateTree<JavaElement> value_minus = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("-"), (bag, token) -> bag.set("action", "-"));
			
		});
		value_minus.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_minus.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "-="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_minus.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("-"), (bag, token) -> bag.set("action", "--"));
			
		}).end(value_builder);
		
		StateTree<JavaElement> value_div = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("/"), (bag, token) -> bag.set("action", "/"));
			
		});
		value_div.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_div.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "/="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		StateTree<JavaElement> value_mod = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("%"), (bag, token) -> bag.set("action", "%"));
			
		});
		value_mod.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_mod.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "%="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		StateTree<JavaElement> value_xor = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("^"), (bag, token) -> bag.set("action", "^"));
			
		});
		value_xor.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_xor.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "^="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		StateTree<JavaElement> value_mult = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("*"), (bag, token) -> bag.set("action", "*"));
			
		});
		value_mult.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		value_mult.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "*="));
			
		}).then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		
		// Ternary: the middle expression goes under "success", ':' records "?:", and the else
		// branch becomes "right".
		value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("?"));
			
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			
			global.set("success", local.get());
			
		}))
		.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(":"), (bag, token) -> bag.set("action", "?:"));
			
		}).then(new RedirectStateTree(value_container, value_right)).end((parent, bag) -> {
			
			// value_builder first makes a BiValue of left and right, which is then unpacked into a
			// TriValue. For c ? a : b the result is TriValue(c, a, b).
			value_builder.apply(parent, bag);
			Value.BiValue result = bag.get();
			bag.set(new Value.TriValue(result.left(), bag.get("success"), result.right()));
			
			return null;
			
		});
		
		StateTree<JavaElement> value_instanceof = value_left.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("instanceof"), (bag, token) -> {
				bag.set("action", "instanceof");
			});
			
		}).then(new RedirectStateTree(type, value_right));
		value_instanceof.end((parent, bag) -> {
			
			// The built value becomes "left" for the operator that may follow.
			value_builder.apply(parent, bag);
			bag.set("left", bag.get());
			
			return null;
			
		}).then(value_left);
		
		// Inside braces after a creation: either class members, for an anonymous class body, or
		// values separated by ',' whose results are dropped.
		braces_container.then(clazz_container);
		StateTree<JavaElement> braces_array = braces_container.then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		}));
		braces_array.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","));
		}).then(braces_array);
		braces_array.end((parent, bag) -> parent);

		// Enum constant list: names separated by ',', each with optional arguments in parentheses.
		// The list ends at the last constant or at ';' before the members.
		StateTree<JavaElement> enum_value = new StateTree<>();
		StateTree<JavaElement> enum_name = enum_value.then(validator -> {
			
			return validator.validate(token -> token.getType().equals(TokenType.NAME));
			
		});
		enum_name.end((parent, bag) -> parent);
		enum_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(";"));
			
		}).end((parent, bag) -> parent);
		enum_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(","));
			
		}).then(enum_name);
		// Constant arguments are parsed as expressions and dropped, looping on ',' until ')'.
		StateTree<JavaElement> enum_arg = enum_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("("));
			
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		}));
		StateTree<JavaElement> enum_end = enum_arg.then(validator -> {
			return validator.validate(token -> token.getValue().equals(")"));
		});
		enum_end.end((parent, bag) -> parent);
		enum_end.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end((parent, bag) -> parent);
		enum_arg.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","));
		}).then(enum_arg);
		enum_end.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","));
		}).then(enum_name);

		// Annotation use: '@', a dotted name and an optional parenthesized list of values. The
		// built Annotation is pushed into the parent's annotation buffer when the parent keeps
		// one.
		StateTree<JavaElement> annotation = new StateTree<>();
		StateTree<JavaElement> annotation_name = annotation.then(validator -> {
			
			// Separates an annotation use from an @interface declaration, which def_annos handles.
			return validator.validate(token -> token.getValue().equals("@")) && !validator.validate(token -> token.getValue().equals("interface"));
			
		}).then(validator -> {
			
			return validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
				
				Token name = bag.get("name");
				
				if(name == null) {
					
					bag.set("name", token);
					
				} else {
					
					bag.set("name", name.concat(token));
					
				}
				
			});
			
		});
		// Dots are joined into the name, so @a.b.C is read as one concatenated token.
		annotation_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("."), (bag, token) -> {
				
				Token name = bag.get("name");
				
				if(name == null) {
					
					bag.set("name", token);
					
				} else {
					
					bag.set("name", name.concat(token));
					
				}
				
			});
			
		}).then(annotation_name);
		// A marker annotation such as @Override ends right after its name, with no values.
		annotation_name.end((parent, bag) -> {
			
			Annotation result = new Annotation(bag.get("name"));
			
			bag.set(result);

			if(parent instanceof Annotation.AnnotableBuffer) {
				((Annotation.AnnotableBuffer)parent).addAnnotationBuffer(result);
			}
			
			return null;
						
		});
		StateTree<JavaElement> annotation_begin = annotation_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("("));
			
		});
		StateTree<JavaElement> annotation_end = annotation_begin.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(")"));
			
		});
		annotation_end.end((parent, bag) -> {
			
			Annotation result = new Annotation(bag.get("name"), bag.get("values"));
			
			bag.set(result);

			if(parent instanceof Annotation.AnnotableBuffer) {
				((Annotation.AnnotableBuffer)parent).addAnnotationBuffer(result);
			}
			
			return null;
						
		});
		// Named element values, as in @A(x = 1, y = 2): the NAME goes under "index", and its value
		// is stored under that name in an insertion-ordered map.
		StateTree<JavaElement> annotation_var = annotation_begin.then(validator -> {
			
			return validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
				bag.set("index", token);
			});
			
		});
		// The right side uses the primary state value, not value_container, so a named element
		// takes a literal, a name, a call or a new expression but no operators.
		StateTree<JavaElement> annotation_value = annotation_var.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("="));
			
		}).then(new RedirectStateTree(value, (global, local) -> {
			
			Map<Token, Value> map = global.get("values");
			
			if(map == null) {
				
				map = new LinkedHashMap<>();
				global.set("values", map);
				
			}
			
			map.put(global.get("index"), local.get());
			
		}));
		annotation_value.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","));
		}).then(annotation_var);
		annotation_value.then(annotation_end);

		// A single unnamed value, as in @A(5), is parsed as a full expression and stored under the
		// map's null key.
		annotation_begin.then(new RedirectStateTree(value_container, (global, local) -> {
			
			Map<Token, Value> map = global.get("values");
			
			if(map == null) {
				
				map = new LinkedHashMap<>();
				global.set("values", map);
				
			}
			
			map.put(null, local.get());
			
		})).then(annotation_end);

		// Creates one Variable per declared name, in declaration order, each with the same
		// modifiers, type and parent annotation buffer plus its own initializer or null. For int a
		// = 1, b; it makes a with Value 1 and b with null and adds both to the parent if it is a
		// VariableContainer. The bag's default slot ends up holding the last one.
		BiFunction<JavaElement, Bag, JavaElement> variable_builder = (parent, bag) -> {
			
			Integer mod = bag.get("mod");
			Token vtype = bag.get("type");
			Map<Token, Value> map = bag.get("vars");
			
			for(Map.Entry<Token, Value> vars : map.entrySet()) {
				
				List<Annotation> annotations = null;
				
				if(parent instanceof Annotation.AnnotableBuffer) {
					annotations = ((Annotation.AnnotableBuffer)parent).getAnnotationBuffer();
				}
				
				Variable result = new Variable(
						annotations,
						mod == null ? 0 : mod,
						vtype,
						vars.getKey(),
						false,
						vars.getValue()
						);
				bag.set(result);
				
				if(parent instanceof Variable.VariableContainer) {
					((Variable.VariableContainer)parent).addVariable(result);
				}
				
			}
			
			return null;
			
		};
		
		// Field or local declaration: annotations, optional modifiers, a type, then one or more
		// names with optional initializers.
		InitialStateTree<JavaElement> variable = new InitialStateTree<>();
		variable.multiple(annotation);
		StateTree<JavaElement> variable_mod = variable.then(new RedirectStateTree(modifier, (global, local) -> {
			
			global.set("mod", local.get());
			
		}));
		StateTree<JavaElement> variable_type = variable.then(new RedirectStateTree(type, (global, local) -> {
			
			global.set("type", local.get());
			
		}));
		variable_mod.then(variable_type);
		// Each name enters the "vars" map with a null value. "last" remembers it, so a following
		// '=' knows which entry to fill.
		StateTree<JavaElement> variable_name = variable_type.then(validator -> {
			
			return validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
				
				Map<Token, Value> map = bag.get("vars");
				
				if(map == null) {
					
					map = new LinkedHashMap<>();
					bag.set("vars", map);
					
				}
				
				bag.set("last", token);
				map.put(token, null);
				
			});
			
		});
		variable_name.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end(variable_builder);
		StateTree<JavaElement> variable_split = variable_name.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","));
		});
		variable_split.then(variable_name);
		// The initializer is a full expression, and its result replaces the null placed under the
		// "last" name.
		StateTree<JavaElement> variable_value = variable_name.then(validator -> {
			return validator.validate(token -> token.getValue().equals("="));
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			
			((Map<Token, Value>)global.get("vars")).put(global.get("last"), local.get());
			
		}));
		// After an initializer, ',' leads to the next name, as in int a = 1, b = 2;.
		variable_value.then(variable_split);
		variable_value.then(validator -> {return validator.validate(token -> token.getValue().equals(";"));}).end(variable_builder);
		// Ending without ';' lets try-with-resources (operation_try) reuse this state right before
		// ')'.
		variable_value.end(variable_builder);
		
		// One statement: an expression statement, return, throw, do, else, try, continue, break,
		// if, switch, for, while or synchronized.
		StateTree<JavaElement> operation = new StateTree<>();
		
		StateTree<JavaElement> operation_name = operation.then(new RedirectStateTree(value_container, (global, local) -> {
			
			global.set(local.get());
			
		}));
		// Expression statement: the expression's result in the default slot decides which
		// operation is recorded.
		operation_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(";"));
			
		}).end((parent, bag) -> {
			
			Value action = bag.get();
			
			// Any BiValue, whatever its action, is recorded as an AssignOperation of its left and
			// right sides, and a MethodCallValue becomes a MethodCallOperation. A result that is
			// neither records no operation.
			if(action instanceof Value.BiValue) {
				
				Value.BiValue assign = (Value.BiValue)action;
				
				AssignOperation op = new AssignOperation(
					assign.left(),
					assign.right()
					);
				if(parent instanceof Operation.OperationContainer) {
					((Operation.OperationContainer)parent).addOperation(op);
				}
				
			}

			if(action instanceof Value.MethodCallValue) {
				
				Value.MethodCallValue call = (Value.MethodCallValue)action;
				
				MethodCallOperation op = new MethodCallOperation(
					call.base(),
					call.getToken(),
					call.getParameters()
					);
				if(parent instanceof Operation.OperationContainer) {
					((Operation.OperationContainer)parent).addOperation(op);
				}
				
			}
			
			return null;
			
		});
		// Alternative path for a value followed by '(' arguments ')' ';', with '.' chaining. The
		// arguments are dropped, and this path records no operation.
		StateTree<JavaElement> operation_call = operation_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("."));
			
		});
		operation_call.then(operation_name);
		StateTree<JavaElement> operation_begin = operation_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("("));
			
		});
		StateTree<JavaElement> operation_end = operation_begin.then(validator -> {
			return validator.validate(token -> token.getValue().equals(")"));
		});
		operation_end.then(operation_call);
		operation_end.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end((parent, bag) -> {
			return parent;
		});
		StateTree<JavaElement> operation_value = operation_begin.then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		}));
		operation_value.then(operation_end);
		operation_value.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(","));
			
		}).then(operation_value);
		// return followed by a value records a ReturnOperation of that Value.
		StateTree<JavaElement> operation_return = operation.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("return"));
			
		});
		operation_return.then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(local.get());
		}))
		.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end((parent, bag) -> {
			
			ReturnOperation op = new ReturnOperation(
				bag.get()
				);
			
			if(parent instanceof Operation.OperationContainer) {
				((Operation.OperationContainer)parent).addOperation(op);
			}
			
			return null;
			
		});
		// A bare return; builds its ReturnOperation from the default slot, which nothing has
		// written to on this path.
		operation_return.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end((parent, bag) -> {
			
			ReturnOperation op = new ReturnOperation(
				bag.get()
				);
			
			if(parent instanceof Operation.OperationContainer) {
				((Operation.OperationContainer)parent).addOperation(op);
			}
			
			return null;
			
		});
		// throw takes a full expression and records a ThrowOperation of its Value.
		operation.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("throw"));
			
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(local.get());
		}))
		.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end((parent, bag) -> {
			
			ThrowOperation op = new ThrowOperation(
				bag.get()
				);
			
			if(parent instanceof Operation.OperationContainer) {
				((Operation.OperationContainer)parent).addOperation(op);
			}
			
			return null;
			
		});
		// Only the block is consumed here. A trailing while(...); is parsed as a separate
		// statement by the ';' branch of operation_while.
		operation.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("do"));
			
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {return parent;}).multiple(function_container)
		.unique(validator -> {
			
			return validator.validate(token -> token.getValue().equals("}"));
			
		}).end((parent, bag) -> {return parent;});
		// else is a separate statement branch rather than part of the if branch. It ends right
		// after the keyword and may be followed by a single statement or by a braced block.
		StateTree<JavaElement> operation_else = operation.then(validator -> {
			return validator.validate(token -> token.getValue().equals("else"));
		}).end((parent, bag) -> {return parent;});
		operation_else.then(operation);
		operation_else.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {return parent;}).multiple(function_container)
		.unique(validator -> {
			
			return validator.validate(token -> token.getValue().equals("}"));
			
		}).end((parent, bag) -> {return parent;});
		// try may take resources in parentheses, read by the variable state with the result
		// dropped, and then a block. catch and finally hang off operation_try_end.
		StateTree<JavaElement> operation_try = operation.then(validator -> {
			return validator.validate(token -> token.getValue().equals("try"));
		});
		StateTree<JavaElement> operation_try_base = operation_try.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		});
		operation_try.then(validator -> {
			return validator.validate(token -> token.getValue().equals("("));
		}).then(new RedirectStateTree(variable, (global, local) -> {
			global.set(null);
		})).then(validator -> {
			return validator.validate(token -> token.getValue().equals(")"));
		}).then(operation_try_base);
		StateTree<JavaElement> operation_try_end = operation_try_base.end((parent, bag) -> {return parent;}).multiple(function_container)
				.unique(validator -> {
					
					return validator.validate(token -> token.getValue().equals("}"));
					
				}).end((parent, bag) -> {return parent;});
		StateTree<JavaElement> operation_finally = operation_try_end.then(validator -> {
			return validator.validate(token -> token.getValue().equals("finally"));
		});
		operation_finally.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {return parent;}).multiple(function_container)
		.unique(validator -> {
			
			return validator.validate(token -> token.getValue().equals("}"));
			
		}).end((parent, bag) -> {return parent;});
		// catch reads one or more types separated by '|', then the exception variable NAME.
		// Neither the types nor the name are stored.
		StateTree<JavaElement> operation_catch_named = operation_try_end.then(validator -> {
			return validator.validate(token -> token.getValue().equals("catch"));
		})
		.then(validator -> {
			return validator.validate(token -> token.getValue().equals("("));
		}).then(new RedirectStateTree(type, (global, local) -> {
			global.set(null);
		}));
		operation_catch_named.then(validator -> {
			return validator.validate(token -> token.getValue().equals("|"));
		}).then(operation_catch_named);
		StateTree<JavaElement> operation_catch = operation_catch_named
				.then(validator -> {
					return validator.validate(token -> token.getType().equals(TokenType.NAME));
				}).then(validator -> {
					return validator.validate(token -> token.getValue().equals(")"));
				}).then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {return parent;}).multiple(function_container)
		.unique(validator -> {
			
			return validator.validate(token -> token.getValue().equals("}"));
			
		}).end((parent, bag) -> {return parent;});
		// After a catch block, another catch or a finally may follow.
		operation_catch.then(operation_finally);
		operation_catch.then(operation_catch_named);
		// continue and break take no label, just the keyword and ';'.
		operation.then(validator -> {
			return validator.validate(token -> token.getValue().equals("continue"));
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end((parent, bag) -> {
			
			ContinueOperation op = new ContinueOperation();
			
			if(parent instanceof Operation.OperationContainer) {
				((Operation.OperationContainer)parent).addOperation(op);
			}
			
			return null;
			
		});
		operation.then(validator -> {
			return validator.validate(token -> token.getValue().equals("break"));
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end((parent, bag) -> {
			
			BreakOperation op = new BreakOperation();
			
			if(parent instanceof Operation.OperationContainer) {
				((Operation.OperationContainer)parent).addOperation(op);
			}
			
			return null;
			
		});
		// if '(' condition ')' builds an IfOperation from the condition's Value and adds it to an
		// OperationContainer parent. It returns the IfOperation in place of parent, which most
		// statement ends here do not do.
		StateTree<JavaElement> operation_if = operation.then(validator -> {
			return validator.validate(token -> token.getValue().equals("if"));
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals("("));
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(local.get());
		})).then(validator -> {
			return validator.validate(token -> token.getValue().equals(")"));
		}).end((parent, bag) -> {
			
			// Writes the bag to standard output each time an if is parsed.
			System.out.println("if " + bag);
						
			IfOperation op = new IfOperation(
				bag.get()
				);
			
			if(parent instanceof Operation.OperationContainer) {
				((Operation.OperationContainer)parent).addOperation(op);
			}
			
			return op;
			
		});
		// The body is either one statement or a braced block of function_container statements.
		operation_if.then(operation);
		operation_if.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {return parent;})
		.multiple(function_container)
		.unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {return parent;});
		

		// Inside switch braces, each case label's value is parsed and dropped. Consecutive labels
		// chain to each other, and statements follow a label or default:.
		StateTree<JavaElement> switch_cases = new StateTree<>();
		StateTree<JavaElement> switch_case_begin = switch_cases.then(validator -> {
			return validator.validate(token -> token.getValue().equals("case"));
		});
		StateTree<JavaElement> switch_case = switch_case_begin.then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		})).then(validator -> {
			return validator.validate(token -> token.getValue().equals(":"));
		});
		switch_case.then(switch_case_begin);
		switch_case.end((parent, bag) -> {return parent;}).multiple(function_container);
		switch_cases.then(validator -> {
			return validator.validate(token -> token.getValue().equals("default"));
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals(":"));
		}).end((parent, bag) -> {return parent;}).multiple(function_container);
		// switch '(' expression ')' '{' labels and statements '}'. The ')' and '{' are matched by
		// consecutive validate calls.
		operation.then(validator -> {
			return validator.validate(token -> token.getValue().equals("switch"));
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals("("));
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		})).then(validator -> {
			return validator.validate(token -> token.getValue().equals(")")) && validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {return parent;}).multiple(switch_cases).unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {return parent;});
		
		// Worked path for for(int i = 0; i < n; i++) {: "int" goes through operation_for_type, "i"
		// through operation_for_assign and "= 0" through operation_for_assign_end. ';' leads to
		// operation_for_first_part, then "i < n" and ';' lead to operation_for_second_part, "i++"
		// goes through operation_for_update, ')' reaches operation_for_end and the block follows.
		// for(;;) takes ';' twice and then ')'.
		StateTree<JavaElement> operation_for = operation.then(validator -> {
			return validator.validate(token -> token.getValue().equals("for"));
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals("("));
		});
		// The for header's init, condition and update parts are parsed and discarded, and for(;;)
		// passes with all three empty. The ':' branch after operation_for_assign handles the
		// enhanced for.
		StateTree<JavaElement> operation_for_first_part = operation_for.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		});
		// Modifiers such as final before the loop variable are matched one at a time and not
		// stored.
		StateTree<JavaElement> operation_for_modifier = operation_for.then(validator -> {
			return validator.validate(token -> getModifier(token.getValue()) > 0);
		});
		operation_for_modifier.then(operation_for_modifier);
		StateTree<JavaElement> operation_for_type = operation_for.then(new RedirectStateTree(type, (global, local) -> {
			global.set(null);
		}));
		operation_for_modifier.then(operation_for_type);
		// Loop variable name. It may follow a type, modifiers, or nothing at all.
		StateTree<JavaElement> operation_for_assign = operation_for.then(validator -> {
			return validator.validate(token -> token.getType().equals(TokenType.NAME));
		});
		operation_for_modifier.then(operation_for_assign);
		operation_for_type.then(operation_for_assign);
		StateTree<JavaElement> operation_for_assign_end = operation_for_assign.then(validator -> {
			return validator.validate(token -> token.getValue().equals("="));
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		}));
		// The self-link accepts several names in a row, so a type name may also be taken here as a
		// plain name.
		operation_for_assign.then(operation_for_assign);
		operation_for_assign.then(operation_for_first_part);
		operation_for_assign_end.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","));
		}).then(operation_for_assign);
		operation_for_assign_end.then(operation_for_first_part);
		StateTree<JavaElement> operation_for_second_part = operation_for_first_part.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		});
		operation_for_first_part.then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		})).then(operation_for_second_part);
		StateTree<JavaElement> operation_for_end = operation_for_second_part.then(validator -> {
			return validator.validate(token -> token.getValue().equals(")"));
		});
		// Ending right after ')' lets a body without braces be read afterwards as an ordinary
		// statement.
		operation_for_end.end((parent, bag) -> {
			return parent;
		});
		operation_for_end.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {return parent;})
		.multiple(function_container)
		.unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {return parent;});
		// Enhanced for, as in for(String s : list): ':' after the loop variable, then the iterable
		// expression, then ')'.
		operation_for_assign.then(validator -> {
			return validator.validate(token -> token.getValue().equals(":"));
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		})).then(operation_for_end);
		// Update expressions are separated by commas, and each is parsed and dropped.
		StateTree<JavaElement> operation_for_update = operation_for_second_part.then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		}));
		operation_for_update.then(operation_for_end);
		operation_for_update.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","));
		}).then(operation_for_update);
		
		// while '(' condition ')' may be followed by a braced block, by a single statement parsed
		// through operation and dropped, or by ';'. The ';' form is also how the tail of do { }
		// while(x); is read.
		StateTree<JavaElement> operation_while = operation.then(validator -> {
			return validator.validate(token -> token.getValue().equals("while"));
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals("("));
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		})).then(validator -> {
			return validator.validate(token -> token.getValue().equals(")"));
		});
		operation_while.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {return parent;})
		.multiple(function_container)
		.unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {return parent;});
		operation_while.then(new RedirectStateTree(operation, (global, local) -> {
			global.set(null);
		})).end((parent, bag) -> {return parent;});
		operation_while.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end((parent, bag) -> {return parent;});

		// synchronized '(' lock ')' '{' records a SynchronizedOperation on the lock expression and
		// returns it in place of parent before the block's statements.
		operation.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("synchronized"));
			
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals("("));
		}).then(new RedirectStateTree(value_container, (global, local) -> {
			
			global.set(local.get());
			
		}))
		.then(validator -> {
			return validator.validate(token -> token.getValue().equals(")"));
		}).then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {
			
			SynchronizedOperation op = new SynchronizedOperation(
				bag.get()
				);
			
			if(parent instanceof Operation.OperationContainer) {
				((Operation.OperationContainer)parent).addOperation(op);
			}

			return op;
			
		}).multiple(function_container).unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {
			
			return parent;
						
		});
		
		// Closes the statement loop. A body statement is a declaration or one of the operation
		// forms, and those can themselves contain function_container blocks.
		function_container.then(variable);
		function_container.then(operation);
		
		BiFunction<JavaElement, Bag, JavaElement> function_builder = (parent, bag) -> {
			
			// Only a ',' flushes a parameter (function_arg_split), so the last parameter's fields
			// are still pending here. This call turns them into a Variable before "param" is read.
			// With (int a, int b), a is built at the comma and b is built here.
			buildVariable(bag);
			
			Integer mod = bag.get("mod");
			List<Annotation> annotations = null;
			
			if(parent instanceof Annotation.AnnotableBuffer) {
				annotations = ((Annotation.AnnotableBuffer)parent).getAnnotationBuffer();
			}
			
			Function newFunction = new Function(
					annotations,
					mod == null ? 0 : mod,
					bag.get("generic"),
					bag.get("type"),
					bag.get("name"),
					bag.get("param"),
					bag.get("throws"));
			
			if(parent instanceof Function.FunctionContainer) {
				((Function.FunctionContainer)parent).addFunction(newFunction);
			}
			
			return newFunction;
			
		};
		
		// Method declaration: annotations, modifiers, optional type parameters, return type, name
		// and parameter list. It is followed by a body, by ';', by a default value, or by a throws
		// clause.
		InitialStateTree<JavaElement> function = new InitialStateTree<>();
		function.multiple(annotation);
		// static '{' is tried as one branch at the start, so a static initializer builds a
		// Function with Modifier.STATIC and no type or name. The Function is added to a
		// FunctionContainer parent and returned ahead of its body statements.
		BuilderStateTree<JavaElement, JavaElement> function_static = function.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("static")) && validator.validate(token -> token.getValue().equals("{"));
			
		}).end((parent, bag) -> {
			
			//static initializer block
			Function build = new Function(((Annotation.AnnotableBuffer)parent).getAnnotationBuffer(),
					Modifier.STATIC,
					null,
					null);

			if(parent instanceof Function.FunctionContainer) {
				((Function.FunctionContainer)parent).addFunction(build);
			}
			
			return build;
			
		});
		function_static.multiple(function_container);
		function_static.unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end();
		// A later modifier run adds its sum to "mod" instead of replacing it.
		StateTree<JavaElement> function_mod = function.then(new RedirectStateTree(modifier, (global, local) -> {
			
			Integer mod = global.get("mod");
			
			if(mod == null) {
				global.set("mod", local.get());
			} else {
				global.set("mod", mod + (Integer)local.get());
			}
									
		}));
		// Method type parameters such as <T extends Number> use gen without a leading name and are
		// kept under "generic".
		StateTree<JavaElement> function_generic = function.then(new RedirectStateTree(gen, (global, local) -> {
			
			global.set("generic", local.get());
			
		}));
		StateTree<JavaElement> function_type = function.then(new RedirectStateTree(type, (global, local) -> {
			
			global.set("type", local.get());
			
		}));
		function_mod.then(function_mod);
		function_mod.then(function_generic);
		function_mod.then(function_type);
		function_generic.then(function_type);
		// The method name token goes under "name". The return type is read by function_type before
		// it.
		StateTree<JavaElement> function_name = function.then(validator -> {
			
			return validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
				
				bag.set("name", token);
				
			});
			
		});
		function_type.then(function_name);
		StateTree<JavaElement> function_begin = function_name.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("("));
			
		});
		StateTree<JavaElement> function_end = function_begin.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals(")"));
			
		});
		// With a body, function_builder runs at '{', before the body statements, and returns the
		// new Function. ';' builds a method with no body, as in an abstract or interface method.
		function_end.then(validator -> {return validator.validate(token -> token.getValue().equals("{"));}).end(function_builder).multiple(function_container).unique(validator -> {return validator.validate(token -> token.getValue().equals("}"));}).end();
		function_end.then(validator -> {return validator.validate(token -> token.getValue().equals(";"));}).end(function_builder);
		// Annotation element default, as in int value() default 0;. The default expression is
		// parsed, a message is printed, and its Value is not kept.
		function_end.then(validator -> {return validator.validate(token -> token.getValue().equals("default"));})
			.then(new RedirectStateTree(value_container, (global, local) -> {
			
			System.out.println("TODO DEFAULT IN FUNCTION");
			
		}))
			.then(validator -> {return validator.validate(token -> token.getValue().equals(";"));}).end(function_builder);
		
		// throws list: each type is appended to the "throws" list in order. ',' loops back for the
		// next type, and '{' or ';' builds the Function.
		StateTree<JavaElement> function_throws = function_end.then(validator -> {
		
			return validator.validate(token -> token.getValue().equals("throws"));
										
		}).then(new RedirectStateTree(type, (global, local) -> {
			
			List<Token> throwables = global.get("throws");
			
			if(throwables == null) {
				
				throwables = new ArrayList<>();
				global.set("throws", throwables);
				
			}
			
			throwables.add(local.get());
			
		}));
		BuilderStateTree<JavaElement, JavaElement> function_start_throws = function_throws.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end(function_builder);
		function_start_throws.multiple(function_container);
		function_start_throws.unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end();
		
		function_throws.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","));
		}).then(function_throws);
		
		function_throws.then(validator -> {
			return validator.validate(token -> token.getValue().equals(";"));
		}).end(function_builder);
		
		// Only final is accepted before a parameter type, and its Modifier value goes under
		// "arg_mod".
		StateTree<JavaElement> function_arg_mod = function_begin.then(validator -> {
			return validator.validate(token -> token.getValue().equals("final"), (bag, token) -> {
				bag.set("arg_mod", getModifier(token.getValue()));
			});
		});
		
		StateTree<JavaElement> function_arg_type = function_begin.then(new RedirectStateTree(type, (global, local) -> {
			
			global.set("arg_type", local.get());
			
		}));
		function_arg_mod.then(function_arg_type);
		// Parameter brackets are joined onto "arg_type", so int[] a keeps int[] in the parameter's
		// type.
		StateTree<JavaElement> function_arg_type_array_begin = function_arg_type.then(validator -> {
			return validator.validate(token -> token.getValue().equals("["), (bag, token) -> {
				bag.set("arg_type", ((Token)bag.get("arg_type")).concat(token));
			});
		});
		StateTree<JavaElement> function_arg_type_array_end = function_arg_type_array_begin.then(validator -> {
			return validator.validate(token -> token.getValue().equals("]"), (bag, token) -> {
				bag.set("arg_type", ((Token)bag.get("arg_type")).concat(token));
			});
		});
		function_arg_type_array_end.then(function_arg_type_array_begin);
		
		StateTree<JavaElement> function_arg_name = function_arg_type.then(validator -> {
			return validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
				bag.set("arg_name", token);
			});
		}); function_arg_type_array_end.then(function_arg_name);
		// Varargs '...' arrives as three '.' tokens, and the third one sets "arg_elips", which
		// buildVariable passes into the Variable.
		function_arg_type.then(validator -> {
			return validator.validate(token -> token.getValue().equals("."))
					&& validator.validate(token -> token.getValue().equals("."))
					&& validator.validate(token -> token.getValue().equals("."), (bag, token) -> {
				bag.set("arg_elips", true);
			});
		}).then(function_arg_name);
		// After ',' the next parameter may start with final or directly with its type.
		StateTree<JavaElement> function_arg_split = function_arg_name.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","), (bag, token) -> {
				buildVariable(bag);
			});
		});
		function_arg_split.then(function_arg_mod);
		function_arg_split.then(function_arg_type);

		// After a parameter name, ')' reaches function_end. An empty list goes from '(' straight
		// to ')'.
		function_arg_name.then(function_end);
		
		// Class body members: methods, fields, instance initializer blocks, and nested types
		// through clazz_.
		clazz_container.then(function);
		clazz_container.then(variable);
		
		// Instance initializer block: its statements are parsed with parent unchanged, and no
		// Function is created for it.
		clazz_container.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("{"));
			
		}).end((parent, bag) -> {return parent;}).multiple(function_container).unique(validator -> {return validator.validate(token -> token.getValue().equals("}"));}).end((parent, bag) -> {return parent;});

		// Type declaration entry: optional modifiers, then class, interface, enum or @interface.
		// Each form links its own modifier redirect, which stores the redirect's whole bag under
		// "modifier".
		StateTree<JavaElement> clazz_ = new StateTree<>();
		
		StateTree<JavaElement> clazz = new StateTree<>();
		
		clazz_container.then(clazz_);
		
		// class is followed by a type, so the name token may include type parameters, as in
		// Box<T>.
		StateTree<JavaElement> clazz_base = clazz.then(validator -> {
			
			return validator.validate(token -> token.getValue().equals("class"));
			
		}).then(new RedirectStateTree(type, (global, local) -> {
			
			global.set("name", local.get());
			
		}));
		// Plain class: '{' builds a Class with the parent's annotation buffer, adds it to a
		// ClassContainer parent and returns it in place of parent ahead of the clazz_container
		// members.
		clazz_base.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {
			
			Class current = new Class(
				((Annotation.AnnotableBuffer)parent).getAnnotationBuffer(),
				bag.get("name"));
			
			if(parent instanceof ClassContainer) {
				((ClassContainer)parent).addClass(current);
			}
						
			return current;
			
		}).multiple(clazz_container).unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		// implements list: names are joined into one "implement" token, with the ',' tokens
		// concatenated in between.
		StateTree<JavaElement> clazz_implement = clazz_base.then(validator -> {
			return validator.validate(token -> token.getValue().equals("implements"));
		});
		StateTree<JavaElement> clazz_implement_name = clazz_implement.then(new RedirectStateTree(type, (global, local) -> {
			
			Token token = global.get("implement");
			
			if(token == null) {
				global.set("implement", local.get());
			} else {
				global.set("implement", token.concat(local.get()));
			}
			
		}));
		clazz_implement_name.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","), (bag, token) -> {
				bag.set("implement", ((Token)bag.get("implement")).concat(token));
			});
		}).then(clazz_implement_name);
		clazz_implement_name.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {
			
			Class current = new Class(
				((Annotation.AnnotableBuffer)parent).getAnnotationBuffer(),
				bag.get("name"),
				bag.get("extend"),
				bag.get("implement"));
			
			if(parent instanceof ClassContainer) {
				((ClassContainer)parent).addClass(current);
			}
			
			return current;
			
		}).multiple(clazz_container).unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		// extends takes one type under "extend" and may be followed by implements.
		StateTree<JavaElement> clazz_extend = clazz_base.then(validator -> {
			return validator.validate(token -> token.getValue().equals("extends"));
		}).then(new RedirectStateTree(type, (global, local) -> {
			global.set("extend", local.get());
		}));
		clazz_extend.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {
			
			Class current = new Class(
				((Annotation.AnnotableBuffer)parent).getAnnotationBuffer(),
				bag.get("name"),
				bag.get("extend"),
				bag.get("implements"));
			
			if(parent instanceof ClassContainer) {
				((ClassContainer)parent).addClass(current);
			}
			
			return current;
			
		}).multiple(clazz_container).unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		clazz_extend.then(clazz_implement);

		StateTree<JavaElement> clazz_mod = clazz_.then(new RedirectStateTree(modifier, (global, local) -> {
			global.set("modifier", local);
		}));
		clazz_.then(clazz);
		clazz_mod.then(clazz);
		
		// interface NAME, with an optional extends of one type that is read and dropped, then '{',
		// the members and '}', with an Interface returned as their parent.
		StateTree<JavaElement> interfaces = new StateTree<>();
		StateTree<JavaElement> interface_base = interfaces.then(validator -> {
			return validator.validate(token -> token.getValue().equals("interface"));
		}).then(validator -> {
			return validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
				bag.set("name", token);
			});
		});
		StateTree<JavaElement> interface_start = interface_base.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		});
		interface_start.end((parent, bag) -> {
			
			Interface current = new Interface(
				((Annotation.AnnotableBuffer)parent).getAnnotationBuffer(),
				bag.get("name"));
			
			if(parent instanceof ClassContainer) {
				((ClassContainer)parent).addClass(current);
			}
			
			return current;
			
		}).multiple(clazz_container).unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		interface_base.then(validator -> {
			return validator.validate(token -> token.getValue().equals("extends"));
		}).then(new RedirectStateTree(type, (global, local) -> {
			global.set(null);
		})).then(interface_start);
		
		
		StateTree<JavaElement> interface_mod = clazz_.then(new RedirectStateTree(modifier, (global, local) -> {
			global.set("modifier", local);
		}));
		clazz_.then(interfaces);
		interface_mod.then(interfaces);
		
		// Zero or more class members, closed by an end builder that keeps parent. It is used after
		// the enum constants.
		InitialStateTree<JavaElement> mult_clazz_container = new InitialStateTree<>();
		mult_clazz_container.multiple(clazz_container);
		mult_clazz_container.end((parent, bag) -> {return parent;});
		
		// enum NAME with optional extends or implements, then '{', the constant list, the members
		// and '}'.
		StateTree<JavaElement> enums = new StateTree<>();
		StateTree<JavaElement> enum_base = enums.then(validator -> {
			return validator.validate(token -> token.getValue().equals("enum"));
		}).then(validator -> {
			return validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
				bag.set("name", token);
			});
		});
		StateTree<JavaElement> enum_start = enum_base.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		});
		enum_start.end((parent, bag) -> {
			
			Enumeration current = new Enumeration(
				((Annotation.AnnotableBuffer)parent).getAnnotationBuffer(),
				bag.get("name"));
			
			if(parent instanceof ClassContainer) {
				((ClassContainer)parent).addClass(current);
			}
			
			return current;
			
		}).unique(enum_value).unique(mult_clazz_container).unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		StateTree<JavaElement> enum_implement = enum_base.then(validator -> {
			return validator.validate(token -> token.getValue().equals("implements"));
		});
		StateTree<JavaElement> enum_implement_name = enum_implement.then(new RedirectStateTree(type, (global, local) -> {
			Token token = global.get("implement");
			
			if(token == null) {
				token = local.get();
			} else {
				token = token.concat(local.get());
			}
			
			global.set("implement", token);
		}));
		enum_implement_name.then(validator -> {
			return validator.validate(token -> token.getValue().equals(","));
		}).then(enum_implement_name);
		enum_implement_name.then(enum_start);
		StateTree<JavaElement> enum_extend = enum_base.then(validator -> {
			return validator.validate(token -> token.getValue().equals("extends"));
		}).then(new RedirectStateTree(type, (global, local) -> {
			global.set("extend", local.get());
		}));
		enum_extend.then(enum_start);
		enum_extend.then(enum_implement);
		StateTree<JavaElement> enum_mod = clazz_.then(new RedirectStateTree(modifier, (global, local) -> {
			global.set("modifier", local);
		}));
		clazz_.then(enums);
		enum_mod.then(enums);
		
		// Annotation type declaration, @interface NAME '{' members '}', which builds an
		// AnnotationClass.
		StateTree<JavaElement> def_annos = new StateTree<>();
		StateTree<JavaElement> def_anno_base = def_annos.then(validator -> {
			return validator.validate(token -> token.getValue().equals("@")) && validator.validate(token -> token.getValue().equals("interface"));
		}).then(validator -> {
			return validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
				bag.set("name", token);
			});
		});
		def_anno_base.then(validator -> {
			return validator.validate(token -> token.getValue().equals("{"));
		}).end((parent, bag) -> {
			
			AnnotationClass current = new AnnotationClass(
				((Annotation.AnnotableBuffer)parent).getAnnotationBuffer(),
				bag.get("name"));
			
			if(parent instanceof ClassContainer) {
				((ClassContainer)parent).addClass(current);
			}
			
			return current;
			
		}).multiple(clazz_container).unique(validator -> {
			return validator.validate(token -> token.getValue().equals("}"));
		}).end((parent, bag) -> {
			
			return parent;
			
		});
		StateTree<JavaElement> def_anno_mod = clazz_.then(new RedirectStateTree(modifier, (global, local) -> {
			global.set("modifier", local);
		}));
		clazz_.then(def_annos);
		def_anno_mod.then(def_annos);

		// import: an optional static flag, then each token up to ';' joined into one token, so
		// java.util.* keeps its '*'. The state does not match when the first token is not import.
		StateTree<JavaElement> importState = new StateTree<>();
		importState.then(validator -> {
			
			if(validator.validate(token -> token.getValue().equals("import"))) { 
				
				// static is optional. Its key is set with a null value, so only its presence,
				// tested by has, carries meaning.
				validator.validate(token -> token.getValue().equals("static"), (bag, token) -> {
					bag.set("static", null);
				});
				
				while(validator.validate(token -> !token.getValue().equals(";"), (bag, token) -> {
					
					Token current = bag.get();
					
					if(current == null) {
						bag.set(token);
					} else {
						bag.set(current.concat(token));
					}
									
				})) {}
				
				return validator.validate(token -> {
					return token.getValue().equals(";");
				});
				
			}
			
			return false;
			
		}).end((parent, bag) -> {
			
			((JavaFile)parent).addImport(new Import(
				bag.has("static"),
				bag.get())
				);
						
			return parent;
			
		});
		
		// File-level entry, installed with setStateTree, which takes package, imports, annotations
		// and type declarations through multiple.
		InitialStateTree<JavaElement> main = new InitialStateTree<>();

		StateTree<JavaElement> pack = new StateTree<>();
		// package: the tokens up to ';' are joined into the bag's default slot, and the whole bag
		// is handed to setPackage.
		pack.then(validator -> {
			
			if(validator.validate(token -> token.getValue().equals("package"))) { 
				
				while(validator.validate(token -> !token.getValue().equals(";"), (bag, token) -> {
					
					Token current = bag.get();
					
					if(current == null) {
						bag.set(token);
					} else {
						bag.set(current.concat(token));
					}
									
				})) {}
				
				return validator.validate(token -> {
					return token.getValue().equals(";");
				});
				
			}
			
			return false;
			
		}).end((parent, bag) -> {
			
			((JavaFile)parent).setPackage(bag);
			
			return parent;
			
		});
		
		main.multiple(pack);
		main.multiple(importState);
		main.multiple(annotation);
		main.multiple(clazz_);
		
		// Prints the time elapsed since time was last set, which covers building the grammar when
		// main is the caller.
		System.out.println(System.currentTimeMillis() - time + "ms");
		
		setTokenizer(tokenizer);
		setStateTree(main);
   		
		System.out.println("init");
		
	}
	
	/**
	 * Turns the pending parameter fields into a Variable appended to "param", creating the list on
	 * first use. Without "arg_name" it does nothing, so an empty () leaves "param" unset.
	 */
	private static void buildVariable(Bag bag) {
		
		if(!bag.has("arg_name")) {
			return;
		}
		
		List<Variable> parameters = bag.get("param");
		
		if(parameters == null) {
		
			parameters = new ArrayList<>();
			bag.set("param", parameters);
			
		}
		
		Integer mod = bag.get("arg_mod");
		// arg_elips is stored as an autoboxed true, which is Boolean.TRUE, so the reference check
		// is true for varargs and false when the key is absent.
		Variable variable = new Variable(null, mod == null ? 0 : mod,
				bag.get("arg_type"),
				bag.get("arg_name"),
				bag.get("arg_elips") == Boolean.TRUE);
		// The arg_ keys are cleared so that the next parameter does not inherit them. Without
		// this, the final in (final int a, int b) would carry over to b.
		bag.remove("arg_name");
		bag.remove("arg_mod");
		bag.remove("arg_type");
		bag.remove("arg_elips");
		parameters.add(variable);
		
	}
	
	/**
	 * Maps a keyword to its java.lang.reflect.Modifier bit. The grammar both tests for a positive
	 * result and adds the results together.
	 */
	public static int getModifier(String modifier) {
		
		switch (modifier) {
		case "public":
			return Modifier.PUBLIC;
		case "private":
			return Modifier.PRIVATE;
		case "protected":
			return Modifier.PROTECTED;
		case "strictfp":
			return Modifier.STRICT;
		case "synchronized":
			return Modifier.SYNCHRONIZED;
		case "static":
			return Modifier.STATIC;
		case "abstract":
			return Modifier.ABSTRACT;
		case "final":
			return Modifier.FINAL;
		case "default":
			return 2048;
		case "volatile":
			return Modifier.VOLATILE;
		case "transient":
			return Modifier.TRANSIENT;
		case "native":
			return Modifier.NATIVE;
		}

		// Any other word, type names included, gives 0, which the modifier states treat as no
		// match.
		return 0;
		
	}
	
	/**
	 * args[0] is the source file that is read, and args[1] is the output file that is written.
	 */
	public static void main(String[] args) throws Exception {
		
		File file = new File(args[0]);
		
		BufferedReader reader = new BufferedReader(new FileReader(file));
		// Set just before construction, so the first printed time covers grammar building and the
		// second covers building, parsing and the value listing.
		time = System.currentTimeMillis();
		Parser<JavaElement> parser = new JavaParser();
		JavaFile jFile = new JavaFile();
		try {
			// The reader is closed in finally whether or not parsing throws.
			parser.parse(reader, jFile);
		} finally {
			reader.close();
		}
		
		List<Value> values = new ArrayList<>();
		// Gathers the elements that satisfy the predicate into values, then prints each one's
		// class name and text.
		jFile.findAll(e -> {
			return e instanceof Value;
		}, values);
		System.out.println("Find " + values.size() + " values");
		for(Value v : values) {
			System.out.println(v.getClass().getSimpleName() + " ->" + v);
		}
	
		System.out.println(System.currentTimeMillis() - time + "ms");
		// Prints two static counters kept by TokenValidator.
		System.out.println(TokenValidator.MAX_VALIDATE + " / " + TokenValidator.TOKENS);
		
		// The parsed JavaFile writes itself into a builder, which then writes to the output file.
		ElementBuilder.Builder builder = new ElementBuilder.Builder();
		jFile.build(builder);
		builder.build(new BufferedWriter(new FileWriter(new File(args[1]))));
		
	}
	
}
