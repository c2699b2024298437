/*
 * Checks two requests named in the class comment. The bubble configuration answer follows the
 * contents of config/TaskBundleList.json, which the test rewrites and then resets to an empty
 * array. Saved components are filtered by access mode and owner, and a user signed in with the
 * third signIn flag false is refused.
 */
package com.bramezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bramezo.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bubble configuration (9501) and the saved components (6012). */
public class ComponentServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void bubbleConfigurationIsTheTaskBundleList() throws Exception {
		TestServer.Client client = new TestServer.Client().signIn("bubble.bea@example.com", "pw", false);
		// Before the file is rewritten the answer carries no entries.
		assertEquals(0, new JSONObject(client.bramezo("req", "9501")).getJSONArray("data").length());
		File list = new File(TestServer.webRoot, "config/TaskBundleList.json");
		try {
			Files.write(list.toPath(), "[{\"bundleId\":124,\"name\":\"Stroke\"},{\"bundleId\":9501,\"name\":\"Linkage\"}]".getBytes());
			// The second entry in the file comes back second, so the file order is kept.
			assertEquals("Linkage", new JSONObject(client.bramezo("req", "9501")).getJSONArray("data").getJSONObject(1).getString("name"));
			// Truncated JSON must give success false rather than a partial list.
			Files.write(list.toPath(), "[{\"bundleId\":".getBytes());
			assertFalse(new JSONObject(client.bramezo("req", "9501")).getBoolean("success"));
		} finally {
			// Resets to an empty array so the first assertion still holds on a later run.
			Files.write(list.toPath(), "[]\n".getBytes());
		}
	}

	/**
	 * Saves one component into bundle 500 whose title and infoData name are both the given name,
	 * and whose infoData holds the access mode.
	 */
	static void component(TestServer.Client owner, String name, String accessMode) throws Exception {
		owner.bramezo("req", "1202", "bundleId", "500", "template", "{\"id\":\"5001\",\"title\":\"" + name + "\",\"infoData\":{\"accessMode\":\"" + accessMode
				+ "\",\"name\":\"" + name + "\"}}");
	}

	@Test
	public void savedComponentsArePublicOrTheOwnersOwn() throws Exception {
		TestServer.Client cal = new TestServer.Client().signIn("component.cal@example.com", "pw", true);
		TestServer.Client dot = new TestServer.Client().signIn("component.dot@example.com", "pw", true);
		component(cal, "cal public", "Public");
		component(cal, "cal private", "Private");
		component(dot, "dot private", "Private");

		// Cal's Private query returns only cal's private component, not dot's private one nor
		// cal's public one.
		JSONArray mine = new JSONObject(cal.bramezo("req", "6012", "accessMode", "Private")).getJSONArray("data");
		assertEquals(1, mine.length());
		assertEquals("cal private", mine.getJSONObject(0).getJSONObject("recentData").getString("name"));
		assertEquals("cal public", new JSONObject(dot.bramezo("req", "6012", "accessMode", "Public", "start", "0", "limit", "10"))
				.getJSONArray("data").getJSONObject(0).getJSONObject("recentData").getString("name"));

		TestServer.Client plain = new TestServer.Client().signIn("component.eli@example.com", "pw", false);
		assertEquals("Permission Denied!", new JSONObject(plain.bramezo("req", "6012", "accessMode", "Public")).getString("msg"));
	}
}
