/*
 * Checks the baseline IM handlers. Saving a box parent numbers the monitoring by process, sets its
 * progress from the active status, collects stakeholders and raises alerts. It also copies the id,
 * assignees, documents and process onto each step. Only the first step starts active, and it holds
 * the second step's id in toBeActivated. Further tests cover an inactive FDR engagement, an
 * unrecognised status, an update adding a review start date, and field work whose deficiency
 * number is contained in another's.
 */
package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class GRC_BaselineIMTest {

	/**
	 * Runs once, so every test shares one server and the parent, child and task templates.
	 */
	@BeforeClass
	public static void templates() throws Exception {
		start();
		template(58070, "GRC_BaselineIMParentHandler", "GRC_BaselineIMBoxHandler");
		template(58071, "GRC_BaselineIMChildHandler", null);
		template(58190, "GRC_BaselineIMTaskHandler", null);
	}

	@Test
	public void savedBoxNumbersTheMonitoringAndHandsItsStepsOn() throws Exception {
		// Three steps of template 58071 under a Claims engagement with active status Yes.
		int parent = saveBox(8070, 58070, engagement("Claims", "Yes"), "8071:58071:Documents Requested",
				"8072:58071:Doc Submission and Review", "8073:58071:Sample Cases");
		BasicDBObject data = recentData(parent);
		String auditId = data.getString("audit_Id");
		// Claims gives the plain IM prefix; FDR, tested below, gives IM-FDR.
		assertTrue(auditId, auditId.matches("\\d{4}-IM-\\d+"));
		assertEquals(Arrays.asList("Documents Requested"), data.get("monitoringProgress"));
		// Stakeholders list the owner first, then the engagement's users in order.
		assertEquals(Arrays.asList(thread(parent).getString("ownerId"), "bob@example.com", "cy@example.com"), data.get("stakeHolders"));
		assertEquals("Mar, 2024", data.getString("monitoringMonth"));
		// isCompleted is written here because the status is Yes. The second test shows it is
		// absent when the status is No.
		assertTrue(data.getBoolean("isCompleted"));
		assertTrue(alerted("IM METRICS CREATE NOTIFICATION", auditId) && alerted("IM METRICS ENGAGEMENT ASSIGNMENT", auditId));

		int[] steps = children(parent);
		for (int step : steps)
			assertEquals(auditId, recentData(step).getString("audit_Id"));
		assertTrue(thread(steps[0]).getBoolean("active"));
		assertEquals(Arrays.asList("bob@example.com"), recentData(steps[0]).get("assignedTo"));
		// The first step stores the second step's thread id as a string, and the second step stays
		// inactive until it is activated.
		assertEquals(steps[1] + "", recentData(steps[0]).getString("toBeActivated"));
		assertFalse(thread(steps[1]).getBoolean("active"));
		assertEquals(Arrays.asList("cy@example.com", "dan@example.com"), recentData(steps[1]).get("assignedTo"));
		assertEquals(Arrays.asList("Policy manual", "Claims log"), recentData(steps[1]).get("requestedDocumentInfo"));
		assertEquals("Claims", recentData(steps[2]).getString("process"));

		// A document-request task on template 58190 gets a TASK id, moves the parent to waiting on
		// task submission and adds a stakeholder.
		assertTrue(task(58190, parent, "IM Metrics Document Requests").matches("\\d{4}-TASK-\\d+"));
		assertEquals(Arrays.asList("Yet To Submit Documents Through Task"), recentData(parent).get("monitoringProgress"));
		assertTrue(((java.util.List<?>) recentData(parent).get("stakeHolders")).contains("eve@example.com"));
	}

	@Test
	public void activeStatusSetsTheProgressAndProcessThePrefix() throws Exception {
		// A plain save with no steps is enough to check the prefix and the progress for status No.
		BasicDBObject later = recentData(save(8070, 58070, engagement("FDR", "No")));
		assertTrue(later.getString("audit_Id").matches("\\d{4}-IM-FDR-\\d+"));
		assertEquals(Arrays.asList("Yet to Start"), later.get("monitoringProgress"));
		assertFalse(later.containsField("isCompleted"));
		// A status other than Yes or No stops the handler before it writes anything.
		assertFalse(recentData(save(8070, 58070, engagement("Claims", "Maybe"))).containsField("audit_Id"));
	}

	@Test
	public void updatedInactiveMonitoringKeepsItsProgressAndDatesItsSupportingDocStep() throws Exception {
		int parent = saveBox(8070, 58070, engagement("FDR", "No"), "8071:58071:Documents Requested", "8074:58071:Supporting Doc Submission and Review");
		// Sends the stored form back with a review start date added, as the client would, together
		// with the stored configData.
		BasicDBObject data = recentData(parent).append("monitoringReviewStartDate", "06-15-2024");
		client.bramezo("req", "13021", "threadId", parent + "", "bundleId", "8070", "templateId", "58070", "boxId", "1", "active", "true",
				"data", "{\"recentData\":" + data + ",\"configData\":" + thread(parent).get("configData") + ",\"documents\":[],\"dashboards\":[]}");
		assertEquals(Arrays.asList("Yet to Start"), recentData(parent).get("monitoringProgress"));
		// The supporting doc step, index 1, stores the month number of the review start date, 6
		// for this date.
		assertEquals(6, recentData(children(parent)[1]).getInt("monthValue"));
	}

	@Test
	public void fieldWorkHandsADeficiencyWhoseNumberIsInAnotherOnToTheCaps() throws Exception {
		int parent = saveBox(8070, 58070, engagement("Claims", "No"), "8075:58071:Field Work", "8076:58071:CAPs", "8077:58071:Validation");
		int[] steps = children(parent);
		// The deficiency fields are plain strings here, and %s takes the deficiency number.
		String deficiency = "{\"deficiencyNo\":\"%s\",\"capRequired\":\"Yes\",\"duplicate\":\"No\",\"conditionModal\":\"CAR\"}";
		String fieldWork = "{\"parentId\":" + parent + ",\"finalSubmit\":true,\"deficiencyDetailsGrid\":[" + String.format(deficiency, "11");
		// The first submission lists deficiency 11. The second adds 1, which is contained in 11
		// but must still get its own corrective action, so two rows are expected.
		reply(steps[0], 8075, 58071, fieldWork + "]}");
		reply(steps[0], 8075, 58071, fieldWork + "," + String.format(deficiency, "1") + "]}");
		assertEquals(2, ((java.util.List<?>) recentData(steps[1]).get("correctiveActionsGrid")).size());
	}
}
