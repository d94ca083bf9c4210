package dev.dralaria.framework.dependency.services;

import dev.dralaria.framework.dependency.Injection;

/**
 * Services that DependencyInjector.ofServices finds in this package.
 */
public class Services {

	@Injection
	public static class Store {
	}

	@Injection
	public static class Shop {
		public final Store store;
		@Injection("owner")
		public String owner;

		public Shop(Store store) {
			this.store = store;
		}
	}

	/**
	 * Found by its name only; its Shop is injected into a field.
	 */
	@Injection("till")
	public static class Till {
		@Injection
		public Shop shop;
	}

}
