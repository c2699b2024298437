package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.Test;

public class DRHCP_IMTest {

	@Test
	public void savedBoxNumbersTheInvestigationAndHandsItsStepsOn() throws Exception {
		start();
		template(58020, "DRHCP_IMParentHandler", "DRHCP_IMBoxHandler");
		template(58021, "DRHCP_IMChildHandler", null);
		template(58029, "DRHCP_IMTaskHandler", null);
		int parent = saveBox(8020, 58020, engagement("Investigations", "Yes"), "8021:58021:Documents Requested",
				"8022:58021:Doc Submission and Review", "8023:58021:Sample Cases");
		BasicDBObject data = recentData(parent);
		String auditId = data.getString("audit_Id");
		assertTrue(auditId, auditId.matches("\\d{4}-IM-INV-\\d+"));
		assertEquals("Mar, 2024", data.getString("monitoringMonth"));
		assertTrue(alerted("MONITORING CREATE NOTIFICATION", auditId));
		int[] steps = children(parent);
		assertEquals(auditId, recentData(steps[0]).getString("audit_Id"));
		assertEquals(Arrays.asList("bob@example.com"), recentData(steps[0]).get("assignedTo"));
		assertEquals(Arrays.asList("Sample Cases"), recentData(steps[1]).get("processNextStep"));
		assertEquals(Arrays.asList("Policy manual", "Claims log"), recentData(steps[1]).get("requestedDocumentInfo"));

		assertTrue(task(58029, parent, "IM Document Requests").matches("\\d{4}-TASK-\\d+"));
		assertEquals(Arrays.asList("Yet To Submit Documents Through Task"), recentData(parent).get("monitoringProgress"));
		assertTrue(((java.util.List<?>) recentData(parent).get("stakeHolders")).contains("eve@example.com"));
	}
}
