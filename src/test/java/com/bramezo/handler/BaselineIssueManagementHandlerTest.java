/*
 * Saves an audit whose corrective action grid has two defect rows and then an issue that points
 * back to that audit. The test checks that the issue gets a numbered id, that only the grid row
 * whose defId matches the issue is filled with its id and status, and that an IssueCreation alert
 * carries the id. A second issue with its module switched off must still be numbered but must add
 * no alert.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaselineIssueManagementHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
	}

	@Test
	public void issueGetsAnIdIsMappedIntoItsAuditAndIsAnnounced() throws Exception {
		template("9401", "handlers", "BaselineIssueManagementHandler:post");
		// The same two-row grid is saved on both the audit and the issue, with rows told apart by
		// defId.
		String grid = "[{\"defId\":\"D1\"},{\"defId\":\"D2\"}]";
		int audit = save("9400", 8300, "{\"audit_Id\":\"AUD-9401\",\"correctiveActionsMappingGrid\":" + grid + "}");
		// issueOrigin matches the audit's audit_Id and originBundleId gives the audit's bundle,
		// and together they lead the handler to the audit.
		int issue = save("9401", 2042, "{\"issueName\":\"Late filing\",\"issueOrigin\":\"AUD-9401\",\"originBundleId\":\"8300\","
				+ "\"defId\":\"D2\",\"issueStatus\":\"Open\",\"correctiveActionsMappingGrid\":" + grid + "}");
		String issueId = recent(issue).getString("issue_Id");
		assertTrue(issueId.matches("\\d{4}-ISSUE-\\d+"));
		BasicDBList mapped = (BasicDBList) recent(audit).get("correctiveActionsMappingGrid");
		// Row 0 (defId D1) must stay untouched, while row 1 (defId D2, which matches the issue)
		// gets the issue's thread id and status.
		assertFalse(((BasicDBObject) mapped.get(0)).containsField("issueId"));
		assertEquals(issue, ((BasicDBObject) mapped.get(1)).getInt("issueId"));
		assertEquals("Open", ((BasicDBObject) mapped.get(1)).getString("capStatus"));
		JSONObject alert = alerts("IssueCreation").get(alerts("IssueCreation").size() - 1);
		assertEquals(issueId, alert.getJSONObject("recentData").getString("issue_Id"));
		// An issue whose module is switched off is numbered but not announced.
		int announced = alerts("IssueCreation").size();
		int quiet = save("9401", 2042, "{\"issueName\":\"Typo\",\"issueModuleRequired\":false}");
		assertTrue(recent(quiet).containsField("issue_Id"));
		assertEquals(announced, alerts("IssueCreation").size());
	}
}
