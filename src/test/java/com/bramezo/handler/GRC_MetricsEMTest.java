/*
 * Checks the metrics engagement handlers. A box parent under an FDR Metrics engagement gets an
 * EM-FDR id, a progress value and stakeholders, and its steps carry the parent's id, the next
 * step's user, the requested documents and the process. A document-request task moves the parent
 * to waiting on submission. An update to an inactive engagement leaves its progress at Yet to
 * Start.
 */
package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class GRC_MetricsEMTest {

	/**
	 * Runs once, so both tests share one server and the parent, child and task templates.
	 */
	@BeforeClass
	public static void templates() throws Exception {
		start();
		template(56070, "GRC_MetricsEMParentHandler", "GRC_MetricsEMBoxHandler");
		template(56071, "GRC_MetricsEMChildHandler", null);
		template(56079, "GRC_MetricsEMTaskHandler", null);
	}

	@Test
	public void savedBoxNumbersTheMetricsEngagementAndHandsItsStepsOn() throws Exception {
		int parent = saveBox(6070, 56070, engagement("FDR Metrics", "Yes"), "6071:56071:Documents Requested",
				"6072:56071:Doc Submission and Review", "6073:56071:Sample Cases");
		BasicDBObject data = recentData(parent);
		String auditId = data.getString("audit_Id");
		// The id is four digits, then EM-FDR-, then a number.
		assertTrue(auditId, auditId.matches("\\d{4}-EM-FDR-\\d+"));
		assertEquals(Arrays.asList("Documents Requested"), data.get("monitoringProgress"));
		// Stakeholders list the owner first, then the engagement's users in order.
		assertEquals(Arrays.asList(thread(parent).getString("ownerId"), "bob@example.com", "cy@example.com"), data.get("stakeHolders"));
		int[] steps = children(parent);
		assertEquals(auditId, recentData(steps[2]).getString("audit_Id"));
		assertEquals(Arrays.asList("dan@example.com"), recentData(steps[1]).get("processNextStepUser"));
		assertEquals(Arrays.asList("Policy manual", "Claims log"), recentData(steps[1]).get("requestedDocumentInfo"));
		assertEquals("FDR Metrics", recentData(steps[2]).getString("process"));

		// A task on template 56079 gets a TASK id and moves the parent to waiting on task
		// submission.
		assertTrue(task(56079, parent, "EM Metrics Document Requests").matches("\\d{4}-TASK-\\d+"));
		assertEquals(Arrays.asList("Yet To Submit Documents Through Task"), recentData(parent).get("monitoringProgress"));
		assertTrue(((java.util.List<?>) recentData(parent).get("stakeHolders")).contains("eve@example.com"));
	}

	@Test
	public void updatedInactiveEngagementKeepsItsProgress() throws Exception {
		// Status No keeps the engagement inactive, and a single step is enough.
		int parent = saveBox(6070, 56070, engagement("FDR Metrics", "No"), "6071:56071:Documents Requested");
		// Adds a start date to the stored form and replies with it and the stored configData, as
		// the client would.
		BasicDBObject data = recentData(parent).append("monitoringStartDate", "05-01-2024");
		client.bramezo("req", "13021", "threadId", parent + "", "bundleId", "6070", "templateId", "56070", "boxId", "1", "active", "true",
				"data", "{\"recentData\":" + data + ",\"configData\":" + thread(parent).get("configData") + ",\"documents\":[],\"dashboards\":[]}");
		// The update does not advance progress while the engagement is inactive.
		assertEquals(Arrays.asList("Yet to Start"), recentData(parent).get("monitoringProgress"));
	}
}
