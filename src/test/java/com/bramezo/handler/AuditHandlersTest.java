/*
 * Checks the audit parent, box and child handlers. An audit box with three steps gets a
 * year-prefixed id and copies its id and scope onto the close-out step. Steps are assigned from
 * processStepsAssignedToUsers, and the first is activated. Completing field work activates
 * reporting, stores investigation as Completed and raises an alert. Closing the close-out step
 * sets the audit's status to Closed. With an empty issueCorrectionAssignedToUsers, no step is
 * assigned or activated and no scope alert is raised.
 */
package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.alerts;
import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static com.bramezo.handler.TemplateThreads.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class AuditHandlersTest {

	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("audit@example.com");
		TemplateThreads.template("960201", new String[] { "AuditParentHandler" }, "AuditBoxHandler");
		TemplateThreads.template("960202", new String[] { "AuditChildHandler" });
	}

	/**
	 * assignees is a JSON array literal spliced in as is. Field work goes to user 7 (order 1) and
	 * reporting to user 8 (order 2). Steps by index: 0 Audit Field Work, 1 Audit Reporting, 2
	 * Audit Validation and Close Out.
	 */
	private int audit(String assignees) throws Exception {
		return threads.box(8003, "960201", "{\"stateOrDept\":[\"TX\",\"OH\"],\"contracts\":[\"H123\"],\"issueCorrectionAssignedToUsers\":"
				+ assignees + ",\"processStepsAssignedToUsers\":[{\"processSteps\":\"Audit Field Work\",\"processStepsAssignedTo\":\"7\","
				+ "\"stepsExecutionOrder\":\"1\"},{\"processSteps\":\"Audit Reporting\",\"processStepsAssignedTo\":\"8\",\"stepsExecutionOrder\":\"2\"}]}",
				"960202", "Audit Field Work", 8007, "Audit Reporting", 8008, "Audit Validation and Close Out", 8005);
	}

	@Test
	public void auditAssignsItsStepsAndCompletingFieldWorkActivatesReporting() throws Exception {
		int audit = audit("[\"7\",\"8\"]");
		String auditId = recent(audit).getString("audit_Id");
		assertTrue(auditId.startsWith("2019-AUDIT-"));
		List<Integer> steps = steps(audit);
		assertEquals(auditId, recent(steps.get(2)).getString("audit_Id"));
		// The close-out step carries the parent's stateOrDept list in its original order.
		assertEquals(Arrays.asList("TX", "OH"), recent(steps.get(2)).get("stateOrDept"));
		assertEquals(true, thread(steps.get(0)).getBoolean("active"));
		// Step 0 points at step 1 through toBeActivated, holding step 1's id as a string.
		assertEquals("" + steps.get(1), recent(steps.get(0)).getString("toBeActivated"));
		assertEquals(Arrays.asList("8"), recent(steps.get(1)).get("assignedTo"));
		assertEquals(false, thread(steps.get(1)).getBoolean("active"));

		// Although Active is sent for investigationStatus, the stored value checked below is
		// Completed.
		threads.update(steps.get(0), 8007, "960202", "{\"parentId\":" + audit + ",\"subProcessStatus\":\"Completed\",\"toBeActivated\":\""
				+ steps.get(1) + "\",\"investigationStatus\":[\"Active\"],\"closureStatus\":[\"Active\"]}", "{}");
		assertEquals(true, thread(steps.get(1)).getBoolean("active"));
		assertEquals(Arrays.asList("Completed"), recent(steps.get(0)).get("investigationStatus"));
		// The completion alert is found by the audit id.
		assertEquals(1, alerts("AUDIT INVESTIGATION COMPLETION", auditId).size());

		// Closing the close-out step sets auditStatus on the parent audit thread.
		threads.update(steps.get(2), 8005, "960202", "{\"parentId\":" + audit + ",\"closureStatus\":[\"Closed\"],\"closedStatus\":\"Closed\"}", "{}");
		assertEquals("Closed", recent(audit).getString("auditStatus"));
	}

	@Test
	public void auditWithoutAssigneesLeavesItsStepsUnassigned() throws Exception {
		// With no assignees, step 0 has no assignedTo and is not active, and no scope assignment
		// alert names this audit.
		int audit = audit("[]");
		List<Integer> steps = steps(audit);
		assertNull(recent(steps.get(0)).get("assignedTo"));
		assertFalse(thread(steps.get(0)).getBoolean("active"));
		assertEquals(0, alerts("AUDIT SCOPE ASSIGNMENT", recent(audit).getString("audit_Id")).size());
	}
}
