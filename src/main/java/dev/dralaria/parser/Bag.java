package dev.dralaria.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * What a parse collects: one default slot and named slots. A key set to null is still present.
 */
public class Bag {

	private Object value;
	private Map<String, Object> map;

	public Bag() {
		this.map = new HashMap<>();
	}

	/**
	 * A copy that a branch of the parse can fill without touching this bag until it is merged.
	 */
	public Bag(Bag bag) {
		this.value = bag.value;
		this.map = new HashMap<>(bag.map);
	}

	@SuppressWarnings("unchecked")
	public <T> T get() {
		return (T) this.value;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) this.map.get(key);
	}

	public void set(Object value) {
		this.value = value;
	}

	public void set(String key, Object value) {
		this.map.put(key, value);
	}

	public boolean has(String key) {
		return this.map.containsKey(key);
	}

	public void remove(String key) {
		this.map.remove(key);
	}

	@Override
	public String toString() {
		return "Bag[" + this.value + ", " + this.map + "]";
	}

}
