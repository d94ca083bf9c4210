/*
 * A route handler. The matcher is null when the router runs it as its default handler.
 */
package dev.dralaria.framework;

import java.util.regex.Matcher;

public interface Response {

	void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception;

}
