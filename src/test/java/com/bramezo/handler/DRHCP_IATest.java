/*
 * Covers the internal audit handlers in one test. A box of seven steps is saved with parent, box,
 * child and task handlers registered, and the audit and its steps are then checked. The audit gets
 * a number, an initial progress and an alert, and its steps receive the engagement fields they
 * need. A task moves the audit's progress and adds its assignee to the stakeholders. Later form
 * saves through edit show that only a change in the requested documents reopens the task.
 */
package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.Test;

public class DRHCP_IATest {

	@Test
	public void savedBoxNumbersTheAuditAndDatesItsSteps() throws Exception {
		start();
		template(58003, "DRHCP_IAParentHandler", "DRHCP_IABoxHandler");
		template(58004, "DRHCP_IAChildHandler", null);
		template(58006, "DRHCP_IATaskHandler", null);
		// children() returns steps in box order, so index 0 is Documents Requested, 3 Field Work,
		// 4 CAPs and 6 Final Review and Closure.
		int parent = saveBox(8003, 58003, engagement("Internal Audit", "No"), "8004:58004:Documents Requested",
				"8005:58004:Doc Submission and Review", "8006:58004:Send Request", "8008:58004:Field Work", "8009:58004:CAPs",
				"8010:58004:Validation", "8011:58004:Final Review and Closure");
		BasicDBObject data = recentData(parent);
		String auditId = data.getString("audit_Id");
		assertTrue(auditId, auditId.matches("\\d{4}-AUDIT-\\d+"));
		assertEquals(Arrays.asList("Yet to Start"), data.get("auditProgress"));
		assertFalse(data.containsField("isCompleted"));
		assertTrue(alerted("AUDIT CREATE NOTIFICATION", auditId));
		int[] steps = children(parent);
		assertEquals(auditId, recentData(steps[6]).getString("audit_Id"));
		assertEquals(Arrays.asList("Policy manual", "Claims log"), recentData(steps[0]).get("requestedDocumentInfo"));
		// Field Work expects the engagement's auditStartDate, 04-01-2024, and its contracts as
		// auditContractType.
		assertEquals("04-01-2024", recentData(steps[3]).getString("dateAuditStarted"));
		assertEquals(Arrays.asList("H1234"), recentData(steps[3]).get("auditContractType"));
		assertEquals("04-01-2024", recentData(steps[4]).getString("auditStartDate"));
		assertEquals("04-01-2024", recentData(steps[6]).getString("auditStartDate"));

		assertTrue(task(58006, parent, "Audit Document Requests").matches("\\d{4}-TASK-\\d+"));
		assertEquals(Arrays.asList("Yet To Submit Documents Through Task"), recentData(parent).get("auditProgress"));
		assertTrue(((java.util.List<?>) recentData(parent).get("stakeHolders")).contains("eve@example.com"));

		// an edit of another field, with the engagement still inactive and the same documents, leaves its progress and its answered task alone
		TestServer.mongo().update(new BasicDBObject("recentData.parentThreadId", parent), new BasicDBObject("$set", new BasicDBObject("recentData.taskStatus", "Completed")
				.append("recentData.requestedDocumentInfo", Arrays.asList("Policy manual", "Claims log"))), "thread");
		// The task was just marked Completed in the store with the same two documents, so this
		// edit, which changes only the sub-process, has an answered task to leave alone.
		edit(parent, "Provider Data", "Policy manual", "Claims log");
		assertEquals(Arrays.asList("Yet To Submit Documents Through Task"), recentData(parent).get("auditProgress"));
		assertEquals("Completed", taskOf(parent).getString("taskStatus"));
		// a document added later reopens the task with it
		edit(parent, "Provider Data", "Policy manual", "Claims log", "Org chart");
		// Adding Org chart reopens the task as Pending with the full three-document list.
		assertEquals("Pending", taskOf(parent).getString("taskStatus"));
		assertEquals(Arrays.asList("Policy manual", "Claims log", "Org chart"), taskOf(parent).get("requestedDocumentInfo"));
	}

	/**
	 * Returns the first thread whose recentData names this parent, which here is the single task
	 * saved for it.
	 */
	private static BasicDBObject taskOf(int parent) {
		return (BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("recentData.parentThreadId", parent), "thread").get("recentData");
	}

	/** Saves the engagement's form (req 13021) as it stands, with this sub-process and these documents requested. */
	private static void edit(int parent, String subProcess, String... documents) throws Exception {
		// Rebuilds the documents grid from the arguments and resends the parent's current
		// recentData and configData, so every other field is saved unchanged.
		BasicDBList grid = new BasicDBList();
		for (String document : documents)
			grid.add(new BasicDBObject("documentName", document));
		client.bramezo("req", "13021", "threadId", parent + "", "bundleId", "8003", "templateId", "58003", "active", "true", "data",
				new BasicDBObject("recentData", recentData(parent).append("subProcess", Arrays.asList(subProcess)).append("docsRequestedGrid", grid)).append("configData", thread(parent).get("configData")).toString());
	}
}
