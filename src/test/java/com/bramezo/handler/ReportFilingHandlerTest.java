/*
 * Checks ReportFilingHandler on template 7718 (bundle 2045) and ReportFilingTaskHandler on
 * template 7719 (bundle 2046). Filings and tasks get numbered ids, and each task raises its
 * parent's taskCount. Alert counts read before and after each save show which saves are announced.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Report filings and their tasks. */
public class ReportFilingHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7718", "handlers", "ReportFilingHandler:post");
		template("7719", "handlers", "ReportFilingTaskHandler:post");
	}

	@Test
	public void filingsAndTasksAreNumberedAndAnnouncedWhenTheFilingAsksForIt() throws Exception {
		// Baselines, since alerts from earlier tests stay in the list.
		int created = alerts("REPORT INVENTORY CREATION").size(), tasks = alerts("REPORT TASK CREATION").size();
		int filing = save("7718", 2045, "{\"reportName\":\"Q1\",\"inventoryNotifyCheckboxGrp\":[\"checked\"]}");
		// Q2 has no inventoryNotifyCheckboxGrp, so only Q1's creation is announced: created + 1.
		int quiet = save("7718", 2045, "{\"reportName\":\"Q2\"}");
		assertTrue(recent(filing).getString("reportFilingID").matches("\\d{4}-RF-\\d+"));
		assertEquals(created + 1, alerts("REPORT INVENTORY CREATION").size());

		int task = save("7719", 2046, "{\"parentId\":" + filing + ",\"taskStatus\":\"Open\"}");
		save("7719", 2046, "{\"parentId\":" + filing + ",\"taskStatus\":\"Open\"}");
		save("7719", 2046, "{\"parentId\":" + quiet + ",\"taskStatus\":\"Open\"}");
		assertTrue(recent(task).getString("reportFilingTaskID").matches("\\d{4}-RF-TASK-\\d+"));
		// Counts are kept per parent: two tasks under Q1 and one under Q2.
		assertEquals(2, recent(filing).getInt("taskCount"));
		assertEquals(1, recent(quiet).getInt("taskCount"));
		// Three tasks were saved but only two creation alerts follow, matching the two tasks under
		// the filing that asked for notices.
		assertEquals(tasks + 2, alerts("REPORT TASK CREATION").size());

		int completed = alerts("REPORT TASK COMPLETION").size();
		// Completing a task raises one REPORT TASK COMPLETION alert.
		reply(task, "{\"taskStatus\":\"Completed\"}");
		assertEquals(completed + 1, alerts("REPORT TASK COMPLETION").size());
	}
}
