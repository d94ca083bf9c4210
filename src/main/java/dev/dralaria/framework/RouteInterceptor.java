package dev.dralaria.framework;

import java.lang.reflect.Method;
import java.util.regex.Matcher;

public interface RouteInterceptor {
	/**
	 * Intercept a method
	 * @param matcher
	 * @param context
	 * @param reader
	 * @param writer
	 * @param method
	 * @return <b>true</b> if interception is valid, <b>false</b> otherwise
	 */
	boolean intercept(Matcher matcher, Context context, HttpReader reader, HttpWriter writer, Method method);
}
