package com.bramezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThreadManagerTest {

	static TestServer.Client admin;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin = new TestServer.Client().signIn("thea@example.com", "pw", true);
	}

	/** A template (req 1102) with the given handlers. */
	static void template(String id, String handlerClass) throws Exception {
		admin.bramezo("req", "1102", "template", "{\"id\":\"" + id + "\",\"name\":\"T" + id + "\",\"owner\":\"1\",\"active\":true,\"truncate\":false,"
				+ "\"theme\":\"default\",\"language\":\"en\",\"schema\":{\"tabs\":[],\"fields\":[]}}");
		if (handlerClass != null)
			TestServer.mongo().update(new BasicDBObject("id", id), new BasicDBObject("$set", new BasicDBObject("handlers",
					new BasicDBList() {{ add(new BasicDBObject("className", handlerClass).append("handlerType", "post")); }})), "template");
	}

	/** Saves a thread (req 1202) and answers its id. */
	static int save(TestServer.Client client, int bundleId, String templateId, String infoData) throws Exception {
		JSONObject saved = new JSONObject(client.bramezo("req", "1202", "bundleId", "" + bundleId,
				"template", "{\"id\":\"" + templateId + "\",\"name\":\"T" + templateId + "\",\"title\":\"Title\",\"infoData\":" + infoData + "}"));
		assertTrue(saved.getBoolean("success"));
		return saved.getInt("threadId");
	}

	@Test
	public void savedThreadRunsItsTemplateHandlersAndIsRead() throws Exception {
		template("811", "com.bramezo.handler.DRHCP_IncidentLibraryHandler");
		int id = save(admin, 51, "811", "{\"severity\":\"high\"}");
		JSONObject read = new JSONObject(admin.bramezo("req", "1201", "id", "" + id)).getJSONObject("data");
		assertEquals("high", read.getJSONObject("recentData").getString("severity"));
		assertTrue(read.getJSONObject("recentData").getString("incident_Id").contains("-INC-"));
		assertFalse(new JSONObject(admin.bramezo("req", "1201", "id", "999999")).getBoolean("success"));
	}
}
