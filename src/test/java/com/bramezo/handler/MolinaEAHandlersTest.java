/*
 * Exercises the external audit handlers: parent, child, questionnaire and task, each bound to its
 * own template. Tests create a parent with steps through externalAudit or box, then save updates
 * on the parent, a step or a task, and read the results back. The main test follows the phase from
 * engagement through the initial document request to sample case. Along the way it checks the
 * completion percentage and how document reviews flow back to the task that requested them. The
 * other tests cover the assignment alert and disabling the onsite step.
 */
package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.alerts;
import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static com.bramezo.handler.TemplateThreads.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MolinaEAHandlersTest {

	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("external.audit@example.com");
		TemplateThreads.template("960801", new String[] { "MolinaEAParentHandler" }, "MolinaEABoxHandler");
		TemplateThreads.template("960802", new String[] { "MolinaEAChildHandler" });
		TemplateThreads.template("960803", new String[] { "MolinaEAQuestionnaireHandler" });
		TemplateThreads.template("960804", new String[] { "MolinaEATaskHandler" });
	}

	/**
	 * The audit starts Not Started with an inactive scope and has six steps from Engagement to
	 * Reports, so steps index 5 is Reports.
	 */
	private int externalAudit() throws Exception {
		return threads.box(8059, "960801", "{\"auditStatus\":\"Not Started\",\"issueCorrectionAssignedToUsers\":[\"81\"],"
				+ "\"externalAuditAdministrator\":[\"82\"],\"isActiveProcessScope\":\"No\"}", "960802", "Engagement", 8060,
				"Initial Documents", 8061, "Sample Documents", 8062, "Onsite Visit", 8063, "Field Work", 8064, "Reports", 8065);
	}

	@Test
	public void externalAuditMovesThroughScopingAndReviewedInitialDocuments() throws Exception {
		int audit = externalAudit();
		// The id is four digits, then -EA-, then at least three digits.
		assertTrue(recent(audit).getString("audit_Id").matches("\\d{4}-EA-\\d{3,}"));
		assertEquals("Audit Engagement", recent(audit).getString("auditPhase"));
		List<Integer> steps = steps(audit);
		// The last step points back at the parent through parentId and is active right after
		// creation.
		assertEquals(audit, recent(steps.get(5)).getInt("parentId"));
		assertEquals(true, thread(steps.get(5)).getBoolean("active"));
		// The first childThreads entry is marked with the In-Progress class.
		assertEquals("In-Progress", ((BasicDBObject) ((BasicDBList) ((BasicDBObject) thread(audit).get("configData")).get("childThreads")).get(0))
				.getString("class"));

		// The current configData is passed back on update so the step list is kept. A checked
		// scoping box with CM approval moves the phase to the initial documents request at 20
		// percent and copies the start date onto step index 1.
		threads.update(audit, 8059, "960801", "{\"scopingCheckBox\":\"checked\",\"auditStatus\":\"Open\",\"acceptedByCM\":\"Approve\","
				+ "\"auditPhase\":\"Audit Engagement\",\"auditStartDate\":\"03-01-2027\",\"complianceManager\":[\"83\"],\"auditDirector\":[],"
				+ "\"complianceAuditor\":[],\"stakeHolders\":[],\"issueCorrectionAssignedToUsers\":[]}", thread(audit).get("configData").toString());
		assertEquals("Initial Documents Request", recent(audit).getString("auditPhase"));
		assertEquals(20, recent(audit).getInt("auditCompletionPercentage"));
		assertEquals("03-01-2027", thread(steps.get(1)).getString("auditStartDate"));

		String grid = "[{\"documentName\":\"Policy\"},{\"documentName\":\"Log\"}]";
		String task = "{\"parentThreadId\":" + audit + ",\"taskType\":[\"External Audit Initial Doc Request\"],"
				+ "\"initialDocReqDepartmentname\":\"Claims\",\"requestedDocumentGridExternal\":" + grid + "}";
		// The task is saved and then updated with the same data. After the update, the Initial
		// Documents step's requestedDocumentGrid holds both requested documents.
		int taskId = threads.save(6190, "960804", task);
		threads.update(taskId, 6190, "960804", task, "{}");
		assertEquals(2, ((BasicDBList) recent(steps.get(1)).get("requestedDocumentGrid")).size());

		// Marking submission complete with one Accept and one Decline moves the phase to Sample
		// Case at 45 percent. Each row's Review value is written back onto the task's grid in the
		// same order, so index 1 reads Decline.
		threads.update(steps.get(1), 8061, "960802", "{\"parentId\":" + audit + ",\"docSumissionCompletedCheckBox\":\"checked\","
				+ "\"requestedDocumentGrid\":[" + review("Policy", "Accept") + "," + review("Log", "Decline") + "]}", "{}");
		assertEquals("Sample Case", recent(audit).getString("auditPhase"));
		assertEquals(45, recent(audit).getInt("auditCompletionPercentage"));
		BasicDBList reviewed = (BasicDBList) recent(taskId).get("requestedDocumentGridExternal");
		assertEquals("Decline", ((BasicDBObject) reviewed.get(1)).getString("Review"));
		// The task's scopingCheckBox is set to an empty string rather than left absent.
		assertEquals("", recent(taskId).getString("scopingCheckBox"));

		// A questionnaire saved with this parentId gets a questionId starting with EXTAUDIT-QUE-.
		assertTrue(recent(threads.save(8067, "960803", "{\"parentId\":" + audit + "}")).getString("questionId").startsWith("EXTAUDIT-QUE-"));
	}

	/**
	 * Builds one reviewed row of requestedDocumentGrid for the Claims component.
	 */
	private static String review(String document, String review) {
		return "{\"documentName\":\"" + document + "\",\"componenet\":\"Claims\",\"Review\":\"" + review + "\"}";
	}

	@Test
	public void auditCreatedOpenWithActiveScopeSendsTheAssignmentAlert() throws Exception {
		// An audit created Open, CM-approved and with an active scope sends exactly one assignment
		// alert, matched by its audit id.
		int audit = threads.box(8059, "960801", "{\"auditStatus\":\"Open\",\"acceptedByCM\":\"Approve\",\"isActiveProcessScope\":\"Yes\","
				+ "\"issueCorrectionAssignedToUsers\":[\"81\"]}", "960802", "Engagement", 8060);
		assertEquals(1, alerts("AUDIT ENGAGEMENT ASSIGNMENT", recent(audit).getString("audit_Id")).size());
	}

	@Test
	public void onsiteVisitNotRequiredDisablesTheOnsiteStep() throws Exception {
		int audit = externalAudit();
		// Saving No for onsite visit on step index 3 disables that step's childThreads entry but
		// leaves index 2 enabled.
		threads.update(steps(audit).get(3), 8063, "960802", "{\"parentId\":" + audit + ",\"onsiteVisitRequired\":\"No\"}", "{}");
		BasicDBList childThreads = (BasicDBList) ((BasicDBObject) thread(audit).get("configData")).get("childThreads");
		assertEquals(true, ((BasicDBObject) childThreads.get(3)).getBoolean("disabled"));
		assertEquals(false, ((BasicDBObject) childThreads.get(2)).getBoolean("disabled"));
	}
}
