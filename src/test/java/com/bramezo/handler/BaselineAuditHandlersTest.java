/*
 * Drives four audit families (IA, EA, FDR, IM) through the same engagement lifecycle and checks
 * the progress field after each step. The engagement helper registers the family's parent, box,
 * step and task handlers on three consecutive template ids. It then creates the engagement with
 * its steps, opens a document request task and final-submits the document review. capsSettled and
 * stillIdle continue from that point: capsSettled settles the CAP mapping, and stillIdle checks
 * that an inactive engagement stays unstarted. Each test passes its own template and bundle
 * numbers and the progress field name, so the four families share one script.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The IA, EA, FDR and IM audit families: parent, box, step and task handlers on one engagement each. */
public class BaselineAuditHandlersTest {

	/**
	 * Runs once per class before any test, so the HandleExecutorTest helpers used below have their
	 * client ready.
	 */
	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
	}

	/**
	 * Creates the engagement by a box save, assigns its document request task and final-submits
	 * the document review step; answers the engagement's id.
	 */
	private static int engagement(String family, int bundle, int templates, String process, String progress, String taskType,
			String... steps) throws Exception {
		// Three consecutive template ids come from one base number; for example, 9910 gives base
		// "9910", step "9911" and task "9912".
		String base = "" + templates, step = "" + (templates + 1), task = "" + (templates + 2);
		// The parent handler and the box handler go on the engagement's own template, the step
		// handler on the child template and the task handler on the task template, each named by
		// the family prefix.
		template(base, "handlers", "Baseline" + family + "ParentHandler:post");
		template(base, "boxHandlers", "Baseline" + family + "BoxHandler:post");
		template(step, "handlers", "Baseline" + family + "ChildHandler:post");
		template(task, "handlers", "Baseline" + family + "TaskHandler:post");
		// The engagement is active from the start and has one user assigned to the first step, and
		// the steps varargs give its child threads in order.
		int parent = boxSave(base, bundle, "{\"process\":[\"" + process + "\"],\"isActiveProcess\":\"Yes\",\"wantToInvolveFO\":\"Yes\","
				+ "\"monitoringReviewStartDate\":\"01-05-2027\",\"subProcess\":[\"Claims\"],\"issueCorrectionAssignedToUsers\":[\"u7\"],"
				+ "\"docsRequestedGrid\":[{\"documentName\":\"Roster\"}],\"processStepsAssignedToUsers\":["
				+ "{\"processSteps\":\"Doc Submission and Review\",\"processStepsAssignedTo\":\"u1\",\"stepsExecutionOrder\":\"1\"}]}", step, steps);
		// Progress is read as a one-element list, so the expected value is wrapped in
		// Arrays.asList.
		assertEquals(Arrays.asList("Documents Requested"), recent(parent).get(progress));
		// Child index follows the order of the step arguments, so 0 is the document review step
		// and 1 is the step after it.
		int review = child(parent, 0), next = child(parent, 1);
		assertTrue(thread(review).getBoolean("active"));
		assertEquals(Arrays.asList("Roster"), recent(review).get("requestedDocumentInfo"));
		// The review step must carry the same audit_Id as its engagement.
		assertEquals(recent(parent).getString("audit_Id"), recent(review).getString("audit_Id"));

		// The task is linked to the engagement only through parentThreadId, and its type string
		// differs for each family.
		int request = save(task, 6190, "{\"parentThreadId\":" + parent + ",\"taskType\":[\"" + taskType + "\"],\"taskAssignee_DataSet\":[{\"userID\":\"u9\"}]}");
		// The task id is expected as four digits, "-TASK-" and a sequence number.
		assertTrue(recent(request).getString("task_Id").matches("\\d{4}-TASK-\\d+"));
		assertEquals(Arrays.asList("Yet To Submit Documents Through Task"), recent(parent).get(progress));
		// After the task, the stakeholders must hold both the issue correction user from the
		// engagement and the task assignee.
		assertTrue(((BasicDBList) recent(parent).get("stakeHolders")).containsAll(Arrays.asList("u7", "u9")));

		// The next step stays inactive until the review is final-submitted, which the two checks
		// around the reply confirm.
		assertFalse(thread(next).getBoolean("active"));
		// Every requested document row and file row is accepted, so the review can be completed.
		reply(review, "{\"finalSubmit\":true,\"requestedDocumentGrid\":[{\"uniqueId\":\"1\",\"review\":[\"Accept\"]}],\"filesReviewGrid\":[{\"review\":[\"Accept\"]}]}");
		assertEquals(Arrays.asList("Documents Review Complete"), recent(parent).get(progress));
		assertTrue(thread(next).getBoolean("active"));
		// Completing the review also closes the document request task and deactivates its thread.
		assertEquals("Completed", recent(request).getString("taskStatus"));
		assertFalse(thread(request).getBoolean("active"));
		return parent;
	}

	/**
	 * Final-submits the CAP step: a mapped CAP still open holds the engagement at pending though its issue is closed; a closed
	 * CAP on a new mapping row, whose issueId is still empty, then opens the next step.
	 */
	private static void capsSettled(int audit, int step, int next, String progress, String pending, String settled) throws Exception {
		// Template 9950 is registered with no handler names, so the three records saved on it only
		// serve as targets for the mapping grid.
		template("9950", "handlers");
		// One open CAP, one closed CAP and one closed issue are saved; their thread ids become the
		// capId and issueId values in the grid.
		int open = save("9950", 6200, "{\"CAPStatus\":[\"Open\"]}"), closed = save("9950", 6200, "{\"CAPStatus\":[\"Closed\"]}"),
				issue = save("9950", 6200, "{\"issueStatus\":\"Closed\"}");
		// The issueId slot is %s rather than %d, so the same format can hold either a number or a
		// quoted empty string.
		String submit = "{\"finalSubmit\":true,\"selfDisclosure\":\"Yes\",\"correctiveActionsMappingGrid\":[{\"capId\":\"%d\",\"issueId\":%s}]}";
		// The first submit maps the still-open CAP to the closed issue, and the engagement must
		// stay at the pending value.
		reply(step, String.format(submit, open, "" + issue));
		assertEquals(Arrays.asList(pending), recent(audit).get(progress));
		// The second submit maps the closed CAP with an empty issueId, and this alone must move
		// progress to the settled value.
		reply(step, String.format(submit, closed, "\"\""));
		assertEquals(Arrays.asList(settled), recent(audit).get(progress));
		assertTrue(thread(next).getBoolean("active"));
	}

	/** An update of an engagement that is not yet active leaves it "Yet to Start"; answers its id. */
	private static int stillIdle(int templates, int bundle, String process, String progress, String... steps) throws Exception {
		// The engagement is created with isActiveProcess "No" on the same templates, and the step
		// template is templates + 1 as in engagement.
		int idle = boxSave("" + templates, bundle, "{\"process\":[\"" + process + "\"],\"isActiveProcess\":\"No\",\"monitoringReviewStartDate\":\"03-05-2027\","
				+ "\"subProcess\":[\"Claims\"],\"docsRequestedGrid\":[{\"documentName\":\"Roster\"}]}", "" + (templates + 1), steps);
		// A later update that changes only the review start date must not start the engagement.
		reply(idle, "{\"monitoringReviewStartDate\":\"04-05-2027\"}");
		assertEquals(Arrays.asList("Yet to Start"), recent(idle).get(progress));
		return idle;
	}

	@Test
	public void internalAudit() throws Exception {
		// The seven IA steps put CAP at child index 4 and Validation at index 5.
		int audit = engagement("IA", 8004, 9910, "Internal Audit", "auditProgress", "Audit Document Requests", "8005:Doc Submission and Review",
				"8006:Sample Cases", "8007:Supporting Doc Submission and Review", "8008:Field Work", "8009:CAP", "8010:Validation",
				"8011:Final Review and Closure");
		// The audit_Id format is the same shape as the task id, with "AUDIT" in the middle.
		assertTrue(recent(audit).getString("audit_Id").matches("\\d{4}-AUDIT-\\d+"));
		assertFalse(alerts("DOCUMENT SUBMISSION COMPLETED NOTIFICATION").isEmpty());
		// CAP is step 4 and Validation is step 5, so settling the CAPs opens Validation.
		capsSettled(audit, child(audit, 4), child(audit, 5), "auditProgress", "Audit Complete and Cap Pending", "Audit Validation Pending");
		stillIdle(9910, 8004, "Internal Audit", "auditProgress", "8005:Doc Submission and Review");
	}

	@Test
	public void externalAudit() throws Exception {
		// The EA steps have no CAP step: index 6 is Validation and 7 is Final Review and Closure,
		// and those two are passed to capsSettled.
		int audit = engagement("EA", 8031, 9920, "External Audit", "auditProgress", "EA Document Requests", "8032:Doc Submission and Review",
				"8033:Document Acceptance Log", "8034:Sample Cases", "8035:Supporting Doc Submission and Review",
				"8036:Supporting Doc Acceptance Log", "8037:Field Work", "8038:Validation", "8039:Final Review and Closure");
		assertTrue(recent(audit).getString("audit_Id").matches("\\d{4}-EA-\\d+"));
		assertFalse(alerts("EA DOCUMENT SUBMISSION COMPLETED NOTIFICATION").isEmpty());
		// For EA, settling moves progress to closure pending instead of validation pending.
		capsSettled(audit, child(audit, 6), child(audit, 7), "auditProgress", "Audit Complete and Cap Pending", "Audit Closure Pending");
		stillIdle(9920, 8031, "External Audit", "auditProgress", "8032:Doc Submission and Review");
	}

	@Test
	public void fdrAudit() throws Exception {
		// FDR adds a Survey step after closure, so it has eight steps.
		int audit = engagement("FDR", 8041, 9930, "FDR", "auditProgress", "FDR Document Requests", "8042:Doc Submission and Review",
				"8043:Sample Cases", "8044:Supporting Doc Submission and Review", "8045:Field Work", "8046:CAP", "8047:Validation",
				"8048:Final Review and Closure", "8049:Survey");
		assertTrue(recent(audit).getString("audit_Id").matches("\\d{4}-FDR-\\d+"));
		assertFalse(alerts("FDR DOCUMENT SUBMISSION COMPLETED NOTIFICATION").isEmpty());
		// a sample document row not yet reviewed does not stop the supporting document review
		reply(child(audit, 2), "{\"finalSubmit\":true,\"sampleDocReviewsGrid\":[{\"review\":[\"Accept\"]},{}]}");
		// Index 2 is the supporting document review step in the FDR step order.
		assertEquals(Arrays.asList("Supporting Documents Review Complete"), recent(audit).get("auditProgress"));
		capsSettled(audit, child(audit, 5), child(audit, 5), "auditProgress", "Audit Complete and Cap Pending", "Audit Validation Pending");
		stillIdle(9930, 8041, "FDR", "auditProgress", "8042:Doc Submission and Review");
	}

	@Test
	public void internalMonitoring() throws Exception {
		int review = engagement("IM", 8021, 9940, "Internal Monitoring", "monitoringProgress", "IM Document Requests",
				"8022:Doc Submission and Review", "8023:Sample Cases", "8024:Supporting Doc Submission and Review", "8025:Field Work",
				"8026:CAPs", "8027:Validation", "8028:Final Review and Closure");
		assertTrue(recent(review).getString("audit_Id").matches("\\d{4}-IM-\\d+"));
		// The review start date is read month first, so the month label follows its leading field.
		assertEquals("Jan, 2027", recent(review).getString("monitoringMonth"));
		assertFalse(alerts("IM DOCUMENT SUBMISSION COMPLETED NOTIFICATION").isEmpty());
		reply(child(review, 2), "{\"finalSubmit\":true,\"sampleDocReviewsGrid\":[{\"review\":[\"Accept\"]},{}]}");
		assertEquals(Arrays.asList("Supporting Documents Review Complete"), recent(review).get("monitoringProgress"));
		// Index 4 is the CAPs step and 5 is Validation, and IM uses monitoring wording in both
		// progress values.
		capsSettled(review, child(review, 4), child(review, 5), "monitoringProgress", "Monitoring Complete and Cap Pending",
				"Monitoring Validation Pending");
		// the update reaches the supporting document step
		int idle = stillIdle(9940, 8021, "Internal Monitoring", "monitoringProgress", "8022:Doc Submission and Review", "8023:Sample Cases",
				"8024:Supporting Doc Submission and Review");
		// The updated start date's leading field is 04, and this is the monthValue expected on the
		// supporting document step (index 2 of the three idle steps).
		assertEquals(4, recent(child(idle, 2)).getInt("monthValue"));
	}
}
