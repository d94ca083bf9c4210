/*
 * Binds a route to a handler method and its instance. The route path is compiled as a regex that
 * must match the whole request path. The positions of the Matcher, Context, HttpReader and
 * HttpWriter parameters are found once, so bindMethod can build an argument array for each
 * request.
 */
package dev.dralaria.framework;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteState {

	private Object instance;
	private Method method;
	private Route route;
	private Pattern pattern;
	private int[] bindMethod;

	public RouteState(Object instance, Method method, Route route) {
		this.instance = instance;
		this.method = method;
		this.route = route;
		this.pattern = Pattern.compile(route.path());

		Class<?> parameters[] = method.getParameterTypes();
		// The slot order is Matcher, Context, HttpReader, HttpWriter, and -1 marks an absent
		// parameter; for handler(HttpWriter w, Matcher m) this gives [1, -1, -1, 0].
		this.bindMethod = new int[4];
		this.bindMethod[0] = findIndex(parameters, Matcher.class);
		this.bindMethod[1] = findIndex(parameters, Context.class);
		this.bindMethod[2] = findIndex(parameters, HttpReader.class);
		this.bindMethod[3] = findIndex(parameters, HttpWriter.class);
	}

	public Matcher match(String path) {
		Matcher matcher = this.pattern.matcher(path);
		return matcher.matches() ? matcher : null;
	}

	public boolean isWebSocket() {
		return route.websocket();
	}

	public boolean needLogin() {
		return route.needLogin();
	}

	public Method getMethod() {
		return method;
	}

	public Object getInstance() {
		return instance;
	}

	public Object[] bindMethod(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) {
		// Parameters of other types are left null.
		Object ret[] = new Object[this.method.getParameterCount()];
		setElement(ret, this.bindMethod[0], matcher);
		setElement(ret, this.bindMethod[1], context);
		setElement(ret, this.bindMethod[2], reader);
		setElement(ret, this.bindMethod[3], writer);
		return ret;
	}

	private void setElement(Object ar[], int index, Object object) {
		if (index < 0)
			return;
		ar[index] = object;
	}

	private int findIndex(Class<?> classes[], Class<?> toFound) {
		for (int i = 0; i < classes.length; i++)
			if (toFound.isAssignableFrom(classes[i]))
				return i;
		return -1;
	}

}
