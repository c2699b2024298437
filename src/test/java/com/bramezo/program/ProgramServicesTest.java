/*
 * Seeds a four-level tree of thread documents, one bundle per level from 1901 to 1904, where each
 * child lists its ancestors as id objects. It then asks requests 1601 to 1604 for each level and
 * checks how the answers nest lower levels under higher ones as children arrays with titles. Every
 * request sends the same hierarchyConfig and asks for the owner field.
 */
package com.bramezo.program;

import static org.junit.Assert.assertEquals;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProgramServicesTest {

	/**
	 * Bundle ids from the top level down; the array order is the hierarchy order.
	 */
	private static final String HIERARCHY = "[{\"bundleId\":1901},{\"bundleId\":1902},{\"bundleId\":1903},{\"bundleId\":1904}]";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Seed tree: programs 91 and 92; wave 93 under 91 and 94 under 92; project 95 under 91 and
		// 93; initiative 96 under 91, 93 and 95.
		thread(91, 1901, new BasicDBObject("programname", "Quality").append("owner", "Ann"));
		thread(92, 1901, new BasicDBObject("programname", "Safety").append("owner", "Bob"));
		thread(93, 1902, new BasicDBObject("wavename", "Wave A").append("program", ids(91)));
		thread(94, 1902, new BasicDBObject("wavename", "Wave B").append("program", ids(92)));
		thread(95, 1903, new BasicDBObject("projectname", "Hand hygiene").append("program", ids(91, 93)));
		thread(96, 1904, new BasicDBObject("initiativename", "Audit sinks").append("projects", ids(91, 93, 95)));
	}

	private static void thread(int id, int bundleId, BasicDBObject recentData) {
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", id).append("bundleId", bundleId).append("isTrash", false).append("recentData", recentData));
	}

	/**
	 * Builds the ancestor list; for example ids(91, 93) gives [{id:91},{id:93}].
	 */
	private static BasicDBList ids(int... ids) {
		BasicDBList list = new BasicDBList();
		for (int id : ids)
			list.add(new BasicDBObject("id", id));
		return list;
	}

	private static JSONArray data(TestServer.Client client, String req) throws Exception {
		return new JSONObject(client.bramezo("req", req, "hierarchyConfig", HIERARCHY, "config", "[\"owner\"]")).getJSONArray("data");
	}

	@Test
	public void hierarchyLevelsNestUnderTheirParents() throws Exception {
		TestServer.Client client = new TestServer.Client().signIn("program.user@example.com", "pw", false);
		JSONArray programs = data(client, "1601");
		assertEquals("Bob", programs.getJSONObject(1).getString("owner"));
		JSONArray waves = data(client, "1602");
		assertEquals("Wave B", waves.getJSONObject(1).getJSONArray("children").getJSONObject(0).getString("title"));
		JSONArray projects = data(client, "1603");
		// Only program 91 has a project below it, so the project view returns one top entry
		// holding the path 91, 93, 95.
		assertEquals(1, projects.length());
		assertEquals("Hand hygiene", projects.getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("title"));
		// Walks program 91, wave 93 and project 95 to reach the initiative under them.
		JSONObject initiatives = data(client, "1604").getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0);
		assertEquals("Audit sinks", initiatives.getJSONArray("children").getJSONObject(0).getString("title"));
	}
}
