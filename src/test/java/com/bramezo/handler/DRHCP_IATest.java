package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		assertEquals("04-01-2024", recentData(steps[3]).getString("dateAuditStarted"));
		assertEquals(Arrays.asList("H1234"), recentData(steps[3]).get("auditContractType"));
		assertEquals("04-01-2024", recentData(steps[4]).getString("auditStartDate"));
		assertEquals("04-01-2024", recentData(steps[6]).getString("auditStartDate"));

		assertTrue(task(58006, parent, "Audit Document Requests").matches("\\d{4}-TASK-\\d+"));
		assertEquals(Arrays.asList("Yet To Submit Documents Through Task"), recentData(parent).get("auditProgress"));
		assertTrue(((java.util.List<?>) recentData(parent).get("stakeHolders")).contains("eve@example.com"));
	}
}
