/*
 * Keeps one RouteMapper per request type, indexed by ordinal, along with per-type default headers,
 * a fallback handler and the JWT machinery. Handlers are registered from their @Route annotation.
 * Both the socket server in listen and the servlet path reach them through exec or execTomcat,
 * which pick the mapper from the request type. Tokens are signed and verified with an RSA key pair
 * made in the constructor, and configureJwt must run before getUser or createAuthUser, whose
 * fields it fills.
 */
package dev.dralaria.framework;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;

import javax.net.ssl.SSLServerSocketFactory;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

public class Router<U extends User> {
	private Locker<Context> logger;
	private RouteMapper<U>[] mappers;
	private Response noFileFound;
	private List<RouteInterceptor> interceptors;
	
	// Jwt
	private RsaJsonWebKey rsaJsonWebKey;
	private JwtConsumer jwtConsumer;
	private Consumer<JwtClaims> claims;
	private Function<JwtClaims, U> userCreator;
	
	// Headers par default en fonction du type de requete
	private String[][] headers;
	
	// SSL
	private ServerSocket serverSocket;
	
	
	/**
	 * The 2048-bit key exists only in memory, so tokens issued by an earlier Router instance never
	 * verify here. Every request type starts with an empty header array.
	 */
	public Router() throws Exception {
		// log
		this.logger = new Locker<Context>();
		this.interceptors = new ArrayList<>();
		
		// mappers
		int typeSize = RequestType.values().length;
		// The generic array is created raw; every slot is filled right after, so no lookup by
		// ordinal finds null.
		mappers = new RouteMapper[typeSize];
		for(RequestType type : RequestType.values())
			mappers[type.ordinal()] = new RouteMapper<U>(this);
		// jwk
		rsaJsonWebKey = RsaJwkGenerator.generateJwk(2048);
		
		// headers par default
		headers = new String[typeSize][0];
	}
	
	
	/**
	 * Tokens must carry an expiration time, may be off by up to 30 seconds, and must be
	 * RS256-signed with this router's key. The caller's callback may tighten the builder before it
	 * is built.
	 */
	public Router<U> configureJwt(Consumer<JwtConsumerBuilder> consumerConstrucor, Consumer<JwtClaims> claims, Function<JwtClaims, U> userCreator) {
		// Create the Consumer using builder pattern
		JwtConsumerBuilder builder = new JwtConsumerBuilder()
				.setRequireExpirationTime()
				.setAllowedClockSkewInSeconds(30)
				.setVerificationKey(rsaJsonWebKey.getKey())
				.setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256);
		consumerConstrucor.accept(builder);
		jwtConsumer = builder.build();
		
		this.claims = claims;
		this.userCreator = userCreator;
		
		return this;
	}
	
	
	/**
	 * Headers accumulate: each call appends to those already stored for the type.
	 */
	public Router<U> addDefaultHeaders(RequestType type, String... headers) {
		String[] actuals = this.headers[type.ordinal()];
		String[] nheaders = new String[actuals.length + headers.length];
		System.arraycopy(actuals, 0, nheaders, 0, actuals.length);
		System.arraycopy(headers, 0, nheaders, actuals.length, headers.length);
		this.headers[type.ordinal()] = nheaders;
		return this;
	}
	
	
	public Router<U> register(Response instance) {
		try {
			Method m = instance.getClass().getDeclaredMethod("exec", Response.class.getDeclaredMethods()[0].getParameterTypes());
			Route route = m.getAnnotation(Route.class);
			// The handler is invoked through reflection: this lets its class be one that is not public,
			// such as an anonymous class.
			m.setAccessible(true);
			mappers[route.type().ordinal()].register(instance, m, route);
			return this;
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}
	
	
	/**
	 * Interceptors run in the order they were added, before the handler of a matched route; the
	 * first that refuses stops the request.
	 */
	public Router<U> addInterceptor(RouteInterceptor interceptor) {
		this.interceptors.add(interceptor);
		return this;
	}
	
	
	public Router<U> setDefault(Response res) {
		this.noFileFound = res;
		return this;
	}
	
	
	public Router<U> activeReOrdering() {
		for(RouteMapper<?> mapper : mappers)
			mapper.activeReOrdering();
		return this;
	}
	
	
	String[] getDefaultHeaders(RequestType type) {
		return headers[type.ordinal()];
	}
	
	
	/**
	 * When no route matches, the default handler runs with a null Matcher; without one, nothing is
	 * written.
	 */
	void exec(Context context, HttpReader reader, HttpWriter writer) throws Exception {
		if (!mappers[context.getType().ordinal()].exec(context, reader, writer, interceptors)) {
			if (noFileFound != null)
				noFileFound.exec(null, context, reader, writer);
		}
	}	
	
	
	/**
	 * Returns the default handler both when nothing matches and after the mapper answered 401,
	 * since both yield null.
	 */
	Response execTomcat(Context context, HttpReader reader, HttpWriter writer) throws Exception {
		Response response = mappers[context.getType().ordinal()].execTomcat(context, reader, writer);
		if (response != null) return response;
		return noFileFound;
	}
	
	
	Matcher matchTomcat(Context context) {
		return mappers[context.getType().ordinal()].matchTomcat(context);
	}
	
	
	/**
	 * Only sets JVM-wide system properties read by the default SSL factory, so this must run
	 * before listen(port, true).
	 */
	public Router<U> configureSSL(String keyStoreFile, String keyStorePassword) {
		// On ouvre le magasin en utilisant une protection (certificat) par mot de passe
		System.setProperty("javax.net.ssl.keyStore", keyStoreFile);
		System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
		return this;
	}
	
	
	/**
	 * processToClaims throws InvalidJwtException for a bad signature, a missing or past
	 * expiration, or a token signed with another key.
	 */
	public U getUser(String jwt) throws InvalidJwtException {
		// Recuperation des donnees du tocken
		JwtClaims jwtClaims = jwtConsumer.processToClaims(jwt);
		// creation de l utilisateur
		return userCreator.apply(jwtClaims);
	}
	
	
	/**
	 * Because the consumer requires an expiration time, the claims callback or user.write must set
	 * one, or getUser later rejects the token.
	 */
	public String createAuthUser(U user) throws JoseException {
		JwtClaims claims = new JwtClaims();
		claims.setGeneratedJwtId(); // a unique identifier for the token
        claims.setIssuedAtToNow();  // when the token was issued/created (now)
        // Back-dating nbf by two minutes tolerates verifier clocks that run behind this one.
        claims.setNotBeforeMinutesInThePast(2); // time before which the token is not yet valid (2 minutes ago)
        // Sauvegarde des donnees demande par le projet
        this.claims.accept(claims);
        user.write(claims);
        // creation du token
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(rsaJsonWebKey.getPrivateKey());
        jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		return jws.getCompactSerialization();
	}
	
	
	public Locker<Context> getLogger() {
		return logger;
	}
	
	
	public void useTomcat() {
		TomcatServlet.setRouter(this);
	}
	
	
	/**
	 * Blocks the caller, accepting sockets in a loop and starting a Client for each. Any
	 * exception, including the one accept throws once stop closes the socket, ends the loop, and
	 * the finally block then stops the server.
	 */
	public void listen(int port, boolean ssl) throws Exception {
		if (ssl) {
			try {
				SSLServerSocketFactory sslServerSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
				serverSocket = sslServerSocketFactory.createServerSocket(port);
				while(!serverSocket.isClosed()) {
					Socket socket = serverSocket.accept();
					Client<U> client = new Client<U>(socket, this);
					client.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				stop();
			}
		} else {
			try {
				serverSocket = new ServerSocket(port);
				while(!serverSocket.isClosed()) {
					Socket socket = serverSocket.accept();
					Client<U> client = new Client<U>(socket, this);
					client.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				stop();
			}
		}
	}
	
	
	/**
	 * A second call returns at once because the field is cleared after closing.
	 */
	public void stop() {
		if (serverSocket == null) return;
		try {
			serverSocket.close();
			serverSocket = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public static void main(String[] args) {
		
	}
	
}
