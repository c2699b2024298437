/*
 * Checks that saving tasks against a contract marks the contract distributed and counts the tasks.
 * Each task must get an id, and that id must appear in its assignment alert. Later status replies
 * on a task must stamp a completion or submission date, and a completed task must be announced by
 * its thread id.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaselineContractTaskHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
	}

	@Test
	public void assignedTasksDistributeTheContractAndCarryTheIdTheirAlertNames() throws Exception {
		template("9601", "handlers", "BaselineContractTaskHandler:post");
		// Template 9600 has no handler registered in this test, so the contract is a plain parent
		// record.
		int contract = save("9600", 2032, "{\"contractName\":\"Globex\"}");
		int first = save("9601", 6103, "{\"parentId\":" + contract + "}");
		int second = save("9601", 6103, "{\"parentId\":" + contract + "}");
		assertEquals("Distributed", recent(contract).getString("contractStatusGC"));
		// Two tasks saved against the contract give a taskCount of 2.
		assertEquals(2, recent(contract).getInt("taskCount"));
		List<JSONObject> assigned = alerts("contractTaskAssigned");
		// With one assignment alert per task save, the second-to-last alert belongs to the first
		// task.
		String announced = assigned.get(assigned.size() - 2).getJSONObject("recentData").getString("contTask_Id");
		assertEquals(recent(first).getString("contTask_Id"), announced);
		reply(first, "{\"taskStatus\":\"Completed\"}");
		// Completing a task stamps a completion date in the two-digit, two-digit, four-digit
		// shape; moving a task to review stamps a submission date instead.
		assertTrue(recent(first).getString("contTaskCompletedDate").matches("\\d{2}-\\d{2}-\\d{4}"));
		reply(second, "{\"taskStatus\":\"Review In Progress\"}");
		assertTrue(recent(second).getString("contTaskSubmtdDate").matches("\\d{2}-\\d{2}-\\d{4}"));
		// The latest completion alert must name the first task by its bramezoUID, which is its
		// thread id.
		assertEquals(first, alerts("contractTaskCompleted").get(alerts("contractTaskCompleted").size() - 1)
				.getJSONObject("recentData").getInt("bramezoUID"));
	}
}
