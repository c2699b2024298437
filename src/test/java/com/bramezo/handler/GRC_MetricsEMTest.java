package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.Test;

public class GRC_MetricsEMTest {

	@Test
	public void savedBoxNumbersTheMetricsEngagementAndHandsItsStepsOn() throws Exception {
		start();
		template(56070, "GRC_MetricsEMParentHandler", "GRC_MetricsEMBoxHandler");
		template(56071, "GRC_MetricsEMChildHandler", null);
		template(56079, "GRC_MetricsEMTaskHandler", null);
		int parent = saveBox(6070, 56070, engagement("FDR Metrics", "Yes"), "6071:56071:Documents Requested",
				"6072:56071:Doc Submission and Review", "6073:56071:Sample Cases");
		BasicDBObject data = recentData(parent);
		String auditId = data.getString("audit_Id");
		assertTrue(auditId, auditId.matches("\\d{4}-EM-FDR-\\d+"));
		assertEquals(Arrays.asList("Documents Requested"), data.get("monitoringProgress"));
		assertEquals(Arrays.asList(thread(parent).getString("ownerId"), "bob@example.com", "cy@example.com"), data.get("stakeHolders"));
		int[] steps = children(parent);
		assertEquals(auditId, recentData(steps[2]).getString("audit_Id"));
		assertEquals(Arrays.asList("dan@example.com"), recentData(steps[1]).get("processNextStepUser"));
		assertEquals(Arrays.asList("Policy manual", "Claims log"), recentData(steps[1]).get("requestedDocumentInfo"));
		assertEquals("FDR Metrics", recentData(steps[2]).getString("process"));

		assertTrue(task(56079, parent, "EM Metrics Document Requests").matches("\\d{4}-TASK-\\d+"));
		assertEquals(Arrays.asList("Yet To Submit Documents Through Task"), recentData(parent).get("monitoringProgress"));
		assertTrue(((java.util.List<?>) recentData(parent).get("stakeHolders")).contains("eve@example.com"));
	}
}
