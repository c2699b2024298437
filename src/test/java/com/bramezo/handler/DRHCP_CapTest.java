/*
 * Runs the DRHCP CAP parent, child and task handlers through the servlet helpers of
 * DRHCP_GRC_Threads. Issue threads are written directly, and a CAP is boxed with Issue Correction
 * and Compliance Review children. The tests then check what the handlers write back: the CAP
 * number and its alert, the issue status, fields copied into the first step, task numbers and
 * stakeholders, a CDR REVIEW alert, the status tracker and the closing of steps on cancel. A CAP
 * marked outside the issue module must leave its issue Open.
 */
package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import localservers.AlertEngineStandIn;

import org.json.JSONObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DRHCP_CapTest {

	@BeforeClass
	public static void templates() throws Exception {
		// Starts the server and signs in once, then stores each template with its post handler and
		// no box handler.
		start();
		template(58100, "DRHCP_CapParentHandler", null);
		template(58102, "DRHCP_CapChildHandler", null);
		template(56190, "DRHCP_CapTaskHandler", null);
	}

	/**
	 * The thread id is the issue id's hashCode, so the test can reach the issue again from the
	 * same string without a lookup.
	 */
	private static int issue(String issueId) {
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", issueId.hashCode()).append("bundleId", 2042)
				.append("recentData", new BasicDBObject("issue_Id", issueId).append("issueStatus", "Open")));
		return issueId.hashCode();
	}

	@Test
	public void savedCapIsNumberedCarriesItsIssueAndTakesTasks() throws Exception {
		int issue = issue("ISS-CAP-1");
		int cap = saveBox(8100, 58100, "{\"issue_Id\":\"ISS-CAP-1\",\"issueName\":\"Late claims\",\"issueDesc\":\"Paid late\","
				+ "\"issueCorrectionAssignedToUsers\":[\"bob@example.com\"]}", "8102:58102:Issue Correction", "8104:58102:Compliance Review");
		BasicDBObject data = recentData(cap);
		assertTrue(data.getString("cap_Id").matches("\\d{4}-CAP-\\d+"));
		assertEquals("In Progress", data.getString("issueStatus"));
		assertEquals("In Progress", recentData(issue).getString("issueStatus"));
		assertTrue(alerted("CAP CREATION", data.getString("cap_Id")));
		BasicDBObject correction = recentData(children(cap)[0]);
		assertEquals("Late claims", correction.getString("IC_issueName"));
		assertEquals(Arrays.asList("bob@example.com"), correction.get("IC_executiveOwnerNameandTitle"));

		assertTrue(task(56190, cap, "Issue Correction Task").matches("\\d{4}-TASK-\\d+"));
		assertTrue(((java.util.List<?>) recentData(cap).get("stakeHolders")).contains("eve@example.com"));

		// Activating the CAP names the owners of its steps; the review step's save reads them.
		BasicDBObject config = (BasicDBObject) thread(cap).get("configData");
		((BasicDBObject) ((BasicDBList) config.get("childThreads")).get(0)).put("owner", "bob@example.com");
		// configData is rewritten in the store with the first step's owner set, and the CDR REVIEW
		// count is taken just before the save so exactly one more can be expected.
		TestServer.mongo().update(new BasicDBObject("id", cap), new BasicDBObject("$set", new BasicDBObject("configData", config)), "thread");
		long reviews = cdrReviews();
		// A final submit of the review step, parented to the CAP, with status CAP Approved and
		// Implementation Completed.
		client.bramezo("req", "13021", "threadId", children(cap)[1] + "", "bundleId", "8104", "templateId", "58102", "active", "true", "finalSubmit", "true",
				"data", "{\"recentData\":{\"parentId\":" + cap + ",\"subProcessStatus\":\"CAP Approved and Implementation Completed\"},\"configData\":{},\"documents\":[],\"dashboards\":[]}");
		assertEquals(reviews + 1, cdrReviews());

		// A status change logs the status itself, dated today; the Issue Correction step keeps the executive owners alone.
		client.bramezo("req", "13021", "threadId", cap + "", "bundleId", "8100", "templateId", "58100", "active", "true", "data", "{\"recentData\":"
				+ "{\"issue_Id\":\"ISS-CAP-1\",\"CAPStatus\":[\"CAP In Progress\"],\"isActiveProcess\":[\"Yes\"],\"CAPCreatedDate\":\"01-01-2027\","
				+ "\"executiveOwnerName\":[\"bob@example.com\"],\"functionalOwnerName\":[\"fay@example.com\"],\"commentsOnCAPDtls\":\"Fixed\","
				+ "\"capStatusTrackerGrid\":[{\"capStatus\":\"Open\"}]},\"configData\":" + config + ",\"documents\":[],\"dashboards\":[]}");
		// Index 1 is the row added after the single Open row sent in the reply; its date must
		// differ from the 01-01-2027 created date.
		BasicDBObject logged = (BasicDBObject) ((BasicDBList) recentData(cap).get("capStatusTrackerGrid")).get(1);
		assertEquals("CAP In Progress", logged.getString("capStatus"));
		assertNotEquals("01-01-2027", logged.getString("statusChangeDate"));
		// The functional owner in the reply does not join the Issue Correction step's owners,
		// which stay the executive owner alone.
		assertEquals(Arrays.asList("bob@example.com"), recentData(children(cap)[0]).get("IC_executiveOwnerNameandTitle"));
	}

	/**
	 * Counts the alerts received so far whose appKey is CDR REVIEW; comparing counts before and
	 * after isolates the one a save causes.
	 */
	private static long cdrReviews() {
		return AlertEngineStandIn.received.stream().filter(alert -> ((JSONObject) alert).optString("appKey").equals("CDR REVIEW")).count();
	}

	@Test
	public void cancelledCapClosesEveryStep() throws Exception {
		issue("ISS-CAP-3");
		int cap = saveBox(8100, 58100, "{\"issue_Id\":\"ISS-CAP-3\"}", "8102:58102:Issue Correction", "8104:58102:Compliance Review");
		int[] steps = children(cap);
		// Both steps are under way when the CAP is cancelled.
		TestServer.mongo().update(new BasicDBObject("recentData.parentId", cap), new BasicDBObject("$set", new BasicDBObject("active", true)), false, true, "thread");
		// Both steps were just set active in a single multi-document update matched on parentId,
		// so the cancel has running steps to close.
		reply(cap, 8100, 58100, "{\"CAPStatus\":[\"Cancelled\"],\"bramezoUID\":" + cap + "}");
		for (int step : steps)
			assertFalse(thread(step).getBoolean("active"));
	}

	@Test
	public void capOutsideTheIssueModuleLeavesTheIssueAlone() throws Exception {
		int issue = issue("ISS-CAP-2");
		// lookUpIssueModule False is the only difference from the other saves, so the issue must
		// keep its Open status.
		save(8100, 58100, "{\"issue_Id\":\"ISS-CAP-2\",\"lookUpIssueModule\":\"False\"}");
		assertEquals("Open", recentData(issue).getString("issueStatus"));
	}
}
