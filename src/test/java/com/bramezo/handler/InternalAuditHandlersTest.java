/*
 * Drives the internal audit handlers through TemplateThreads. audit() builds an inactive box
 * parent with seven steps. The first test checks its id, stakeholders, copied documents, start
 * date and assignment alert. It then activates the audit, which requests documents and assigns the
 * auditor to field work. Submitting field work with one deficiency completes that stage, activates
 * CAP and gives it one corrective action row. The second test updates the audit while it is still
 * inactive and checks that nothing advances.
 */
package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.alerts;
import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static com.bramezo.handler.TemplateThreads.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class InternalAuditHandlersTest {

	/**
	 * Created once for the class and used for every box save and update.
	 */
	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("internal.audit@example.com");
		TemplateThreads.template("960401", new String[] { "InternalAuditParentHandler" }, "InternalAuditBoxHandler");
		TemplateThreads.template("960402", new String[] { "InternalAuditChildHandler" });
	}

	/**
	 * Audit fields sent on creation and again on each update, so the assignee, department owner,
	 * start date and two documents stay the same.
	 */
	private static final String AUDIT = "\"issueCorrectionAssignedToUsers\":[\"41\"],\"notifytoDeptOwner\":[\"42\"],\"auditStartDate\":\"12-20-2026\","
			+ "\"docsRequestedGrid\":[{\"documentName\":\"Policy\"},{\"documentName\":\"Claims log\"}]";

	/**
	 * Each call makes a new audit, so the two tests never share steps. Pairs of step name and
	 * bundle fix the order: Field Work is step 3 and CAP is step 4.
	 */
	private int audit() throws Exception {
		return threads.box(8004, "960401", "{\"isActiveProcess\":\"No\"," + AUDIT + ",\"processStepsAssignedToUsers\":[{\"processSteps\":"
				+ "\"Doc Submission and Review\",\"processStepsAssignedTo\":\"42\",\"stepsExecutionOrder\":\"1\"}]}", "960402",
				"Doc Submission and Review", 8005, "Sample Cases", 8006, "Supporting Doc Submission and Review", 8007, "Field Work", 8008,
				"CAP", 8009, "Validation", 8010, "Final Review and Closure", 8011);
	}

	@Test
	public void activeInternalAuditRequestsDocumentsAndFieldWorkOpensTheCap() throws Exception {
		int audit = audit();
		assertTrue(recent(audit).getString("audit_Id").startsWith("2019-AUDIT-"));
		// Stakeholders are the owner, then the issue-correction user, then the department owner.
		assertEquals(Arrays.asList(thread(audit).getString("ownerId"), "41", "42"), recent(audit).get("stakeHolders"));
		List<Integer> steps = steps(audit);
		assertEquals(Arrays.asList("Policy", "Claims log"), recent(steps.get(0)).get("requestedDocumentInfo"));
		assertEquals("12-20-2026", recent(steps.get(6)).getString("auditStartDate"));
		// Exactly one assignment alert carries this audit's id.
		assertEquals(1, alerts("AUDIT ENGAGEMENT ASSIGNMENT", recent(audit).getString("audit_Id")).size());

		threads.update(audit, 8004, "960401", "{\"isActiveProcess\":\"Yes\"," + AUDIT + "}", thread(audit).get("configData").toString());
		assertEquals("Document Requested", recent(audit).getString("auditProgress"));
		// Activation makes the issue-correction user the auditor on the field work step.
		assertEquals(Arrays.asList("41"), recent(steps.get(3)).get("auditor"));

		threads.update(steps.get(3), 8008, "960402", "{\"parentId\":" + audit + ",\"subProcessStatus\":\"Submitted\","
				+ "\"deficiencyDetailsGrid\":[{\"case\":\"C7\"}]}", "{}");
		// One deficiency row in field work gives one corrective action row on the CAP step, which
		// also becomes active.
		assertEquals("Field Work Completed", recent(audit).getString("auditProgress"));
		assertEquals(true, thread(steps.get(4)).getBoolean("active"));
		assertEquals(1, ((BasicDBList) recent(steps.get(4)).get("correctiveActionsGrid")).size());
	}

	@Test
	public void inactiveInternalAuditDoesNotOpenItsDocumentStep() throws Exception {
		int audit = audit();
		List<Integer> steps = steps(audit);
		// Updating with isActiveProcess still No keeps progress at Audit Created and assigns no
		// auditor. The documents copied at creation stay on the first step.
		threads.update(audit, 8004, "960401", "{\"isActiveProcess\":\"No\"," + AUDIT + "}", thread(audit).get("configData").toString());
		assertEquals("Audit Created", recent(audit).getString("auditProgress"));
		assertEquals(null, recent(steps.get(3)).get("auditor"));
		assertEquals(Arrays.asList("Policy", "Claims log"), recent(steps.get(0)).get("requestedDocumentInfo"));
	}
}
