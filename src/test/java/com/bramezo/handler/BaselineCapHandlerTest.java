/*
 * Takes one CAP from creation, through issue correction and compliance review, to closure, and
 * checks that its issue follows along. The issue is a plain record, and the CAP is box-saved with
 * three steps under its parent, child and task handlers. Replies to the CAP and its steps move the
 * CAP status forward. The test checks each status on the CAP, the active step, the task and the
 * issue's CAP grid row, which issueGridStatus reads.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.boxSave;
import static com.bramezo.handler.HandleExecutorTest.child;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static com.bramezo.handler.HandleExecutorTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaselineCapHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
	}

	/**
	 * Reads CAPStatus from the first row of the issue's capInfoForIssueSection, the row that the
	 * reply at the start of the test creates for this CAP.
	 */
	private static String issueGridStatus(int issue) {
		return ((BasicDBObject) ((BasicDBList) recent(issue).get("capInfoForIssueSection")).get(0)).getString("CAPStatus");
	}

	@Test
	public void capRunsFromIssueCorrectionThroughReviewToClosureAndClosesItsIssue() throws Exception {
		template("9801", "handlers", "BaselineCapParentHandler:post");
		template("9802", "handlers", "BaselineCapChildHandler:post");
		template("9803", "handlers", "BaselineCAPTaskHandler:post");
		// The issue_Id here is the same value the CAP names, which is how the CAP finds its issue.
		int issue = save("9800", 2042, "{\"issue_Id\":\"ISSUE-9801\",\"issueStatus\":\"Open\"}");
		// taskEnabledCapWorkflow is set to "True" and the three steps become child threads 0, 1
		// and 2 in this order.
		int cap = boxSave("9801", 8100, "{\"issueName\":\"Missed SLA\",\"issue_Id\":\"ISSUE-9801\",\"CAPStatus\":[\"Draft\"],\"taskEnabledCapWorkflow\":\"True\"}", "9802",
				"8102:Issue Correction", "8104:Compliance Department Review", "8105:Closure");
		String capId = recent(cap).getString("cap_Id");
		assertTrue(capId.matches("\\d{4}-CAP-\\d+"));
		// Creating the CAP alone must move its issue from Open to In Progress.
		assertEquals("In Progress", recent(issue).getString("issueStatus"));
		// The latest CAP CREATION alert must carry this CAP's thread id in threadInfo.
		assertEquals(cap, alerts("CAP CREATION").get(alerts("CAP CREATION").size() - 1).getJSONObject("threadInfo").getInt("id"));
		// The issue's grid gets a row for this CAP, so the later status changes have a row to
		// update.
		reply(issue, "{\"capInfoForIssueSection\":[{\"capId\":\"" + cap + "\",\"CAPStatus\":\"Draft\"}]}");

		int correction = child(cap, 0), review = child(cap, 1), closure = child(cap, 2);
		// Activation assigns one user to each step in execution order and sets the CAP to CAP
		// Requested; the first step opens and the issue's row follows.
		reply(cap, "{\"isActiveProcess\":[\"Yes\"],\"CAPStatus\":[\"CAP Requested\"],\"capOrigin\":\"ISSUE-9801\",\"processStepsAssignedToUsers\":["
				+ "{\"processSteps\":\"Issue Correction\",\"processStepsAssignedTo\":\"u1\",\"stepsExecutionOrder\":\"1\"},"
				+ "{\"processSteps\":\"Compliance Department Review\",\"processStepsAssignedTo\":\"u2\",\"stepsExecutionOrder\":\"2\"},"
				+ "{\"processSteps\":\"Closure\",\"processStepsAssignedTo\":\"u3\",\"stepsExecutionOrder\":\"3\"}]}");
		assertTrue(thread(correction).getBoolean("active"));
		assertEquals("CAP In Progress", recent(correction).getString("subProcessStatus"));
		assertEquals("CAP Requested", issueGridStatus(issue));

		// The task names the CAP as its parent thread but must end up under the Issue Correction
		// step, and its assignee joins the CAP's stakeholders.
		int task = save("9803", 6190, "{\"parentThreadId\":" + cap + ",\"taskType\":[\"Issue Correction\"],\"taskAssignee_DataSet\":[{\"userID\":\"u5\"}]}");
		assertEquals("" + correction, recent(task).getString("parentId"));
		assertTrue(((BasicDBList) recent(cap).get("stakeHolders")).contains("u5"));

		// Submitting the correction moves the CAP to compliance review, opens the review step and
		// copies the status to the task and the issue row.
		reply(correction, "{\"subProcessStatus\":\"CAP Submitted\"}");
		assertEquals(Arrays.asList("CAP Under Review by Compliance"), recent(cap).get("CAPStatus"));
		assertEquals("Compliance Review In Progress", recent(review).getString("subProcessStatus"));
		assertEquals("CAP Submitted", recent(task).getString("subProcessStatus"));
		assertEquals("CAP Under Review by Compliance", issueGridStatus(issue));
		reply(review, "{\"subProcessStatus\":\"CAP Approved and Implementation Completed\",\"finalSubmit\":true}");
		assertTrue(thread(closure).getBoolean("active"));
		// Closing the last step closes both the CAP and its issue.
		reply(closure, "{\"subProcessStatus\":\"CAP Closed\",\"finalSubmit\":true}");
		assertEquals(Arrays.asList("Closed"), recent(cap).get("CAPStatus"));
		assertEquals("Closed", recent(issue).getString("issueStatus"));
	}
}
