package com.bramezo.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;

import localservers.AlertEngineStandIn;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The handler framework through the thread services, and the helpers the handler tests share:
 * templates naming handlers, thread saves (req 1202), box saves (req 1222) and replies (req 13021).
 */
public class HandleExecutorTest {

	private static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		client();
	}

	static synchronized TestServer.Client client() throws Exception {
		if (client == null) {
			TestServer.start();
			client = new TestServer.Client().signIn("handlers@example.com", "pw", true);
		}
		return client;
	}

	/** Names the handlers ("Class:type", or "Class" for none) under key of template id, as an administrator sets it up. */
	static void template(String id, String key, String... handlers) {
		BasicDBList list = new BasicDBList();
		for (String handler : handlers) {
			String[] parts = handler.split(":");
			BasicDBObject entry = new BasicDBObject("className", "com.bramezo.handler." + parts[0]);
			if (parts.length > 1)
				entry.append("handlerType", parts[1]);
			list.add(entry);
		}
		TestServer.mongo().update(new BasicDBObject("id", id), new BasicDBObject("$set", new BasicDBObject(key, list)), true, false, "template");
	}

	/** Saves a thread of the template in the bundle and answers its id; more adds fields to the thread, such as "configData":{...}. */
	static int save(String templateId, int bundleId, String infoData, String... more) throws Exception {
		String template = "{\"id\":\"" + templateId + "\",\"name\":\"T" + templateId + "\",\"infoData\":" + infoData
				+ (more.length > 0 ? "," + more[0] : "") + "}";
		return new JSONObject(client().bramezo("req", "1202", "bundleId", "" + bundleId, "template", template)).getInt("threadId");
	}

	/** Saves a box parent with one child thread per step ("bundle:display name", all of childTemplate) and answers the parent's id. */
	static int boxSave(String templateId, int bundleId, String infoData, String childTemplate, String... steps) throws Exception {
		BasicDBList children = new BasicDBList();
		for (String step : steps)
			children.add(new BasicDBObject("bundleId", step.split(":")[0]).append("templateId", childTemplate)
					.append("templateName", "T" + childTemplate).append("displayName", step.split(":")[1]));
		String template = "{\"id\":\"" + templateId + "\",\"name\":\"T" + templateId + "\",\"infoData\":" + infoData + "}";
		return new JSONObject(client().bramezo("req", "1222", "bundleId", "" + bundleId, "boxId", "1", "template", template,
				"boxDetails", new BasicDBObject("childDetails", children).append("dataAttribute", new BasicDBObject())
						.append("replicationConfig", new BasicDBObject()).toString())).getInt("threadId");
	}

	/** Replies to the thread with its stored form changed by the given fields, as the client sends a whole form back. */
	static JSONObject reply(int threadId, String changes) throws Exception {
		BasicDBObject stored = thread(threadId);
		BasicDBObject recentData = recent(threadId);
		recentData.putAll(BasicDBObject.parse(changes).toMap());
		BasicDBObject data = new BasicDBObject("recentData", recentData).append("configData", stored.get("configData"))
				.append("documents", new BasicDBList()).append("dashboards", new BasicDBList());
		return new JSONObject(client().bramezo("req", "13021", "threadId", "" + threadId, "bundleId", stored.getString("bundleId"),
				"templateId", stored.getString("templateId"), "active", "true", "data", data.toString()));
	}

	static BasicDBObject thread(int id) {
		return TestServer.mongo().findOne(new BasicDBObject("id", id), "thread");
	}

	static BasicDBObject recent(int id) {
		return (BasicDBObject) thread(id).get("recentData");
	}

	/** The id of the parent's child thread at index, as the box save listed it in configData.childThreads. */
	static int child(int parentId, int index) {
		BasicDBList children = (BasicDBList) ((BasicDBObject) thread(parentId).get("configData")).get("childThreads");
		return Integer.parseInt(((BasicDBObject) children.get(index)).getString("id"));
	}

	/** The alerts handed on to the alert engine under appKey. */
	static List<JSONObject> alerts(String appKey) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object alert : AlertEngineStandIn.received)
			if (appKey.equals(((JSONObject) alert).optString("appKey")))
				found.add((JSONObject) alert);
		return found;
	}

	@Test
	public void handlersRunByTheirTypeAroundTheInsert() throws Exception {
		// A handler that stamps the saved thread by its id: before the insert ("pre", or no
		// type) there is no thread yet to stamp, after it ("post") there is.
		template("9001", "handlers", "BaselineMaterialFilingHandler:post");
		template("9002", "handlers", "BaselineMaterialFilingHandler:pre");
		template("9003", "handlers", "BaselineMaterialFilingHandler");
		assertTrue(recent(save("9001", 2047, "{}")).getString("materialFilingID").matches("\\d{4}-MF-\\d+"));
		assertFalse(recent(save("9002", 2047, "{}")).containsField("materialFilingID"));
		assertFalse(recent(save("9003", 2047, "{}")).containsField("materialFilingID"));
	}

	@Test
	public void aReplyRunsTheUntypedHandlersAfterAPostHandler() throws Exception {
		template("9004", "handlers", "BusinessEntityHandler:post");
		int entity = save("9004", 2049, "{\"businessEntity\":[\"Acme Health\"]}");
		template("9004", "handlers", "BaselineMaterialFilingHandler:post", "BusinessEntityHandler");
		reply(entity, "{\"businessEntity\":[]}");
		assertEquals("", recent(entity).getString("businessEntityCopy"));
	}
}
