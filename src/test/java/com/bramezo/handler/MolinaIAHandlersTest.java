package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.alerts;
import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MolinaIAHandlersTest {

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
		int audit = threads.box(8003, "960901", "{\"auditRationale\":[\"New Audit\"],\"stateOrDept\":[\"TX\"],\"LOBorDepts\":[\"Medicare\"],"
				+ "\"scopeComponent\":[\"Claims\"],\"isActiveProcessScope\":\"No\",\"scopingStarted\":\"checked\",\"acceptedByCM\":\"\","
				+ "\"scopingCheckBox\":\"\",\"samplingType\":[\"Random\"],\"sampleSize\":25,\"stakeHolders\":[]}", "960902",
				"Engagement", 8004, "Universe and Documents", 8005, "Sample Selection", 8006, "Sample Documents", 8007, "Sample Testing", 8008);
		BasicDBObject recent = recent(audit);
		assertTrue(recent.getString("audit_Id").startsWith("AUDIT-NEW-"));
		assertEquals("TX-Medicare-Claims", recent.getString("audit_name"));
		assertEquals("Scoping", recent.getString("auditPhase"));
		List<Integer> steps = steps(audit);
		assertEquals(25, recent(steps.get(2)).getInt("recordLimit"));
		assertEquals("Random", recent(steps.get(1)).getString("modeSelection"));

		threads.update(steps.get(0), 8004, "960902", "{\"parentId\":" + audit + ",\"isDistributeAudit\":\"Yes\",\"noticeDistributionDate\":"
				+ "\"03-02-2027\",\"DataRequestGrid\":[{\"requestedDocumentName\":\"Claims extract\",\"activateWithdraw\":\"No\",\"DateSubmissionDue\":"
				+ "\"03-10-2027\",\"requestedDocument\":[]},{\"requestedDocumentName\":\"Org chart\",\"activateWithdraw\":\"Yes\",\"DateSubmissionDue\":\"\"}]}", "{}");
		recent = recent(audit);
		assertEquals("Audit Notice Distributed", recent.getString("auditPhase"));
		assertEquals("2027-03-02T12:00:00.000Z", recent.getString("auditStartDateISODate"));
		BasicDBList requested = (BasicDBList) recent.get("DocumentRequestGrid");
		assertEquals(1, requested.size());
		assertEquals("Claims extract", ((BasicDBObject) requested.get(0)).getString("requestedDocTitle"));

		threads.save(6190, "960903", "{\"parentThreadId\":" + audit + ",\"taskType\":[\"Audit Document Requests\"],"
				+ "\"taskAssignee_DataSet\":[{\"userID\":\"98\"}]}");
		recent = recent(audit);
		assertEquals("Universe and Document Submission Requested", recent.getString("auditPhase"));
		assertEquals("Yes", recent.getString("documentTaskCreated"));
		assertTrue(((BasicDBList) recent.get("stakeHolders")).contains("98"));

		int qc = threads.save(6191, "960904", "{\"parentThreadId\":" + audit + ",\"taskType\":[\"Scoping QC Review\"],"
				+ "\"taskAssignee_DataSet\":[{\"value\":\"100\"}]}");
		assertEquals("Incomplete", recent(qc).getString("QCStatus"));
		assertEquals(1, alerts("Audit QC Notification", "\"parentThreadId\":" + audit).size());
	}

	@Test
	public void workPlanCreatesItsAuditOnlyWhenOneIsRequired() throws Exception {
		int plan = threads.save(8002, "960905", "{\"internalAuditType\":[\"New Audit\"],\"assignedTo\":[\"93\"],\"stakeHolders\":[],"
				+ "\"auditStartDate\":\"04-01-2027\",\"auditRequired\":\"Yes\",\"AWPYear\":[\"2027\"],\"stateOrDept\":[\"TX\"],"
				+ "\"LOBorDepts\":[\"Medicare\"],\"component\":[\"Claims\"]}");
		assertEquals("AUDIT-NEW-" + plan, recent(plan).getString("audit_AWPId"));
		assertEquals("Yes", recent(plan).getString("auditStartDateAvailable"));
		BasicDBObject audit = TestServer.mongo().findOne(new BasicDBObject("recentData.plannedAuditId", plan), "thread");
		assertEquals(8003, audit.getInt("bundleId"));
		assertEquals("2027", ((BasicDBObject) audit.get("recentData")).getString("scopingYear"));

		int noAudit = threads.save(8002, "960905", "{\"internalAuditType\":[\"Validation Audit\"],\"stakeHolders\":[],\"auditStartDate\":\"\"}");
		assertEquals("AUDIT-IVA-" + noAudit, recent(noAudit).getString("audit_AWPId"));
		assertEquals("No", recent(noAudit).getString("auditStartDateAvailable"));
		assertTrue(TestServer.mongo().findOne(new BasicDBObject("recentData.plannedAuditId", noAudit), "thread").isEmpty());
	}
}
