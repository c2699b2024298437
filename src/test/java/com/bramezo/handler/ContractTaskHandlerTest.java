/*
 * Follows a contract and its two tasks through the task handler. Tasks get a GC-TASK number and
 * dates as they move. The parent contract is expected to stay Distributed until every task is
 * submitted for review, turn Under GC Review when the last one is, and become Closed once a task
 * is completed, which raises one more contractTaskCompleted alert.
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

public class ContractTaskHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7710", "handlers", "ContractTaskHandler:post");
	}

	/**
	 * A full submission by the functional owner with blank implementation and contract statuses;
	 * the earlier reply carrying only taskStatus sets a submitted date but leaves the contract
	 * Distributed.
	 */
	private static final String SUBMIT = "{\"taskStatus\":\"Review In Progress\",\"submittedBy\":\"Submit\",\"modifiedBy\":\"Functional Owner\","
			+ "\"contratTskImpStatus\":\"\",\"contratTskcontrtStatus\":\"\"}";

	@Test
	public void contractMovesToReviewOnceEveryTaskIsSubmittedAndClosesWithATask() throws Exception {
		int contract = save("7711", 2032, "{\"contractName\":\"Globex\"}");
		int ops = save("7710", 6103, "{\"parentId\":" + contract + ",\"taskName\":\"Ops\"}");
		int finance = save("7710", 6103, "{\"parentId\":" + contract + ",\"taskName\":\"Finance\"}");
		assertTrue(recent(ops).getString("contTask_Id").matches("GC-TASK-\\d+"));
		reply(ops, "{\"taskStatus\":\"Review In Progress\"}");
		assertTrue(recent(ops).getString("contTaskSubmtdDate").matches("\\d{2}-\\d{2}-\\d{4}"));
		assertEquals("Distributed", recent(contract).getString("contractStatusGC"));
		// Both tasks saved under the contract are counted, whatever their status.
		assertEquals(2, recent(contract).getInt("taskCount"));

		reply(ops, SUBMIT);
		assertEquals("Distributed", recent(contract).getString("contractStatusGC"));
		assertTrue(recent(ops).getString("feedbackDate").matches("\\d{2}-\\d{2}-\\d{4}"));
		reply(finance, SUBMIT);
		assertEquals("Under GC Review", recent(contract).getString("contractStatusGC"));

		// The count is taken before the reply, so the check needs only one new alert and does not
		// depend on alerts already received.
		int completed = alerts("contractTaskCompleted").size();
		reply(finance, "{\"taskStatus\":\"Completed\",\"submittedBy\":\"Save\"}");
		assertEquals("Closed", recent(contract).getString("contractStatusGC"));
		assertEquals(completed + 1, alerts("contractTaskCompleted").size());
		assertTrue(recent(finance).getString("contTaskCompletedDate").matches("\\d{2}-\\d{2}-\\d{4}"));
	}
}
