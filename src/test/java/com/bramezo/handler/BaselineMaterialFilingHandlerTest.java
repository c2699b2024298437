/*
 * Checks that a material filing and its tasks each receive a numbered id of their own shape. Tasks
 * saved with the filing as parent raise its taskCount. The completion alert must be sent only when
 * a task reaches Completed. The two templates hold the filing handler and the task handler.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaselineMaterialFilingHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
	}

	@Test
	public void filingAndItsTasksGetIdsAndACompletedTaskIsAnnounced() throws Exception {
		template("9301", "handlers", "BaselineMaterialFilingHandler:post");
		template("9302", "handlers", "BaselineMaterialFilingTaskHandler:post");
		// The filing's id is expected as four digits, "MF" and a number.
		int filing = save("9301", 2047, "{\"filingName\":\"Q1 flyers\",\"inventoryNotifyCheckboxGrp\":[\"notify\"]}");
		assertTrue(recent(filing).getString("materialFilingID").matches("\\d{4}-MF-\\d+"));
		// Two tasks with the same parent must receive different task ids and raise the filing's
		// taskCount to 2.
		int flyer = save("9302", 2048, "{\"parentId\":" + filing + "}"), brochure = save("9302", 2048, "{\"parentId\":" + filing + "}");
		assertTrue(recent(flyer).getString("reportFilingTaskID").matches("\\d{4}-MF-TASK-\\d+"));
		assertNotEquals(recent(flyer).getString("reportFilingTaskID"), recent(brochure).getString("reportFilingTaskID"));
		assertEquals(2, recent(filing).getInt("taskCount"));
		// The count is taken before the replies, so growth by one means the In Progress reply
		// added no alert and Completed added exactly one.
		int completed = alerts("REPORT TASK COMPLETION").size();
		reply(flyer, "{\"taskStatus\":\"In Progress\"}");
		reply(flyer, "{\"taskStatus\":\"Completed\"}");
		assertEquals(completed + 1, alerts("REPORT TASK COMPLETION").size());
	}
}
