/*
 * Drives the FDR audit handlers through a TemplateThreads helper. A box parent with seven child
 * steps is created inactive, then updated to active, and then its steps are updated to move the
 * audit along. The assertions read back the parent's progress and stakeholders, the values copied
 * onto each step, and which threads are active. The order matters: the audit is activated before
 * any step is submitted, and submitting the final review step closes both that step and the audit.
 */
package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static com.bramezo.handler.TemplateThreads.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class FDRAuditHandlersTest {

	/**
	 * Created once for the class and used for every box save and update below.
	 */
	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("fdr@example.com");
		// The parent template also gets a box handler; the child template gets only its child
		// handler.
		TemplateThreads.template("960601", new String[] { "FDRAuditParentHandler" }, "FDRAuditBoxHandler");
		TemplateThreads.template("960602", new String[] { "FDRAuditChildHandler" });
	}

	/**
	 * Audit fields sent both on creation and on activation, so the update carries the same
	 * assignee, department owner, activity type, start date and two requested documents.
	 */
	private static final String AUDIT = "\"issueCorrectionAssignedToUsers\":[\"61\"],\"notifytoDeptOwner\":[\"62\"],\"activityType\":\"Desk review\","
			+ "\"monitoringStartDate\":\"02-01-2027\",\"docsRequestedGrid\":[{\"documentName\":\"Delegation agreement\"},{\"documentName\":\"Roster\"}]";

	@Test
	public void fdrAuditSpreadsItsScopeAndClosesFromItsFinalReview() throws Exception {
		// The arguments after the child template come in pairs of step display name and bundle.
		// Seven pairs give seven steps, indexed 0 to 6 in steps(audit), with Final Review and
		// Closure last.
		int audit = threads.box(8041, "960601", "{\"isActiveProcess\":\"No\"," + AUDIT + ",\"processStepsAssignedToUsers\":[{\"processSteps\":"
				+ "\"Doc Submission and Review\",\"processStepsAssignedTo\":\"62\",\"stepsExecutionOrder\":\"1\"}]}", "960602",
				"Doc Submission and Review", 8042, "Sample Cases", 8043, "Supporting Doc Submission and Review", 8044, "Field Work", 8045,
				"CAP", 8046, "Validation", 8047, "Final Review and Closure", 8048);
		assertTrue(recent(audit).getString("audit_Id").contains("-FDRAudit-"));
		assertEquals("Audit Created", recent(audit).getString("auditProgress"));
		List<Integer> steps = steps(audit);
		for (int step : steps)
			assertEquals("Desk review", recent(step).getString("activityType"));
		assertEquals(Arrays.asList("Delegation agreement", "Roster"), recent(steps.get(0)).get("requestedDocumentInfo"));
		assertEquals("02-01-2027", recent(steps.get(6)).getString("monitoringStartDate"));

		// The parent's stored configData is sent back unchanged, and isActiveProcess Yes is what
		// moves the audit to Document Requested.
		threads.update(audit, 8041, "960601", "{\"isActiveProcess\":\"Yes\",\"stakeHolders\":[\"61\"]," + AUDIT + "}",
				thread(audit).get("configData").toString());
		assertEquals("Document Requested", recent(audit).getString("auditProgress"));
		assertEquals(true, thread(steps.get(0)).getBoolean("active"));
		assertEquals(Arrays.asList("61"), recent(steps.get(5)).get("auditor"));
		// The parent's stakeholders gain the department owner after the issue-correction user.
		assertEquals(Arrays.asList("61", "62"), recent(audit).get("stakeHolders"));
		// a step saved before it is submitted leaves the audit's progress as it was
		threads.update(steps.get(1), 8043, "960602", "{\"parentId\":" + audit + ",\"subProcessStatus\":\"In Progress\",\"sampleCasesSelectedGrid\":[]}", "{}");
		assertEquals("Document Requested", recent(audit).getString("auditProgress"));

		// a replicated next step holds comma-joined ids; submitting the CAP step activates each
		threads.update(steps.get(4), 8046, "960602", "{\"parentId\":" + audit + ",\"subProcessStatus\":\"Submitted\",\"toBeActivated\":\""
				+ steps.get(5) + "," + steps.get(6) + "\"}", "{}");
		// Submitting CAP moves the audit to CAPs Completed and activates both Validation and Final
		// Review.
		assertEquals("CAPs Completed", recent(audit).getString("auditProgress"));
		assertEquals(true, thread(steps.get(5)).getBoolean("active"));
		assertEquals(true, thread(steps.get(6)).getBoolean("active"));

		// Submitting the last step ends the audit, so both the audit and the step are expected to
		// become inactive.
		threads.update(steps.get(6), 8048, "960602", "{\"parentId\":" + audit + ",\"subProcessStatus\":\"Submitted\"}", "{}");
		assertEquals("Audit Closed", recent(audit).getString("auditProgress"));
		assertEquals(false, thread(audit).getBoolean("active"));
		assertEquals(false, thread(steps.get(6)).getBoolean("active"));
	}
}
