/*
 * Checks the issue management post handler on template 7708 along two paths. One path saves a new
 * issue that numbers itself, links back to a seeded audit thread and opens a CAP thread. The other
 * sends replies that move a pending comment into the comment grid and push the status to a seeded
 * source thread and a seeded CAP thread. Each test seeds its related threads directly in Mongo
 * before saving, and counts alerts before and after so earlier tests do not skew the result.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class issueManagementHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7708", "handlers", "issueManagementHandler:post");
	}

	@Test
	public void issueIsNumberedLinkedToItsAuditAndOpensItsCap() throws Exception {
		// Seeds the audit thread 77080 that the request's otherInfo.childId names, so the handler
		// has a thread to write the issue link back onto.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 77080).append("bundleId", 8300)
				.append("isTrash", false).append("recentData", new BasicDBObject("audit_Id", "AUD-7708")));
		// The count is taken before the save, so the later check proves exactly one new
		// IssueCreation alert whatever earlier tests sent.
		int created = alerts("IssueCreation").size();
		// With capRequired set to "Yes" and a capRequiredData title, the test expects a CAP thread
		// to be created in bundle 8100 that carries both the CAP title and the issue name.
		int issue = new JSONObject(HandleExecutorTest.client().bramezo("req", "1202", "bundleId", "2042",
				"template", "{\"id\":\"7708\",\"name\":\"Issue\",\"infoData\":{\"issueName\":\"Unsigned consent\",\"issueStatus\":\"Open\","
						+ "\"dateIssueStarted\":\"01-02-2026\",\"capRequired\":\"Yes\"}}",
				"otherInfo", "{\"childId\":\"77080\"}", "capRequiredData", "{\"capTitle\":\"Consent fix\"}",
				"boxDetails", "{\"childDetails\":[{\"bundleId\":\"8102\",\"templateId\":\"7709\",\"templateName\":\"Step\","
						+ "\"displayName\":\"Plan\"}],\"dataAttribute\":{},\"replicationConfig\":{}}")).getInt("threadId");
		String issueId = recent(issue).getString("issue_Id");
		// An id such as 1234-ISSUE-17 matches: four digits, the literal "-ISSUE-", then one or
		// more digits.
		assertTrue(issueId.matches("\\d{4}-ISSUE-\\d+"));
		assertEquals(created + 1, alerts("IssueCreation").size());
		// The audit thread has to receive both back links: the issue's thread id and its textual
		// issue id.
		assertEquals(issue, recent(77080).getInt("issueThreadId"));
		assertEquals(issueId, recent(77080).getString("issueId"));
		BasicDBObject cap = (BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("bundleId", 8100)
				.append("recentData.issue_Id", issueId), "thread").get("recentData");
		assertEquals("Consent fix", cap.getString("capTitle"));
		assertEquals("Unsigned consent", cap.getString("issueName"));
	}

	@Test
	public void updatesLogCommentsAndReachTheSourceAndItsCaps() throws Exception {
		// Seeds a source thread 77081 and a CAP thread 77082 so that the reply below has real
		// targets for its status copy.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 77081).append("bundleId", 8004)
				.append("isTrash", false).append("recentData", new BasicDBObject("title", "Source")));
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 77082).append("bundleId", 8100)
				.append("isTrash", false).append("recentData", new BasicDBObject("capTitle", "Old")));
		int issue = HandleExecutorTest.save("7708", 2042, "{\"issueName\":\"Late filing\",\"issueStatus\":\"Open\"}");
		// The CAP alert count is taken before the reply, so the check afterwards measures the
		// reply's own alerts.
		int assigned = alerts("CAP").size();
		// A single reply carries a pending comment, an empty grid, a source id and one CAP id, and
		// this exercises every follow-up step at once.
		reply(issue, "{\"issueStatus\":\"In Progress\",\"commentsOnIssueDetails\":\"Please attach the log\",\"issueDtlsCommentsGrid\":[],"
				+ "\"isValidIssue\":[\"Yes\"],\"sourceId\":\"77081\",\"capInfoForIssueSection\":[{\"capId\":\"77082\"}]}");
		BasicDBList comments = (BasicDBList) recent(issue).get("issueDtlsCommentsGrid");
		// The pending comment becomes the first grid row, stored under
		// commentDetails_issueDtlsComments.
		assertEquals("Please attach the log", ((BasicDBObject) comments.get(0)).getString("commentDetails_issueDtlsComments"));
		// Once the comment has moved into the grid, the pending comment field is emptied.
		assertEquals("", recent(issue).getString("commentsOnIssueDetails"));
		assertEquals("In Progress", recent(77081).getString("issueStatus"));
		assertEquals("In Progress", recent(77082).getString("issueStatus"));
		assertEquals(assigned + 1, alerts("CAP").size());
		// a CAP that no longer exists does not stop the update
		reply(issue, "{\"issueStatus\":\"Closed\",\"capInfoForIssueSection\":[{\"capId\":\"77089\"}]}");
		// The second reply names no sourceId, so the Closed status reaching 77081 depends on the
		// source id kept from the first reply.
		assertEquals("Closed", recent(77081).getString("issueStatus"));
	}
}
