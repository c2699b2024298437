/*
 * Checks the appraisal parent and child handlers. An appraisal box with three steps gets a
 * year-prefixed id. Completing setup activates and assigns the self appraisal, adds the assignee
 * to the parent's stakeHolders and raises an assign alert. Completing the self appraisal activates
 * and assigns the team lead step. A second test checks that the active-process alert is absent
 * after isActiveProcess No and present once it is Yes.
 */
package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.alerts;
import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static com.bramezo.handler.TemplateThreads.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppraisalHandlersTest {

	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("appraisal@example.com");
		TemplateThreads.template("960101", new String[] { "AppraisalParentHandler" });
		TemplateThreads.template("960102", new String[] { "AppraisalChildHandler" });
	}

	@Test
	public void appraisalGetsAnIdAndItsSetupAssignsTheSelfAppraisal() throws Exception {
		// Steps by index: 0 Appraisal Setup, 1 Employee Self Appraisal, 2 Team Lead Review.
		int appraisal = threads.box(8200, "960101", "{\"employee\":\"Bob\"}", "960102",
				"Appraisal Setup", 8201, "Employee Self Appraisal", 8202, "Team Lead Review", 8203);
		assertTrue(recent(appraisal).getString("appraisal_Id").startsWith("2019-APPRAISAL-"));
		List<Integer> steps = steps(appraisal);

		// toBeActivated names step 1's id as a string, and assignToAuditee 21 becomes that step's
		// assignedTo.
		threads.update(steps.get(0), 8201, "960102", "{\"parentId\":" + appraisal + ",\"assignToAuditee\":[\"21\"],"
				+ "\"investigationStatus\":[\"Active\"],\"closureStatus\":[\"Not Started\"],\"toBeActivated\":\"" + steps.get(1) + "\"}", "{}");
		assertEquals(true, thread(steps.get(1)).getBoolean("active"));
		assertEquals(Arrays.asList("21"), recent(steps.get(1)).get("assignedTo"));
		assertTrue(((List<?>) recent(appraisal).get("stakeHolders")).contains("21"));
		assertEquals(1, alerts("APPRAISAL ASSIGN SELF", "\"threadId\":" + steps.get(1)).size());
		// The team lead step stays inactive until the self appraisal is updated.
		assertEquals(false, thread(steps.get(2)).getBoolean("active"));

		// assignToAuditObserver 22 becomes the team lead step's assignee.
		threads.update(steps.get(1), 8202, "960102", "{\"parentId\":" + appraisal + ",\"assignToAuditObserver\":[\"22\"],\"closureStatus\":[\"Active\"]}", "{}");
		assertEquals(true, thread(steps.get(2)).getBoolean("active"));
		assertEquals(Arrays.asList("22"), recent(steps.get(2)).get("assignedTo"));
	}

	@Test
	public void activeAppraisalProcessNotifiesOnlyWhenFirstMarkedYes() throws Exception {
		// A plain thread with no steps, so each update passes an empty childThreads config.
		int appraisal = threads.save(8200, "960101", "{\"employee\":\"Cy\"}");
		threads.update(appraisal, 8200, "960101", "{\"employee\":\"Cy\",\"isActiveProcess\":[\"No\"]}", "{\"childThreads\":[]}");
		// Alerts are matched by the type spelled APPREISAL and by this thread id.
		assertEquals(0, alerts("APPREISAL", "\"threadId\":" + appraisal).size());
		threads.update(appraisal, 8200, "960101", "{\"employee\":\"Cy\",\"isActiveProcess\":[\"Yes\"]}", "{\"childThreads\":[]}");
		assertEquals(1, alerts("APPREISAL", "\"threadId\":" + appraisal).size());
	}
}
