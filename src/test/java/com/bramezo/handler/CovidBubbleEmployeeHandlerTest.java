/*
 * Inserts employee threads of bundle 9501 by hand and saves tasks, test orders and member records
 * through three handlers, then reads the employee's grids to see the rows they write. A task
 * reaches its employee through the assigned email: a vaccination task lands in vaccinationGrid and
 * a test task in covidTestReportGrid. Completing a test task copies its result into the row and
 * tags the order thread with the same orderId. An order and a member each add a single test row,
 * even when the member is replied to twice.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The COVID bubble: employees' task grids, test orders and member test tasks. */
public class CovidBubbleEmployeeHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7728", "handlers", "CovidBubbleEmployeeHandler:post");
		template("7729", "handlers", "linkageVBOrderTestHandler:post");
		template("7730", "handlers", "linkageVBCovidTaskHandler:post");
	}

	/**
	 * The employee starts with an empty covidTestReportGrid, so index 0 is the first row a handler
	 * adds there.
	 */
	private static int employee(int id, String email) {
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", id).append("bundleId", 9501).append("isTrash", false)
				.append("recentData", new BasicDBObject("emailId", email).append("covidTestReportGrid", new BasicDBList())));
		return id;
	}

	/**
	 * Throws if the grid is missing or has no row at that index.
	 */
	private static BasicDBObject row(int employee, String grid, int index) {
		return (BasicDBObject) ((BasicDBList) recent(employee).get(grid)).get(index);
	}

	@Test
	public void tasksAreRowsOfTheEmployeesGridsAndACompletedTestTagsItsOrder() throws Exception {
		int employee = employee(77280, "gus@example.com");
		int vaccination = save("7728", 9502, "{\"taskName\":\"COVID Vaccination Task\",\"taskType\":[\"covid_vaccination_task\"],"
				+ "\"assignedTo\":[\"gus@example.com\"],\"status\":[\"Open\"]}");
		int test = save("7728", 9502, "{\"taskName\":\"COVID Test Task\",\"taskType\":[\"covid_test_task\"],"
				+ "\"assignedTo\":[\"gus@example.com\"],\"status\":[\"Open\"],\"orderId\":\"ORD-7728\"}");
		assertTrue(recent(vaccination).getString("taskId").matches("2021-CV-Task-\\d+"));
		assertEquals(recent(vaccination).getString("taskId"), row(employee, "vaccinationGrid", 0).getString("taskId"));
		assertEquals("Open", row(employee, "covidTestReportGrid", 0).getString("status"));

		// The order thread is written directly with the same orderId as the test task, so
		// completing the task can find it by that id.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 77281).append("bundleId", 9503)
				.append("recentData", new BasicDBObject("taskName", "Order Test").append("orderId", "ORD-7728")));
		reply(test, "{\"status\":[\"Completed\"],\"result\":\"Negative\"}");
		assertEquals("Negative", row(employee, "covidTestReportGrid", 0).getString("result"));
		assertEquals(Arrays.asList("Test Kit Tagged"), recent(77281).get("status"));
	}

	@Test
	public void ordersAndMembersGetOneCovidTestTaskInTheEmployeesGrid() throws Exception {
		int employee = employee(77290, "hal@example.com");
		int order = save("7729", 9503, "{\"taskName\":\"Order Test\",\"assignedTo\":[\"hal@example.com\"],\"orderScheduleDate\":\"05-20-2026\",\"orgId\":\"1\"}");
		String orderId = recent(order).getString("orderId");
		assertTrue(orderId.matches("2021-order-test-\\d+"));
		assertEquals(orderId, row(employee, "covidTestReportGrid", 0).getString("orderId"));
		// The schedule date 05-20-2026, month first, is expected as an ISO instant at noon UTC,
		// 2026-05-20T12:00:00.000Z.
		assertEquals("2026-05-20T12:00:00.000Z", row(employee, "covidTestReportGrid", 0).getString("taskDueDateISODate"));

		int other = employee(77291, "ida@example.com");
		int member = save("7730", 9504, "{\"emailId\":\"ida@example.com\",\"memmberId\":\"MB-7730\",\"orgId\":\"1\"}");
		// Two replies with different symptoms must still leave a single grid row and a single
		// bundle 9502 task for the member's email.
		reply(member, "{\"symptoms\":[\"Fever\"]}");
		reply(member, "{\"symptoms\":[\"Cough\"]}");
		assertEquals(1, ((BasicDBList) recent(other).get("covidTestReportGrid")).size());
		assertEquals("MB-7730", row(other, "covidTestReportGrid", 0).getString("memberId"));
		assertEquals(1, TestServer.mongo().find(new BasicDBObject("bundleId", 9502).append("recentData.assignedTo", "ida@example.com"),
				null, null, -1, -1, "thread", null).size());
	}
}
