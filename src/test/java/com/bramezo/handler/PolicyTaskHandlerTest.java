/*
 * Drives the draft status of a policy thread, saved on template 7713 in bundle 2028, through
 * PolicyTaskHandler registered on template 7712. Review tasks (bundle 3031), approval tasks (3032)
 * and general tasks (3033) are saved with parentId pointing at the policy. After each save or
 * reply the test reads the policy's polDraftStatus to see which stage it has reached.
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

public class PolicyTaskHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7712", "handlers", "PolicyTaskHandler:post");
	}

	@Test
	public void policyIsReviewedWhenAllReviewsCompleteThenApproved() throws Exception {
		int policy = save("7713", 2028, "{\"policyTitle\":\"Travel\"}");
		String task = "{\"parentId\":" + policy + ",\"polReviewTaskStatus\":\"Open\"}";
		int first = save("7712", 3031, task), second = save("7712", 3031, task);
		// Review task ids take the form of four digits, -PR- and a number, such as 1234-PR-5.
		assertTrue(recent(first).getString("polReviewTaskId").matches("\\d{4}-PR-\\d+"));
		assertEquals("Review In Progress", recent(policy).getString("polDraftStatus"));

		// Alerts accumulate across tests, so the count is taken as a baseline and only the
		// increase is checked.
		int completed = alerts("policyReviewComplete").size();
		reply(first, "{\"polReviewTaskStatus\":\"Completed\"}");
		// One completed review out of two does not move the policy on.
		assertEquals("Review In Progress", recent(policy).getString("polDraftStatus"));
		assertEquals(completed + 1, alerts("policyReviewComplete").size());
		// a status completed in other case is announced, but the parent counts exact "Completed" only
		reply(second, "{\"polReviewTaskStatus\":\"completed\"}");
		assertEquals(completed + 2, alerts("policyReviewComplete").size());
		assertEquals("Review In Progress", recent(policy).getString("polDraftStatus"));
		// Once both reviews are at exact Completed, the policy moves to Review Completed.
		reply(second, "{\"polReviewTaskStatus\":\"Completed\"}");
		assertEquals("Review Completed", recent(policy).getString("polDraftStatus"));

		// Saving an approval task moves the policy to Approval In Progress, and completing it
		// moves the policy to Approved.
		int approval = save("7712", 3032, "{\"parentId\":" + policy + ",\"policyApproveStatus\":\"Open\"}");
		assertEquals("Approval In Progress", recent(policy).getString("polDraftStatus"));
		reply(approval, "{\"policyApproveStatus\":\"Completed\"}");
		assertEquals("Approved", recent(policy).getString("polDraftStatus"));
		int general = save("7712", 3033, "{\"parentId\":" + policy + ",\"polTaskStatus\":\"Open\"}");
		assertTrue(recent(general).getString("polGenTaskId").matches("\\d{4}-PT-\\d+"));
	}

	@Test
	public void aReviewWithoutStatusKeepsThePolicyInReview() throws Exception {
		int policy = save("7713", 2028, "{\"policyTitle\":\"Leave\"}");
		int first = save("7712", 3031, "{\"parentId\":" + policy + ",\"polReviewTaskStatus\":\"Open\"}");
		// This second review has no status field, so it never counts as completed and the policy
		// stays in review after the first one completes.
		save("7712", 3031, "{\"parentId\":" + policy + "}");
		reply(first, "{\"polReviewTaskStatus\":\"Completed\"}");
		assertEquals("Review In Progress", recent(policy).getString("polDraftStatus"));
	}
}
