package com.bramezo.handler;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;

import localservers.AlertEngineStandIn;

import org.json.JSONObject;

/**
 * Threads of templates that name handlers, saved and updated through the servlet as the client
 * does: req 1202 (thread), 1222 (box thread with its child steps), 13021 (update).
 */
public class TemplateThreads {

	public final TestServer.Client client;

	/** Signs in an org admin, with the bundle 7100 user record that some handlers read. */
	public TemplateThreads(String email) throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn(email, "pw", true);
		String idStr = TestServer.mongo().findOne(new BasicDBObject("emailId", email), "user_confidential").getString("userIdStr");
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", -Integer.parseInt(idStr)).append("bundleId", 7100)
				.append("recentData", new BasicDBObject("userID", idStr).append("userFullName", email).append("jobTitle", "Auditor")));
	}

	/** A template whose handlers and box handlers (simple class names) run after the save. */
	public static void template(String id, String[] handlers, String... boxHandlers) {
		TestServer.mongo().insertIntoCollection("template", new BasicDBObject("id", id).append("name", "Template " + id)
				.append("handlers", handlers(handlers)).append("boxHandlers", handlers(boxHandlers)));
	}

	private static BasicDBList handlers(String... names) {
		BasicDBList list = new BasicDBList();
		for (String name : names)
			list.add(new BasicDBObject("className", "com.bramezo.handler." + name).append("handlerType", "post"));
		return list;
	}

	public int save(int bundleId, String templateId, String infoData) throws Exception {
		return new JSONObject(client.bramezo("req", "1202", "bundleId", "" + bundleId, "boxId", "1",
				"template", "{\"id\":\"" + templateId + "\",\"name\":\"T\",\"title\":\"t\",\"infoData\":" + infoData + "}")).getInt("threadId");
	}

	/** Saves a box thread; steps are pairs of display name and bundle id, all of stepTemplateId. */
	public int box(int bundleId, String templateId, String infoData, String stepTemplateId, Object... steps) throws Exception {
		BasicDBList childDetails = new BasicDBList();
		for (int i = 0; i < steps.length; i += 2)
			childDetails.add(new BasicDBObject("bundleId", "" + steps[i + 1]).append("templateId", stepTemplateId)
					.append("templateName", "Step").append("displayName", steps[i]));
		return new JSONObject(client.bramezo("req", "1222", "bundleId", "" + bundleId, "boxId", "1",
				"template", "{\"id\":\"" + templateId + "\",\"name\":\"T\",\"title\":\"t\",\"infoData\":" + infoData + "}",
				"boxDetails", new BasicDBObject("childDetails", childDetails).append("dataAttribute", new BasicDBObject()).toString()))
				.getInt("threadId");
	}

	public JSONObject update(int threadId, int bundleId, String templateId, String recentData, String configData) throws Exception {
		return new JSONObject(client.bramezo("req", "13021", "threadId", "" + threadId, "bundleId", "" + bundleId, "boxId", "1",
				"templateId", templateId, "active", "true",
				"data", "{\"recentData\":" + recentData + ",\"configData\":" + configData + "}"));
	}

	public static BasicDBObject thread(int id) {
		return TestServer.mongo().findOne(new BasicDBObject("id", id), "thread");
	}

	public static BasicDBObject recent(int id) {
		return (BasicDBObject) thread(id).get("recentData");
	}

	/** The step thread ids of a box thread, in the order of its configData.childThreads. */
	public static List<Integer> steps(int boxThreadId) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object step : (BasicDBList) ((BasicDBObject) thread(boxThreadId).get("configData")).get("childThreads"))
			ids.add(Integer.parseInt(((BasicDBObject) step).getString("id")));
		return ids;
	}

	/** The alerts handed on to the alert engine with this appKey whose text holds the given text. */
	public static List<JSONObject> alerts(String appKey, String containing) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object alert : AlertEngineStandIn.received)
			if (appKey.equals(((JSONObject) alert).optString("appKey")) && alert.toString().contains(containing))
				found.add((JSONObject) alert);
		return found;
	}
}
