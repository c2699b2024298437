/*
 * Checks three issue-tracker handlers, each on its own template. The general post handler
 * announces inserts and updates, notifies assignees and stakeholders, and keeps the earlier state
 * in a history thread. The COVID pre handler assigns an issueId before the save. The notification
 * post handler mails only the first assignee. Two helpers read results back: one looks up a
 * notification by subject, and the other unwraps the newest alert for an app key. Each step uses
 * its own subject, so the lookups stay unambiguous within the shared database.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue trackers (general and COVID) and the assignee notification. */
public class issueTrackerHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		// One template is registered per handler; the ":pre" and ":post" suffixes are handed to
		// HandleExecutorTest.template as they stand.
		template("400001", "handlers", "issueTrackerHandler:post");
		template("7706", "handlers", "COVIDIssueTrackerHandler:pre");
		template("7707", "handlers", "NotificationHandler:post");
	}

	/**
	 * Finds a send_notification record by exact subject, so each scenario below uses a distinct
	 * issueSummary.
	 */
	private static BasicDBObject notification(String subject) {
		return TestServer.mongo().findOne(new BasicDBObject("subject", subject), "send_notification");
	}

	/**
	 * Takes the newest alert for the app key and unwraps value.values[0], the first record of that
	 * alert's payload; it throws if no alert has been sent for the key.
	 */
	private static JSONObject last(String appKey) throws Exception {
		List<JSONObject> sent = alerts(appKey);
		return sent.get(sent.size() - 1).getJSONObject("value").getJSONArray("values").getJSONObject(0);
	}

	@Test
	public void issuesAreAnnouncedTheirAssigneesNotifiedAndTheirFormerStateKept() throws Exception {
		int issue = save("400001", 116, "{\"issueSummary\":\"VPN drops\",\"description\":\"since Monday & Tuesday\",\"status\":\"Open\","
				+ "\"assignTo\":[\"bob@example.com\",\"cy@example.com\"],\"stakeHolders\":[\"dan@example.com\"]}");
		// An alert raised by a fresh save reports its issueStatus as "Insert".
		assertEquals("Insert", last("ISSUETRACKER").getString("issueStatus"));
		// Both assignees are stored together as the list's string form, "[a, b]", in the recepient
		// field.
		assertEquals("[bob@example.com, cy@example.com]", notification("VPN drops").getString("recepient"));
		assertEquals("[dan@example.com]", notification("VPN drops").getString("stakeHolder"));
		reply(issue, "{\"status\":\"Closed\"}");
		assertEquals("Closed", last("ISSUETRACKER").getJSONObject("recentData").getString("status"));
		// The history thread in bundle 117, keyed by recentData.issueId, keeps the pre-reply
		// status "Open" after the reply has changed the issue to Closed.
		BasicDBObject history = (BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("bundleId", 117)
				.append("recentData.issueId", issue), "thread").get("recentData");
		assertEquals("Open", history.getString("status"));

		int covid = save("7706", 7760, "{\"issueSummary\":\"Mask shortage\",\"site\":\"Ward 3\"}");
		// The COVID pre handler has to place a positive issueId on the thread, and that same id
		// must appear in the ISSUETRACKERCOVID alert.
		assertTrue(recent(covid).getInt("issueId") > 0);
		assertEquals(recent(covid).getInt("issueId"), last("ISSUETRACKERCOVID").getJSONObject("recentData").getInt("issueId"));

		save("7707", 7770, "{\"assignTo\":[\"eve@example.com\",\"fay@example.com\"],\"issueSummary\":\"Printer down\",\"description\":\"3rd floor\"}");
		// Of two assignees, only the first becomes the recepient, as a plain address with no
		// brackets.
		assertEquals("eve@example.com", notification("Printer down").getString("recepient"));
		save("7707", 7770, "{\"assignTo\":[],\"issueSummary\":\"Nobody's\"}");
		// An empty assignTo list leaves no notification with this subject at all.
		assertTrue(notification("Nobody's").isEmpty());
	}
}
