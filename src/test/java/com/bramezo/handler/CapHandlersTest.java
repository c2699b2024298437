/*
 * Drives the CAP parent and child handlers through TemplateThreads. Each test writes an issue
 * thread straight into the store, boxes a CAP that points at it with three steps, activates it and
 * submits the Issue Correction step. The first test expects the CAP to be numbered, the issue
 * moved to In Progress and linked back, and the first step filled from the CAP. It also expects a
 * submitted correction to push the CAP into compliance review. The second shows that once the CAP
 * is already in monitoring, a submitted correction changes nothing and a second activation logs no
 * new tracker row.
 */
package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.alerts;
import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static com.bramezo.handler.TemplateThreads.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CapHandlersTest {

	/**
	 * Created once before the tests and shared by every box and update they make.
	 */
	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("cap@example.com");
		TemplateThreads.template("960301", new String[] { "CapParentHandler" });
		TemplateThreads.template("960302", new String[] { "CapChildHandler" });
	}

	/**
	 * The JSON fields, without braces, that every CAP save and update repeats, so only the status
	 * differs between calls.
	 */
	private static String cap(String issueId, String capStatus) {
		return "\"issue_Id\":\"" + issueId + "\",\"issueName\":\"Late letters\",\"severity\":[\"High\"],\"condition\":[\"Open\"],"
				+ "\"CAPStatus\":[\"" + capStatus + "\"]";
	}

	/** A CAP for a new issue thread. */
	private int cap(int issueThread, String issueId, String capStatus) throws Exception {
		// The issue is written directly with status Open under the id the test chooses, so the
		// handler's change to In Progress and its back link can be read from that same id.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", issueThread).append("bundleId", 2042)
				.append("recentData", new BasicDBObject("issue_Id", issueId).append("issueStatus", "Open")));
		// The three children are, in order, Issue Correction, Compliance Department Review and CAP
		// Closure, so steps(capId).get(0) and get(1) are the first two.
		return threads.box(8101, "960301", "{" + cap(issueId, capStatus) + ",\"issueInfoForCapSection\":[{\"issueId\":\"" + issueThread
				+ "\"}]}", "960302", "Issue Correction", 8102, "Compliance Department Review", 8104, "CAP Closure", 8105);
	}

	/** Activates the CAP with its issue correction assigned to user 31. */
	private void activate(int capId, String issueId, String capStatus) throws Exception {
		// Child ids are read first because the childThreads list sent as configData must name the
		// existing Issue Correction and review threads by id.
		List<Integer> steps = steps(capId);
		threads.update(capId, 8101, "960301", "{" + cap(issueId, capStatus) + ",\"isActiveProcess\":[\"Yes\"],\"issueCorrectionAssignedToUsers\":[\"31\"],"
				+ "\"processStepsAssignedToUsers\":[{\"processSteps\":\"Issue Correction\",\"processStepsAssignedTo\":\"31\",\"stepsExecutionOrder\":\"1\"}]}",
				"{\"childThreads\":[{\"id\":\"" + steps.get(0) + "\",\"bundleId\":\"8102\",\"displayName\":\"Issue Correction\"},{\"id\":\""
						+ steps.get(1) + "\",\"bundleId\":\"8104\",\"displayName\":\"Compliance Department Review\"}]}");
	}

	private void submitIssueCorrection(int capId) throws Exception {
		// Replies on the Issue Correction step with parentId set to the CAP and status CAP
		// Submitted; the comment text is what the CAP's comments grid is expected to pick up.
		threads.update(steps(capId).get(0), 8102, "960302", "{\"parentId\":" + capId + ",\"subProcessStatus\":\"CAP Submitted\","
				+ "\"commentsOnIssueCorrection\":\"Root cause fixed\",\"commentSentDate\":\"12-17-2026\"}", "{}");
	}

	@Test
	public void capOpensItsIssueAndSubmittedCorrectionGoesToComplianceReview() throws Exception {
		int capId = cap(960305, "ISS-7", "CAP Open");
		String capNumber = recent(capId).getString("cap_Id");
		assertTrue(capNumber.contains("-CAP-"));
		BasicDBObject issue = recent(960305);
		assertEquals("In Progress", issue.getString("issueStatus"));
		assertEquals(capId, ((BasicDBObject) ((BasicDBList) issue.get("capInfoForIssueSection")).get(0)).getInt("capId"));
		List<Integer> steps = steps(capId);
		assertEquals("Late letters", recent(steps.get(0)).getString("IC_issueName"));
		activate(capId, "ISS-7", "CAP Open");
		assertEquals(Arrays.asList("31"), recent(steps.get(0)).get("assignedTo"));

		submitIssueCorrection(capId);
		assertEquals(Arrays.asList("CAP Under Review by Compliance"), recent(capId).get("CAPStatus"));
		assertEquals(true, thread(steps.get(1)).getBoolean("active"));
		assertEquals("Compliance Review In Progress", recent(steps.get(1)).getString("subProcessStatus"));
		assertEquals("Root cause fixed", ((BasicDBObject) ((BasicDBList) recent(capId).get("capDtlsCommentsGrid")).get(0)).getString("comment"));
		// The comma after the id keeps a CAP with id 12 from also matching alerts of CAP 123.
		assertEquals(1, alerts("ISSUE CORRECTION SUBMIT", "\"id\":" + capId + ",").size());

		// The same share is saved twice, and the stakeholder list must still hold 41 only once.
		for (int save = 0; save < 2; save++)
			threads.update(steps.get(1), 8104, "960302", "{\"parentId\":" + capId + ",\"cdrSharedWith\":[\"41\"]}", "{}");
		assertEquals(1, Collections.frequency((List<?>) recent(capId).get("stakeHolders"), "41"));
	}

	@Test
	public void correctionsNoLongerMoveACapWhoseMonitoringIsUnderway() throws Exception {
		int capId = cap(960306, "ISS-8", "CAP Completed - Monitoring In Progress");
		activate(capId, "ISS-8", "CAP Completed - Monitoring In Progress");
		submitIssueCorrection(capId);
		// With the CAP already in monitoring, the submitted correction leaves its status unchanged
		// and the review step inactive.
		assertEquals(Arrays.asList("CAP Completed - Monitoring In Progress"), recent(capId).get("CAPStatus"));
		assertEquals(false, thread(steps(capId).get(1)).getBoolean("active"));

		// A second activation with the same status must not add another row, so the tracker stays
		// at one entry.
		activate(capId, "ISS-8", "CAP Completed - Monitoring In Progress");
		BasicDBList tracker = (BasicDBList) recent(capId).get("capStatusTrackerGrid");
		assertEquals(1, tracker.size());
		assertEquals("CAP Completed - Monitoring In Progress", ((BasicDBObject) tracker.get(0)).getString("capStatus"));
	}
}
