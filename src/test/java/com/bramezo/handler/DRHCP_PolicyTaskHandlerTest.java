/*
 * Checks the policy task handler against a policy thread inserted directly with a Draft status.
 * Review tasks on bundle 3031 get PnP ids and move the policy to Review In Progress with a start
 * alert. A task on bundle 3033 of the same template gets a PT id instead. Replies set review tasks
 * to Completed, and the test checks when the policy reaches Review Completed.
 */
package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import org.junit.Test;

public class DRHCP_PolicyTaskHandlerTest {

	@Test
	public void policyTasksAreNumberedAndMoveThePolicyOn() throws Exception {
		start();
		template(53031, "DRHCP_PolicyTaskHandler", null);
		// Inserted straight into the thread collection with no handler run, so policy 53000 starts
		// with only bundle 3030 and a Draft status.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 53000).append("bundleId", 3030)
				.append("isTrash", false).append("recentData", new BasicDBObject("polDraftStatus", "Draft")));
		int first = save(3031, 53031, "{\"parentId\":53000,\"polReviewTaskStatus\":\"Open\"}");
		int second = save(3031, 53031, "{\"parentId\":53000,\"polReviewTaskStatus\":\"Open\"}");
		assertTrue(recentData(first).getString("polReviewTaskId").matches("PnP_Rev_Req_ID-\\d+"));
		assertEquals("Review In Progress", recentData(53000).getString("polDraftStatus"));
		assertTrue(alerted("DRHCP POLICY REVIEW START", "53000"));
		// Same template but bundle 3033, so the handler numbers this as a general policy task
		// rather than a review request.
		assertTrue(recentData(save(3033, 53031, "{\"parentId\":53000}")).getString("polGenTaskId").matches("\\d{4}-PT-\\d+"));

		// The review is complete only once every review task under the policy is.
		reply(first, 3031, 53031, "{\"parentId\":53000,\"bramezoUID\":" + first + ",\"polReviewTaskStatus\":\"Completed\"}");
		// One of the two review tasks is done, so the policy stays in review.
		assertEquals("Review In Progress", recentData(53000).getString("polDraftStatus"));
		reply(second, 3031, 53031, "{\"parentId\":53000,\"bramezoUID\":" + second + ",\"polReviewTaskStatus\":\"Completed\"}");
		assertEquals("Review Completed", recentData(53000).getString("polDraftStatus"));

		// A review task that has no status yet is not complete.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 53001).append("bundleId", 3030)
				.append("isTrash", false).append("recentData", new BasicDBObject("polDraftStatus", "Draft")));
		int done = save(3031, 53031, "{\"parentId\":53001,\"polReviewTaskStatus\":\"Open\"}");
		// This sibling is saved with no polReviewTaskStatus at all.
		save(3031, 53031, "{\"parentId\":53001}");
		reply(done, 3031, 53031, "{\"parentId\":53001,\"bramezoUID\":" + done + ",\"polReviewTaskStatus\":\"Completed\"}");
		assertEquals("Review In Progress", recentData(53001).getString("polDraftStatus"));
	}
}
