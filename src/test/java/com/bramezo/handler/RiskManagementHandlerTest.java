/*
 * Follows RiskManagementHandler, registered on template 7720 for both risks (bundle 2003) and
 * their tasks (bundle 2004). The risk's riskStatus moves from Pending through Revisions and Under
 * Review to Closed as task reviews and closures arrive. A change to the risk's level is also
 * copied to its tasks.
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

public class RiskManagementHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7720", "handlers", "RiskManagementHandler:post");
	}

	@Test
	public void riskFollowsTheReviewsOfItsTasksAndClosesWithTheLast() throws Exception {
		int risk = save("7720", 2003, "{\"riskTitle\":\"Vendor lock-in\",\"riskLevel\":\"High\"}");
		assertTrue(recent(risk).getString("RiskID").matches("\\d{4}-RISK-\\d+"));
		int first = save("7720", 2004, "{\"parentId\":" + risk + ",\"status\":[\"Open\"]}");
		int second = save("7720", 2004, "{\"parentId\":" + risk + ",\"status\":[\"Open\"]}");
		assertTrue(recent(first).getString("task_Id").matches("\\d{4}-TASK-\\d+"));
		// While its tasks are Open, the risk stays Pending.
		assertEquals("Pending", recent(risk).getString("riskStatus"));

		// A new riskLevel on the risk is copied into its tasks.
		reply(risk, "{\"riskLevel\":\"Medium\"}");
		assertEquals("Medium", recent(second).getString("riskLevel"));

		// With checkMandatory set, one reject among the reviews gives Revisions; when every review
		// is Accept, the risk goes Under Review.
		reply(first, "{\"checkMandatory\":true,\"reviewMitigationGrid\":[{\"review\":\"Accept\"},{\"review\":\"reject\"}]}");
		assertEquals("Revisions", recent(risk).getString("riskStatus"));
		reply(first, "{\"checkMandatory\":true,\"reviewMitigationGrid\":[{\"review\":\"Accept\"}]}");
		assertEquals("Under Review", recent(risk).getString("riskStatus"));

		int closed = alerts("RISKTASKCLOSED").size();
		reply(first, "{\"status\":[\"Closed\"]}");
		// Closing one of the two tasks leaves the risk Under Review; closing the second closes the
		// risk and raises a single RISKTASKCLOSED alert.
		assertEquals("Under Review", recent(risk).getString("riskStatus"));
		reply(second, "{\"status\":[\"Closed\"]}");
		assertEquals("Closed", recent(risk).getString("riskStatus"));
		assertEquals(closed + 1, alerts("RISKTASKCLOSED").size());
	}
}
