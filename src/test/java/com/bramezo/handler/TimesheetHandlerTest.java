/*
 * Checks that saving a thread under template 7731 runs TimesheetHandler as a post handler, which
 * makes the submitter the only stakeholder and opens a linked review thread. The start method
 * registers the template once through HandleExecutorTest's shared client. The test then saves one
 * timesheet and reads both the saved thread and the derived review thread straight from Mongo.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static com.bramezo.handler.HandleExecutorTest.thread;
import static org.junit.Assert.assertEquals;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimesheetHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7731", "handlers", "TimesheetHandler:post");
	}

	@Test
	public void timesheetGetsItsSubmitterAsStakeholderAndAReviewThread() throws Exception {
		int timesheet = save("7731", 6004, "{\"timeSheetProject\":[\"Apollo\"],\"timeSheetResourceName\":[\"Ann\"],"
				+ "\"timesheetDate\":\"05-04-2026\",\"timesheetHours\":\"7\",\"timesheetAccomplishments\":\"Specs\"}");
		// The stakeholder list must equal a one-element list holding the thread's ownerId, so any
		// extra stakeholder fails the assertion.
		assertEquals(Arrays.asList(thread(timesheet).getString("ownerId")), recent(timesheet).get("stakeHolders"));
		// The review thread is located by bundle 6005 plus a recentData.timeSheetId that points
		// back at the saved timesheet.
		BasicDBObject review = TestServer.mongo().findOne(new BasicDBObject("bundleId", 6005).append("recentData.timeSheetId", timesheet), "thread");
		BasicDBObject reviewData = (BasicDBObject) review.get("recentData");
		assertEquals(Arrays.asList("Apollo"), reviewData.get("timeSheetReviewProject"));
		assertEquals("7", reviewData.getString("timeSheetReviewHours"));
		// The review's recentData.bramezoUID must mirror the review thread's own id.
		assertEquals(review.getInt("id"), reviewData.getInt("bramezoUID"));
		assertEquals(600005, review.getInt("templateId"));
	}
}
