/*
 * Checks the JWT that the shared admin client gets back from request 6013, reusing the server and
 * signed-in admin that ThreadManagerTest.start sets up.
 */
package com.bramezo.manager;

import static com.bramezo.manager.ThreadManagerTest.admin;
import static org.junit.Assert.assertEquals;

import com.auth0.jwt.JWT;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class TokenManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		ThreadManagerTest.start();
	}

	@Test
	public void theTokenCarriesTheUsersMailNotTheSigningKey() throws Exception {
		String token = new JSONObject(admin.bramezo("req", "6013")).getString("token");
		// JWT.decode reads claims without checking the signature, so this asserts only the
		// payload: client_secret holds the admin's mail.
		assertEquals("thea@example.com", JWT.decode(token).getClaim("client_secret").asString());
	}
}
