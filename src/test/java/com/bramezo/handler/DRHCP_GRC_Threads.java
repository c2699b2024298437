package com.bramezo.handler;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import localservers.AlertEngineStandIn;

import org.json.JSONObject;

/**
 * For the GRC_* and DRHCP_* handler tests: templates that name the handlers, and threads saved,
 * boxed and replied to through the servlet as the program's clients do.
 */
class DRHCP_GRC_Threads {

	static TestServer.Client client;

	static void start() throws Exception {
		TestServer.start();
		if (client == null) {
			// The handlers that call the program itself sign in as this user.
			new TestServer.Client().signIn("service@bramezo.local", "service", true);
			client = new TestServer.Client().signIn("grc.admin@example.com", "pw", true);
		}
	}

	/** A template whose handlers run after the save; boxHandler may be null. */
	static void template(int id, String handler, String boxHandler) {
		BasicDBObject template = new BasicDBObject("id", id + "").append("name", "T" + id).append("handlers", handlers(handler));
		if (boxHandler != null)
			template.append("boxHandlers", handlers(boxHandler));
		TestServer.mongo().insertIntoCollection("template", template);
	}

	private static BasicDBList handlers(String className) {
		BasicDBList list = new BasicDBList();
		list.add(new BasicDBObject("className", "com.bramezo.handler." + className).append("handlerType", "post"));
		return list;
	}

	/** An engagement's data: three steps assigned in order, two documents requested. */
	static String engagement(String process, String isActiveProcess) {
		return "{\"process\":[\"" + process + "\"],\"subProcess\":[\"Claims Payment\"],\"isActiveProcess\":\"" + isActiveProcess + "\","
				+ "\"monitoringReviewStartDate\":\"03-15-2024\",\"monitoringStartDate\":\"04-01-2024\",\"auditStartDate\":\"04-01-2024\","
				+ "\"contracts\":[\"H1234\"],\"issueCorrectionAssignedToUsers\":[\"bob@example.com\",\"cy@example.com\"],\"previousThreadId\":0,"
				+ "\"docsRequestedGrid\":[{\"documentName\":\"Policy manual\"},{\"documentName\":\"Claims log\"}],\"processStepsAssignedToUsers\":["
				+ "{\"processSteps\":\"Documents Requested\",\"processStepsAssignedTo\":\"bob@example.com\",\"stepsExecutionOrder\":\"1\"},"
				+ "{\"processSteps\":\"Doc Submission and Review\",\"processStepsAssignedTo\":\"cy@example.com,dan@example.com\",\"stepsExecutionOrder\":\"2\"},"
				+ "{\"processSteps\":\"Sample Cases\",\"processStepsAssignedTo\":\"dan@example.com\",\"stepsExecutionOrder\":\"3\"}]}";
	}

	/** Saves a thread (req 1202) and returns its id. */
	static int save(int bundleId, int templateId, String infoData) throws Exception {
		return new JSONObject(client.bramezo("req", "1202", "bundleId", bundleId + "", "template",
				"{\"id\":\"" + templateId + "\",\"name\":\"T" + templateId + "\",\"infoData\":" + infoData + "}")).getInt("threadId");
	}

	/** Saves a task of the engagement (bundle 6190) assigned to eve@example.com; returns its task_Id. */
	static String task(int templateId, int parent, String taskType) throws Exception {
		return recentData(save(6190, templateId, "{\"parentThreadId\":" + parent + ",\"taskType\":[\"" + taskType + "\"],"
				+ "\"taskAssignee_DataSet\":[{\"userID\":\"eve@example.com\"}]}")).getString("task_Id");
	}

	/** Saves a box (req 1222): the parent, then one child per "bundleId:templateId:displayName". */
	static int saveBox(int bundleId, int templateId, String infoData, String... children) throws Exception {
		StringBuilder details = new StringBuilder();
		for (String child : children) {
			String[] part = child.split(":");
			details.append(details.length() == 0 ? "" : ",").append("{\"bundleId\":\"").append(part[0]).append("\",\"templateId\":\"")
					.append(part[1]).append("\",\"templateName\":\"").append(part[2]).append("\",\"displayName\":\"").append(part[2]).append("\"}");
		}
		return new JSONObject(client.bramezo("req", "1222", "bundleId", bundleId + "", "template",
				"{\"id\":\"" + templateId + "\",\"name\":\"T" + templateId + "\",\"infoData\":" + infoData + "}",
				"boxDetails", "{\"childDetails\":[" + details + "],\"dataAttribute\":{}}")).getInt("threadId");
	}

	/** Replies to a thread with new recentData (req 13021). */
	static void reply(int threadId, int bundleId, int templateId, String recentData) throws Exception {
		client.bramezo("req", "13021", "threadId", threadId + "", "bundleId", bundleId + "", "templateId", templateId + "",
				"active", "true", "data", "{\"recentData\":" + recentData + ",\"configData\":{},\"documents\":[],\"dashboards\":[]}");
	}

	static BasicDBObject thread(int id) {
		return TestServer.mongo().findOne(new BasicDBObject("id", id), "thread");
	}

	static BasicDBObject recentData(int id) {
		return (BasicDBObject) thread(id).get("recentData");
	}

	/** The ids of the parent's child threads, in box order. */
	static int[] children(int parentId) {
		BasicDBList list = (BasicDBList) ((BasicDBObject) thread(parentId).get("configData")).get("childThreads");
		int[] ids = new int[list.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = Integer.parseInt(((BasicDBObject) list.get(i)).getString("id"));
		return ids;
	}

	/** Whether the alert engine received an alert with this appKey whose text holds the marker. */
	static boolean alerted(String appKey, String marker) {
		for (Object alert : AlertEngineStandIn.received)
			if (((JSONObject) alert).optString("appKey").equals(appKey) && alert.toString().contains(marker))
				return true;
		return false;
	}
}
