/*
 * Application user type that writes its own data into JWT claims.
 */
package dev.dralaria.framework;

import org.jose4j.jwt.JwtClaims;

public abstract class User {
	public abstract void write(JwtClaims claims);

}
