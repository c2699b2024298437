/*
 * Takes a policy draft through its review tasks and approval and checks its status at each point.
 * Each review task saved against the policy moves the draft to Review In Progress. The draft
 * reaches Review Completed only when every review task opened with an Open status is completed. An
 * approval task then leads to Approved and a policy status of New, and a general task gets a
 * numbered id. A second policy shows that a reviewer task saved without a status field does not
 * count toward completing the review.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaselinePolicyTaskHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
	}

	@Test
	public void policyIsReviewedByAllReviewersThenApproved() throws Exception {
		template("9501", "handlers", "BaselinePolicyTaskHandler:post");
		int policy = save("9500", 2028, "{\"policyTitle\":\"Gifts\",\"polDraftStatus\":\"Draft\"}");
		String task = "{\"parentId\":" + policy + ",\"polReviewTaskStatus\":\"Open\"}";
		// Both review tasks start with the Open status, so both must complete before the review is
		// done.
		int first = save("9501", 3031, task), second = save("9501", 3031, task);
		assertEquals("Review In Progress", recent(policy).getString("polDraftStatus"));
		assertTrue(recent(first).getString("polReviewTaskId").startsWith("PnP_Rev_Req_ID-"));
		reply(first, "{\"polReviewTaskStatus\":\"Completed\"}");
		// Completing one of the two reviewers leaves the draft still in review.
		assertEquals("Review In Progress", recent(policy).getString("polDraftStatus"));
		reply(second, "{\"polReviewTaskStatus\":\"Completed\"}");
		assertEquals("Review Completed", recent(policy).getString("polDraftStatus"));
		int approval = save("9501", 3032, "{\"parentId\":" + policy + ",\"policyApproveStatus\":\"Open\"}");
		assertEquals("Approval In Progress", recent(policy).getString("polDraftStatus"));
		reply(approval, "{\"policyApproveStatus\":\"Completed\"}");
		assertEquals("Approved", recent(policy).getString("polDraftStatus"));
		assertEquals(Arrays.asList("New"), recent(policy).get("policyStatus"));
		// A task saved on bundle 3033 against the approved policy gets an id of four digits, "PT"
		// and a number.
		assertTrue(recent(save("9501", 3033, "{\"parentId\":" + policy + "}")).getString("polGenTaskId").matches("\\d{4}-PT-\\d+"));
		assertFalse(alerts("DRHCP POLICY APPROVE COMPLETE").isEmpty());

		int other = save("9500", 2028, "{\"policyTitle\":\"Travel\",\"polDraftStatus\":\"Draft\"}");
		int reviewer = save("9501", 3031, "{\"parentId\":" + other + ",\"polReviewTaskStatus\":\"Open\"}");
		// This second reviewer task has no polReviewTaskStatus field at all.
		save("9501", 3031, "{\"parentId\":" + other + "}");
		reply(reviewer, "{\"polReviewTaskStatus\":\"Completed\"}");
		// Completing the one Open reviewer still leaves the draft in review, because the task
		// without a status is counted as not done.
		assertEquals("Review In Progress", recent(other).getString("polDraftStatus"));
	}
}
