/*
 * Covers the internal audit handlers: parent, child, task, QC and work plan, plus a second
 * template under which work plans save the audits they create. Tests build an audit with five
 * steps, then save step forms, tasks and QC reviews that point at it through parentId or
 * parentThreadId. They check the parent's phase and the data pushed down to the steps. One test
 * writes step data straight through TestServer.mongo() before the next parent save. The last test
 * checks when a work plan spawns an audit.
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
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MolinaIAHandlersTest {

	/**
	 * Shared by all tests and created once in start, so every audit belongs to the same owner.
	 */
	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("ia@example.com");
		TemplateThreads.template("960901", new String[] { "MolinaIAParentHandler" }, "MolinaIABoxHandler");
		TemplateThreads.template("960902", new String[] { "MolinaIAChildHandler" });
		TemplateThreads.template("960903", new String[] { "MolinaIATaskHandler" });
		TemplateThreads.template("960904", new String[] { "MolinaIAQCHandler" });
		TemplateThreads.template("960905", new String[] { "MolinaIAWorkPlanHandler" });
		// the audit that a work plan creates is saved under this template
		TemplateThreads.template("110005", new String[] { "MolinaIAParentHandler" });
	}

	@Test
	public void auditIsScopedThenNoticeTaskAndQcMoveItsPhase() throws Exception {
		// Scoping has started but there is no CM decision yet. The audit name joins state, line of
		// business and component with dashes, giving TX-Medicare-Claims.
		int audit = threads.box(8003, "960901", "{\"auditRationale\":[\"New Audit\"],\"stateOrDept\":[\"TX\"],\"LOBorDepts\":[\"Medicare\"],"
				+ "\"scopeComponent\":[\"Claims\"],\"isActiveProcessScope\":\"No\",\"scopingStarted\":\"checked\",\"acceptedByCM\":\"\","
				+ "\"scopingCheckBox\":\"\",\"samplingType\":[\"Random\"],\"sampleSize\":25,\"stakeHolders\":[],\"scopingStartingDate\":\"03-01-2027\"}", "960902",
				"Engagement", 8004, "Universe and Documents", 8005, "Sample Selection", 8006, "Sample Documents", 8007, "Sample Testing", 8008);
		// A local copy of the parent's recentData; it is reread after each save, since the save
		// may change it.
		BasicDBObject recent = recent(audit);
		assertTrue(recent.getString("audit_Id").startsWith("AUDIT-NEW-"));
		assertEquals("TX-Medicare-Claims", recent.getString("audit_name"));
		assertEquals("Scoping", recent.getString("auditPhase"));
		// The scoping start date becomes phaseStartDate of the first InfoFieldGrid row.
		assertEquals("03-01-2027", ((BasicDBObject) ((BasicDBList) recent.get("InfoFieldGrid")).get(0)).getString("phaseStartDate"));
		List<Integer> steps = steps(audit);
		// sampleSize 25 becomes the Sample Selection step's recordLimit, and the sampling type
		// Random becomes modeSelection on Universe and Documents.
		assertEquals(25, recent(steps.get(2)).getInt("recordLimit"));
		assertEquals("Random", recent(steps.get(1)).getString("modeSelection"));

		// Distributing the notice on the engagement step sets the phase and an ISO start date at
		// noon UTC, read as month-day-year: 03-02-2027 gives 2027-03-02T12:00:00.000Z. Org chart
		// has activateWithdraw Yes, so only Claims extract reaches DocumentRequestGrid.
		threads.update(steps.get(0), 8004, "960902", "{\"parentId\":" + audit + ",\"isDistributeAudit\":\"Yes\",\"noticeDistributionDate\":"
				+ "\"03-02-2027\",\"DataRequestGrid\":[{\"requestedDocumentName\":\"Claims extract\",\"activateWithdraw\":\"No\",\"DateSubmissionDue\":"
				+ "\"03-10-2027\",\"requestedDocument\":[]},{\"requestedDocumentName\":\"Org chart\",\"activateWithdraw\":\"Yes\",\"DateSubmissionDue\":\"\"}]}", "{}");
		recent = recent(audit);
		assertEquals("Audit Notice Distributed", recent.getString("auditPhase"));
		assertEquals("2027-03-02T12:00:00.000Z", recent.getString("auditStartDateISODate"));
		BasicDBList requested = (BasicDBList) recent.get("DocumentRequestGrid");
		assertEquals(1, requested.size());
		assertEquals("Claims extract", ((BasicDBObject) requested.get(0)).getString("requestedDocTitle"));

		// Creating a document request task moves the phase, sets documentTaskCreated to Yes and
		// adds the assignee's userID, 98, to the parent's stakeHolders.
		threads.save(6190, "960903", "{\"parentThreadId\":" + audit + ",\"taskType\":[\"Audit Document Requests\"],"
				+ "\"taskAssignee_DataSet\":[{\"userID\":\"98\"}]}");
		recent = recent(audit);
		assertEquals("Universe and Document Submission Requested", recent.getString("auditPhase"));
		assertEquals("Yes", recent.getString("documentTaskCreated"));
		assertTrue(((BasicDBList) recent.get("stakeHolders")).contains("98"));

		// A scoping QC task starts Incomplete and sends one QC notification that matches the
		// parent thread id.
		int qc = threads.save(6191, "960904", "{\"parentThreadId\":" + audit + ",\"taskType\":[\"Scoping QC Review\"],"
				+ "\"taskAssignee_DataSet\":[{\"value\":\"100\"}]}");
		assertEquals("Incomplete", recent(qc).getString("QCStatus"));
		assertEquals(1, alerts("Audit QC Notification", "\"parentThreadId\":" + audit).size());
	}

	@Test
	public void activeScopeAuditWithoutCoDecisionOrOfficerKeepsItsStepsUpdatesAndTasks() throws Exception {
		// Active scope, no scoping decision, no compliance officer and an empty auditor type.
		int audit = threads.box(8003, "960901", "{\"auditRationale\":[\"New Audit\"],\"stateOrDept\":[\"TX\"],\"LOBorDepts\":[\"Medicare\"],"
				+ "\"scopeComponent\":[\"Claims\"],\"isActiveProcessScope\":\"Yes\",\"scopingCheckBox\":\"\",\"auditStatus\":\"Not Started\","
				+ "\"auditStartDate\":\"03-01-2027\",\"dueDate\":\"06-01-2027\",\"sampleSize\":25,\"stakeHolders\":[],\"internalAuditorType\":[],"
				+ "\"internalAuditorType_DataSet\":[]}", "960902",
				"Engagement", 8004, "Universe and Documents", 8005, "Sample Selection", 8006, "Sample Documents", 8007, "Sample Testing", 8008);
		List<Integer> steps = steps(audit);
		// The audit start date reaches the engagement step at creation.
		assertEquals("03-01-2027", recent(steps.get(0)).getString("auditStartDate"));

		String tools = "[{\"auditToolID\":\"T1\",\"auditToolDocuments\":[{\"id\":\"t1.pdf\"}],\"supportingDocuments\":[]},"
				+ "{\"auditToolID\":\"T2\",\"auditToolDocuments\":[{\"id\":\"t2.pdf\"}],\"supportingDocuments\":[]}]";
		// Seeds two audit tools, each with one document, straight into the engagement step's
		// recentData. After the next parent save, the second tool must still hold exactly one
		// document.
		TestServer.mongo().update(new BasicDBObject("id", steps.get(0)), BasicDBObject.parse("{\"$set\":{\"recentData.scopeAuditToolGrid\":" + tools + "}}"), "thread");
		// Starts from the current recentData, checks scoping and raises sampleSize from 25 to 30,
		// then saves with the current configData.
		BasicDBObject recent = recent(audit).append("scopingCheckBox", "checked").append("sampleSize", 30).append("auditReviewStartDate", "01-01-2026");
		threads.update(audit, 8003, "960901", recent.toString(), thread(audit).get("configData").toString());
		assertEquals("Scoping CO Review", recent(audit).getString("auditPhase"));
		// The new sample size, 30, replaces 25 as the Sample Selection step's recordLimit.
		assertEquals(30, recent(steps.get(2)).getInt("recordLimit"));
		BasicDBObject secondTool = (BasicDBObject) ((BasicDBList) recent(steps.get(0)).get("scopeAuditToolGrid")).get(1);
		assertEquals(1, ((BasicDBList) secondTool.get("auditToolDocuments")).size());

		// A CO approval task for Scope copies the assignee, 99, into the parent's
		// complianceOfficer list.
		threads.save(6190, "960903", "{\"parentThreadId\":" + audit + ",\"taskType\":[\"Audit CO Approvals\"],\"COApprovalFor\":\"Scope\","
				+ "\"scopeAssigneeTask\":[\"99\"],\"scopeAssigneeTask_DataSet\":[{\"value\":\"99\",\"userID\":\"99\"}]}");
		assertEquals(Arrays.asList("99"), recent(audit).get("complianceOfficer"));

		// Submitting sample selection with one non-withdrawn row puts that document name into the
		// Sample Documents step's sampleDocumentGrid.
		threads.update(steps.get(2), 8006, "960902", "{\"parentId\":" + audit + ",\"subProcessStatus\":\"Submitted\",\"supportDocGrid\":"
				+ "[{\"Withdrawn\":\"No\",\"sampleCaseNumber\":\"S1\",\"documentName\":\"Claim form\"}]}", "{}");
		BasicDBList requested = (BasicDBList) recent(steps.get(3)).get("sampleDocumentGrid");
		assertEquals("Claim form", ((BasicDBObject) requested.get(0)).getString("documentName"));

		// Completing sample document submission without sharing moves the parent to the sample
		// testing phase.
		threads.update(steps.get(3), 8007, "960902", "{\"parentId\":" + audit + ",\"supportdocSumissionCompleted\":\"checked\","
				+ "\"shareSampleDocSubmission\":\"No\",\"sampleDocumentGrid\":[]}", "{}");
		assertEquals("Field Work - Sample Testing", recent(audit).getString("auditPhase"));
	}

	@Test
	public void workPlanCreatesItsAuditOnlyWhenOneIsRequired() throws Exception {
		// A New Audit plan with auditRequired Yes and a start date. Its audit_AWPId is AUDIT-NEW-
		// plus the plan's own thread id, and assignee 93 and officer 95 join its stakeholders.
		int plan = threads.save(8002, "960905", "{\"internalAuditType\":[\"New Audit\"],\"assignedTo\":[\"93\"],\"stakeHolders\":[],"
				+ "\"auditStartDate\":\"04-01-2027\",\"auditRequired\":\"Yes\",\"AWPYear\":[\"2027\"],\"stateOrDept\":[\"TX\"],"
				+ "\"LOBorDepts\":[\"Medicare\"],\"component\":[\"Claims\"],\"complianceOfficer\":[\"95\"]}");
		assertEquals("AUDIT-NEW-" + plan, recent(plan).getString("audit_AWPId"));
		assertTrue(((BasicDBList) recent(plan).get("stakeHolders")).containsAll(Arrays.asList("93", "95")));
		assertEquals("Yes", recent(plan).getString("auditStartDateAvailable"));
		// The audit created from the plan is found through plannedAuditId; it is saved under
		// bundle 8003, with scopingYear taken from AWPYear.
		BasicDBObject audit = TestServer.mongo().findOne(new BasicDBObject("recentData.plannedAuditId", plan), "thread");
		assertEquals(8003, audit.getInt("bundleId"));
		assertEquals("2027", ((BasicDBObject) audit.get("recentData")).getString("scopingYear"));
		assertEquals("AUDIT-NEW-" + plan, ((BasicDBObject) audit.get("recentData")).getString("plannedAuditCreatedId"));

		// A Validation Audit with an empty start date gets the AUDIT-IVA- prefix and No for
		// auditStartDateAvailable, and no audit thread refers to it.
		int noAudit = threads.save(8002, "960905", "{\"internalAuditType\":[\"Validation Audit\"],\"stakeHolders\":[],\"auditStartDate\":\"\"}");
		assertEquals("AUDIT-IVA-" + noAudit, recent(noAudit).getString("audit_AWPId"));
		assertEquals("No", recent(noAudit).getString("auditStartDateAvailable"));
		assertTrue(TestServer.mongo().findOne(new BasicDBObject("recentData.plannedAuditId", noAudit), "thread").isEmpty());
	}
}
