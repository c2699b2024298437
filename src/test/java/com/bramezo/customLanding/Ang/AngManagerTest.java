/*
 * Drives the Ang request handlers end to end against a running TestServer: each test seeds
 * documents into the thread collection with insert, calls a numbered service through the shared
 * signed-in client, and checks either the JSON answer or the stored documents read back with
 * recentData. The json, insert and recentData helpers are package-visible statics, and
 * CaseAndTaskReAssignmentTest imports them. All tests share one database, so each test seeds its
 * own thread ids, which keeps a lookup by id from meeting another test's documents.
 */
package com.bramezo.customLanding.Ang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AngManagerTest {

	/**
	 * One session for the whole class; tests that need another account or a fresh session sign in
	 * a new Client instead of reusing this one.
	 */
	private static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("ang@example.com", "pw", true);
	}

	/** JSON written with single quotes. */
	static String json(String text) {
		// Turns every single quote into a double quote, so {'a': 'b'} becomes {"a": "b"}; a value
		// written this way cannot itself contain an apostrophe.
		return text.replace('\'', '"');
	}

	static void insert(String json) {
		// BasicDBObject.parse reads the relaxed shell syntax the callers use, with unquoted keys
		// and single-quoted strings, so those strings need no pass through json.
		TestServer.mongo().insertIntoCollection("thread", BasicDBObject.parse(json));
	}

	static BasicDBObject recentData(int id) {
		// findOne answers with an empty object when nothing matches, as the letter test checks
		// with isEmpty, so for a missing id get returns null and this method yields null rather
		// than throwing.
		return (BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("id", id), "thread").get("recentData");
	}

	@Test
	public void boxRecentDataJoinsMemberParentAndChildren() throws Exception {
		// Parent 8500 maps child bundle ids 6124 and 6125 to threads 8501 and 8502 through
		// childBundleThreadDetails; 8503 is not a child but carries the same member_id, and the
		// member's first name in the answer can only come from it.
		insert("{id: 8500, bundleId: 6101, boxId: 161, isTrash: false, recentData: {member_id: 'M8500', caseType: 'Standard Grievance'},"
				+ " configData: {childThreads: [{id: '8501', bundleId: '6124'}, {id: '8502', bundleId: '6125'}], childBundleThreadDetails: {'6124': 8501, '6125': 8502}}}");
		insert("{id: 8501, bundleId: 6124, isTrash: false, recentData: {representative: 'Bo'}}");
		insert("{id: 8502, bundleId: 6125, isTrash: false, recentData: {resolution: 'Refund'}}");
		insert("{id: 8503, bundleId: 6132, isTrash: false, recentData: {member_id: 'M8500', memberFirstName: 'Cy'}}");
		JSONObject data = new JSONObject(client.bramezo("req", "100001", "id", "8500")).getJSONObject("data");
		assertEquals("Cy", data.getString("memberFirstName"));
		assertEquals("Standard Grievance", data.getString("caseType"));
		assertEquals("Bo", data.getString("representative"));
		assertEquals("Refund", data.getString("resolution"));
		assertEquals(161, data.getInt("boxId"));
		// configData comes back as an array with one entry per childThreads item, two here, not as
		// the stored object.
		assertEquals(2, data.getJSONArray("configData").length());

		// a parent that names its member under memberId
		insert("{id: 8504, bundleId: 6101, boxId: 161, isTrash: false, recentData: {memberId: 'M8500'}, configData: {childBundleThreadDetails: {}}}");
		// Here childBundleThreadDetails is empty, so no child is joined, yet member thread 8503,
		// which stores member_id, is still found from the parent's memberId.
		assertEquals("Cy", new JSONObject(client.bramezo("req", "100001", "id", "8504")).getJSONObject("data").getString("memberFirstName"));
	}

	@Test
	public void letterApiAnswersAreHandedBack() throws Exception {
		JSONObject letter = new JSONObject(client.bramezo("req", "100005", "docData", json("{'memberName': 'Cy Doe'}")));
		assertTrue(letter.getBoolean("success"));
		assertTrue(letter.getString("htmlString").contains("Cy Doe"));
		// Both operation types give a path whose file name starts with the pythonReqId and a
		// hyphen, so ack-sync gives a name beginning "ack-sync-".
		for (String operation : new String[] { "sync", "async" }) {
			JSONObject answer = new JSONObject(client.bramezo("req", "100020", "docData",
					json("{'memberName': 'Di Roe', 'pythonReqId': 'ack-" + operation + "', 'operationType': '" + operation + "'}")));
			assertTrue(new File(answer.getString("path")).getName().startsWith("ack-" + operation + "-"));
		}
		JSONObject noRequest = new JSONObject(client.bramezo("req", "100020", "docData", json("{'memberName': 'Di Roe'}")));
		assertFalse(noRequest.getBoolean("success"));
		assertEquals("Python Req Id Not Found", noRequest.getString("result"));
	}

	@Test
	public void letterDetailsAreStoredOnlyForAGeneratedLetter() throws Exception {
		// Three format slots: the success flag, the docData id that becomes the upload_conf id,
		// and the sourceThreadId stored with the letter thread.
		String letter = "{'success': %s, 'threadData': {'docData': {'id': '%s', 'fileName': 'ack.html'}, 'letterData': {'bundleId': 557,"
				+ " 'templateId': 5570, 'templateName': 'LetterTemplate', 'ownerId': '1', 'ownerName': 'Ann Lee', 'infoData': {'sourceThreadId': %s}}}}";
		new TestServer.Client().signIn("letters@example.com", "pw", true).bramezo("req", "100006", "pythonResponse", json(String.format(letter, "true", "8511.html", "8510")));
		new TestServer.Client().signIn("letters@example.com", "pw", true).bramezo("req", "100006", "pythonResponse", json(String.format(letter, "false", "8513.html", "8512")));
		// Only the successful answer is stored, as a bundle 557 thread keyed by sourceThreadId
		// 8510 that carries the owner and template names from letterData; the failed one leaves
		// neither a thread nor an upload_conf entry.
		BasicDBObject stored = TestServer.mongo().findOne(new BasicDBObject("bundleId", 557).append("recentData.sourceThreadId", 8510), "thread");
		assertEquals("Ann Lee", stored.getString("ownerName"));
		assertEquals("LetterTemplate", stored.getString("templateName"));
		assertFalse(TestServer.mongo().findOne(new BasicDBObject("id", "8511.html"), "upload_conf").isEmpty());
		assertTrue(TestServer.mongo().findOne(new BasicDBObject("id", "8513.html"), "upload_conf").isEmpty());
		assertTrue(TestServer.mongo().findOne(new BasicDBObject("recentData.sourceThreadId", 8512), "thread").isEmpty());
	}

	@Test
	public void copiedCaseGetsNewIdsAndItsRelatedThreadsPointAtBoth() throws Exception {
		// Case 8520 has two children pointing back through parentId, and two more threads point at
		// it: 8523 through sourceThreadId and 8524 through parentThreadId.
		insert("{id: 8520, bundleId: 6101, templateId: 61010, templateName: 'GrievanceTemplate', boxId: 161, isTrash: false,"
				+ " recentData: {grievanceId: 'GRV_2025_000042', member_id: 'M8520', isCompleted: true},"
				+ " configData: {childThreads: [{id: '8521', bundleId: '6124'}, {id: '8522', bundleId: '6125'}]}}");
		insert("{id: 8521, bundleId: 6124, templateId: 61240, templateName: 'Representative', recentData: {parentId: 8520, memberId: 'M8520', representativeName: 'Bo', isCompleted: true}}");
		insert("{id: 8522, bundleId: 6125, templateId: 61250, templateName: 'Resolution', recentData: {parentId: 8520, resolution: 'Refund'}}");
		insert("{id: 8523, bundleId: 557, recentData: {bramezoUID: 8523, sourceThreadId: 8520}}");
		insert("{id: 8524, bundleId: 6116, recentData: {bramezoUID: 8524, parentThreadId: 8520}}");
		JSONObject answer = new JSONObject(client.bramezo("req", "100007", "id", "8520", "bundleId", "6101")).getJSONObject("data");
		int clone = answer.getInt("cloneThreadId");
		BasicDBObject copy = recentData(clone);
		// The copy gets a fresh grievanceId for the current year with a six-digit counter, keeps
		// the old id as referenceCase and starts again with isCompleted false.
		assertTrue(copy.getString("grievanceId").matches("GRV_" + Calendar.getInstance().get(Calendar.YEAR) + "_\\d{6}"));
		assertEquals("GRV_2025_000042", copy.getString("referenceCase"));
		assertFalse(copy.getBoolean("isCompleted"));
		BasicDBObject children = (BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("id", clone), "thread").get("configData");
		BasicDBObject details = (BasicDBObject) children.get("childBundleThreadDetails");
		BasicDBObject representative = recentData(details.getInt("6124"));
		// The copied child, found through the clone's childBundleThreadDetails keyed by bundle id
		// as a string, points at the clone, keeps memberId and loses representativeName.
		assertEquals(clone, representative.getInt("parentId"));
		assertEquals("M8520", representative.getString("memberId"));
		assertFalse(representative.containsField("representativeName"));
		assertEquals("Refund", recentData(details.getInt("6125")).getString("resolution"));
		// Each related thread now holds a list of the original id followed by the clone's, e.g.
		// [8520, clone]; the original lists its copies under copiedCaseThreadIds.
		assertEquals("[8520, " + clone + "]", recentData(8523).get("sourceThreadId").toString());
		assertEquals("[8520, " + clone + "]", recentData(8524).get("parentThreadId").toString());
		assertEquals("[" + clone + "]", recentData(8520).get("copiedCaseThreadIds").toString());

		insert("{id: 8525, bundleId: 1701, templateId: 17010, templateName: 'CTM', boxId: 170, isTrash: false, recentData: {appealId: 'CTM_2025_000007'}, configData: {childThreads: []}}");
		int ctm = new JSONObject(client.bramezo("req", "100007", "id", "8525", "bundleId", "1701")).getJSONObject("data").getInt("cloneThreadId");
		// substring(9) skips the three-letter prefix, the four-digit year and both underscores,
		// leaving the six-digit counter of the new aplGrvId, which must parse to a non-zero
		// number.
		assertNotEquals(0, Integer.parseInt(recentData(ctm).getString("aplGrvId").substring(9)));
	}

	@Test
	public void regulatoryDueDateReachesTheTasksAndTheirCase() throws Exception {
		insert("{id: 8530, bundleId: 6101, recentData: {caseType: 'Standard Grievance'}}");
		insert("{id: 8531, bundleId: 6130, recentData: {parentThreadId: 8530, taskName: 'Review'}}");
		insert("{id: 8532, bundleId: 6130, recentData: {parentThreadId: 8530, taskName: 'Resolve'}}");
		// Service 100014 writes the ISO due date to case 8530 and to each thread of taskBundleId
		// 6130 whose parentThreadId names it.
		assertTrue(new JSONObject(client.bramezo("req", "100014", "parentThreadId", "8530", "taskBundleId", "6130",
				"regulatoryDuedateWizard", "Mon, 05 Jan 2026 10:00:00 GMT", "regulatoryDuedateWizardISODate", "2026-01-05T10:00:00.000Z")).getBoolean("success"));
		for (int id : new int[] { 8530, 8531, 8532 })
			assertEquals("2026-01-05T10:00:00.000Z", recentData(id).getString("regulatoryDuedateWizardISODate"));
		// With an empty regulatoryDuedateWizard the call fails and the earlier ISO date stays on
		// the tasks, even though a new ISO value was sent.
		assertFalse(new JSONObject(client.bramezo("req", "100014", "parentThreadId", "8530", "taskBundleId", "6130",
				"regulatoryDuedateWizard", "", "regulatoryDuedateWizardISODate", "2026-02-05T10:00:00.000Z")).getBoolean("success"));
		assertEquals("2026-01-05T10:00:00.000Z", recentData(8531).getString("regulatoryDuedateWizardISODate"));
	}

	@Test
	public void bundleDataIsUpdatedByTheGivenMatch() throws Exception {
		insert("{id: 8540, bundleId: 6230, recentData: {status: 'Open'}}");
		insert("{id: 8541, bundleId: 6230, recentData: {status: 'Open'}}");
		// Service 100022 applies updateObj to every thread matching matchObj, both threads of
		// bundle 6230 here and not just the first.
		assertTrue(new JSONObject(client.bramezo("req", "100022", "matchObj", json("{'bundleId': 6230}"),
				"updateObj", json("{'recentData.status': 'Closed'}"), "upSert", "false")).getBoolean("success"));
		assertEquals("Closed", recentData(8540).getString("status"));
		assertEquals("Closed", recentData(8541).getString("status"));
		// A matchObj that is not valid JSON makes the service answer success false with a message
		// starting "Failed to Update the Records".
		JSONObject bad = new JSONObject(client.bramezo("req", "100022", "matchObj", "{bundle", "updateObj", "{}"));
		assertFalse(bad.getBoolean("success"));
		assertTrue(bad.getString("msg").startsWith("Failed to Update the Records"));
	}

	@Test
	public void bundleDataOfOtherBundlesIsLeftToTheirUsers() throws Exception {
		insert("{id: 8545, bundleId: 6231, recentData: {status: 'Open'}}");
		insert("{id: 8546, bundleId: 6232, recentData: {status: 'Open'}}");
		String[] close = { "req", "100022", "matchObj", json("{'recentData.status': 'Open', 'id': {'$in': [8545, 8546]}}"),
				"updateObj", json("{'recentData.status': 'Closed'}"), "upSert", "false" };
		// Signed in with false as the third argument and holding no bundleInfo, this account
		// changes neither thread.
		new TestServer.Client().signIn("ang.plain@example.com", "pw", false).bramezo(close);
		assertEquals("Open", recentData(8545).getString("status"));
		assertEquals("Open", recentData(8546).getString("status"));
		// Grants the account bundle 6231 in its user_confidential record; the next call signs in
		// afresh after the change.
		TestServer.mongo().update(new BasicDBObject("emailId", "ang.plain@example.com"),
				BasicDBObject.parse(json("{'$set': {'bundleInfo': [{'bundleId': 6231, 'securityContext': []}]}}")), "user_confidential");
		assertTrue(new JSONObject(new TestServer.Client().signIn("ang.plain@example.com", "pw", false).bramezo(close)).getBoolean("success"));
		// Now only the thread of the granted bundle is closed, though the match named both.
		assertEquals("Closed", recentData(8545).getString("status"));
		assertEquals("Open", recentData(8546).getString("status"));
	}
}
