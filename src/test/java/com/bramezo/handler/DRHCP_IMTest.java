/*
 * Tests the investigation monitoring handlers end to end. A class-wide setup registers a parent
 * and box handler, a child handler and a task handler on three templates. Each test then saves a
 * box parent whose steps become child threads, and reads back what the handlers wrote into
 * recentData. The first test checks the numbering, month, creation alert and the values passed
 * down to the steps, then raises a document-request task and checks the parent's progress and
 * stakeholders. The second test seeds the CAPs step's grids in the thread collection, then submits
 * field work to see which deficiencies get a mapping row.
 */
package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DRHCP_IMTest {

	/**
	 * Runs once for the class, so both tests share one server and one set of templates. Only
	 * template 58020 is given a second handler name; the others pass null.
	 */
	@BeforeClass
	public static void templates() throws Exception {
		start();
		template(58020, "DRHCP_IMParentHandler", "DRHCP_IMBoxHandler");
		template(58021, "DRHCP_IMChildHandler", null);
		template(58029, "DRHCP_IMTaskHandler", null);
	}

	@Test
	public void savedBoxNumbersTheInvestigationAndHandsItsStepsOn() throws Exception {
		// The children come back from children() in the listed order, so index 0 is Documents
		// Requested and index 1 is Doc Submission and Review, whose next step is Sample Cases.
		int parent = saveBox(8020, 58020, engagement("Investigations", "Yes"), "8021:58021:Documents Requested",
				"8022:58021:Doc Submission and Review", "8023:58021:Sample Cases");
		BasicDBObject data = recentData(parent);
		String auditId = data.getString("audit_Id");
		// The id is four digits, then IM-INV-, then a number. The id is also passed as the
		// assertion message, so a mismatch shows the actual value.
		assertTrue(auditId, auditId.matches("\\d{4}-IM-INV-\\d+"));
		assertEquals("Mar, 2024", data.getString("monitoringMonth"));
		assertTrue(alerted("MONITORING CREATE NOTIFICATION", auditId));
		int[] steps = children(parent);
		assertEquals(auditId, recentData(steps[0]).getString("audit_Id"));
		assertEquals(Arrays.asList("bob@example.com"), recentData(steps[0]).get("assignedTo"));
		assertEquals(Arrays.asList("Sample Cases"), recentData(steps[1]).get("processNextStep"));
		assertEquals(Arrays.asList("Policy manual", "Claims log"), recentData(steps[1]).get("requestedDocumentInfo"));

		// A task on template 58029 under the parent gets a TASK-numbered id. It also moves the
		// parent's progress to waiting on task submission and adds a stakeholder.
		assertTrue(task(58029, parent, "IM Document Requests").matches("\\d{4}-TASK-\\d+"));
		assertEquals(Arrays.asList("Yet To Submit Documents Through Task"), recentData(parent).get("monitoringProgress"));
		assertTrue(((java.util.List<?>) recentData(parent).get("stakeHolders")).contains("eve@example.com"));
	}

	/**
	 * Builds one deficiency row in which only the number varies: condition CAR, not a duplicate
	 * and CAP required, each held in a one-element list.
	 */
	private static String deficiency(String number) {
		return "{\"deficiencyNo\":\"" + number + "\",\"conditionModal\":[\"CAR\"],\"duplicate\":[\"No\"],\"capRequired\":[\"Yes\"]}";
	}

	@Test
	public void submittedFieldWorkGivesEachNewDeficiencyItsCorrectiveAction() throws Exception {
		int parent = saveBox(8020, 58020, engagement("Investigations", "Yes"), "8025:58021:Field Work", "8026:58021:CAPs", "8027:58021:Validation");
		int[] steps = children(parent);
		// The CAPs step already holds an action and a mapping row for deficiency 11. Field work
		// listing 11 and 1 should therefore add a row only for 1, giving two rows, even though 1
		// is contained in 11.
		BasicDBObject grid = BasicDBObject.parse("{\"g\":[" + deficiency("11") + "],\"m\":[{\"slNo\":1,\"issueId\":\"\",\"capId\":\"\",\"defId\":\"11\"}]}");
		// Writes straight to the thread collection with no handler run, so these grids are the
		// step's only prior corrective action state.
		TestServer.mongo().update(new BasicDBObject("id", steps[1]), new BasicDBObject("$set", new BasicDBObject("recentData.correctiveActionsGrid", grid.get("g"))
				.append("recentData.correctiveActionsMappingGrid", grid.get("m"))), "thread");
		// Req 13021 is the reply call. finalSubmit true marks the field work as submitted, and
		// parentId and bramezoUID tie the form to its parent and its own thread.
		client.bramezo("req", "13021", "threadId", steps[0] + "", "bundleId", "8025", "templateId", "58021", "active", "true", "finalSubmit", "true",
				"data", "{\"recentData\":{\"parentId\":" + parent + ",\"bramezoUID\":" + steps[0] + ",\"deficiencyDetailsGrid\":[" + deficiency("11") + ","
				+ deficiency("1") + "]},\"configData\":{},\"documents\":[],\"dashboards\":[]}");
		assertEquals(2, ((BasicDBList) recentData(steps[1]).get("correctiveActionsMappingGrid")).size());
	}
}
