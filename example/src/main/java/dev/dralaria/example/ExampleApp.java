/*
 * A short application of the framework: a public GET, a login POST that answers a token, a GET
 * that needs that token and a websocket route that echoes what it reads. main listens on the port
 * that args[0] names; TomcatServlet.init calls it with null args, and it then serves under Tomcat.
 */
package dev.dralaria.example;

import dev.dralaria.framework.Context;
import dev.dralaria.framework.HttpReader;
import dev.dralaria.framework.HttpWriter;
import dev.dralaria.framework.RequestType;
import dev.dralaria.framework.Response;
import dev.dralaria.framework.Route;
import dev.dralaria.framework.Router;
import dev.dralaria.framework.User;
import dev.dralaria.framework.data.Content;
import dev.dralaria.framework.utils.json.JsonMap;

import java.util.regex.Matcher;

import org.jose4j.jwt.JwtClaims;

public class ExampleApp {

	public static class ExampleUser extends User {
		private String name;

		public ExampleUser(String name) {
			this.name = name;
		}

		@Override
		public void write(JwtClaims claims) {
			claims.setClaim("name", name);
		}
	}

	public static class Hello implements Response {
		@Route(path = "/hello")
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			context.response(200, "Content-Type: text/plain");
			writer.write("Hello");
			writer.flush();
		}
	}

	/**
	 * Reads {"name": "..."} and answers the token of that user.
	 */
	public static class Login implements Response {
		private Router<ExampleUser> router;

		public Login(Router<ExampleUser> router) {
			this.router = router;
		}

		@Route(path = "/login", type = RequestType.POST)
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			JsonMap json = reader.readJson();
			new Content(200, router.createAuthUser(new ExampleUser(json.get("name"))), "Content-Type: text/plain").response(context, writer);
		}
	}

	public static class Me implements Response {
		@Route(path = "/me", needLogin = true)
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			ExampleUser user = context.getUser();
			new Content(200, "Hello " + user.name, "Content-Type: text/plain").response(context, writer);
		}
	}

	public static class Echo implements Response {
		@Route(path = "/echo", websocket = true)
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			String message;
			while ((message = reader.readLine()) != null) {
				writer.write(message);
				writer.flush();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Router<ExampleUser> router = new Router<ExampleUser>()
				.configureJwt(builder -> {}, claims -> claims.setExpirationTimeMinutesInTheFuture(60),
						claims -> new ExampleUser((String) claims.getClaimValue("name")))
				.addDefaultHeaders(RequestType.GET, "Access-Control-Allow-Origin: *")
				.addDefaultHeaders(RequestType.POST, "Access-Control-Allow-Origin: *")
				.setDefault((matcher, context, reader, writer) -> context.response(404));
		router.register(new Hello()).register(new Login(router)).register(new Me()).register(new Echo());
		if (args == null) {
			router.useTomcat();
			return;
		}
		router.listen(Integer.parseInt(args[0]), false);
	}

}
