/*
 * Checks two handlers that turn saved threads into users: OrgHierarchyHandler on template 7737 and
 * SignUpHandler on template 7738, both registered once in start before any test runs. The
 * hierarchy test saves and replies to a bundle 7740 thread and reads the resulting roles back
 * through req 100041. The sign-up test posts a form through req 1202, then checks the stored
 * password, the desk session and a fresh sign-in with the new credentials.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static com.bramezo.handler.HandleExecutorTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Users made from threads: the organisation hierarchy's users in the BI administration, and SaaS sign-ups. */
public class OrgHierarchyHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		// Called first so the shared client and server exist before templates are inserted; its
		// returned client is not kept.
		HandleExecutorTest.client();
		template("7737", "handlers", "OrgHierarchyHandler:post");
		template("7738", "handlers", "SignUpHandler:post");
	}

	/** The user's roles as the program's user service (req 100041) answers them. */
	private static String roles(String userId) throws Exception {
		// optString turns a missing data field into the empty string, which is what the removal
		// check below compares against.
		return new JSONObject(HandleExecutorTest.client().bramezo("req", "100041", "userId", userId)).optString("data");
	}

	private static String user(String roles) {
		return "{\"userID\":\"kim@example.com\",\"userFirstName\":\"Kim\",\"userLastName\":\"Park\",\"userEmailId\":\"kim@example.com\","
				+ "\"orgHierarchyUserRole\":" + roles + "}";
	}

	@Test
	public void hierarchyUsersAreCreatedEditedAndRemovedWithTheirRoles() throws Exception {
		int member = save("7737", 7740, user("[\"Auditor\",\"Reviewer\"]"));
		// The first role listed becomes the primary one, and the order is kept: Auditor is
		// primary, Reviewer is not.
		assertEquals("[{\"role_name\":\"Auditor\",\"is_primary\":true},{\"role_name\":\"Reviewer\",\"is_primary\":false}]", roles("kim@example.com"));
		// a second new record of the same user is refused
		save("7737", 7740, user("[\"Manager\"]"));
		// The refused second save leaves the Auditor-first roles in place rather than replacing
		// them with Manager.
		assertTrue(roles("kim@example.com").startsWith("[{\"role_name\":\"Auditor\""));

		// A reply replaces the whole role list, so Manager alone is left and becomes primary.
		reply(member, "{\"orgHierarchyUserRole\":[\"Manager\"]}");
		assertEquals("[{\"role_name\":\"Manager\",\"is_primary\":true}]", roles("kim@example.com"));
		// Removing the record clears the user's roles and trashes the thread; getBoolean reads a
		// missing flag as false, so the last check passes whether the flag is absent or false.
		reply(member, "{\"isRemoveRecord\":true}");
		assertEquals("", roles("kim@example.com"));
		assertTrue(thread(member).getBoolean("isTrash"));
		assertFalse(recent(member).getBoolean("isRemoveRecord"));
	}

	@Test
	public void signUpFormMakesAUserWhoCanSignInAndEndsTheSession() throws Exception {
		TestServer.Client desk = new TestServer.Client().signIn("desk7738@example.com", "pw", true);
		String form = "{\"id\":\"7738\",\"name\":\"SignUp\",\"infoData\":{\"email\":\"Lea7738@Example.com\",\"fullName\":\"Lea Moss\",\"password\":\"lea-pw\"}}";
		desk.bramezo("req", "1202", "bundleId", "7741", "template", form);
		assertEquals("lea-pw", TestServer.mongo().findOne(new BasicDBObject("emailId", "lea7738@example.com"), "user_confidential").getString("password"));
		// After a successful sign-up the desk client's req 1010 answer no longer contains success,
		// which the test takes as its session having ended.
		assertFalse(desk.bramezo("req", "1010").contains("success"));
		assertTrue(new TestServer.Client().bramezo("req", "1005", "defaultLogin", "ok", "orgId", "1", "userid", "lea7738@example.com",
				"password", "lea-pw").contains("lea7738@example.com"));

		// an e-mail already signed up is refused, and the session goes on
		TestServer.Client again = new TestServer.Client().signIn("desk7738@example.com", "pw", true);
		// The same form from a new desk session names an e-mail that already exists, so the
		// sign-up is refused and this session still answers success.
		again.bramezo("req", "1202", "bundleId", "7741", "template", form);
		assertTrue(again.bramezo("req", "1010").contains("success"));
	}
}
