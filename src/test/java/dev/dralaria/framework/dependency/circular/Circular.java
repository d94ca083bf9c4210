package dev.dralaria.framework.dependency.circular;

import dev.dralaria.framework.dependency.Injection;

/**
 * Two services whose constructors need each other.
 */
public class Circular {

	@Injection
	public static class First {
		public First(Second second) {
		}
	}

	@Injection
	public static class Second {
		public Second(First first) {
		}
	}

}
