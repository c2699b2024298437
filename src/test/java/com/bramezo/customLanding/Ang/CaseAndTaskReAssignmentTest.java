/*
 * Checks the services that move cases, tasks and incidents to another user: each test seeds
 * threads through thread, sends their stored JSON back as the list to transfer together with the
 * shared ASSIGN_TO block, and reads the moved fields with recentData and first. It reuses the
 * json, insert and recentData helpers of AngManagerTest and signs in one client for the class.
 */
package com.bramezo.customLanding.Ang;

import static com.bramezo.customLanding.Ang.AngManagerTest.insert;
import static com.bramezo.customLanding.Ang.AngManagerTest.json;
import static com.bramezo.customLanding.Ang.AngManagerTest.recentData;
import static org.junit.Assert.assertEquals;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class CaseAndTaskReAssignmentTest {

	/**
	 * A JSON fragment, not a whole object, spliced after the transfer list inside the request
	 * data; it names user 2 as the new case and task assignee and user 1 as the user tasks move
	 * from, and its single quotes go through json.
	 */
	private static final String ASSIGN_TO = "'assignTo': {'caseAssignee_DataSet': [{'userID': '2', 'userFullName': 'Bo Ray', 'userEmailId': 'bo@example.com'}],"
			+ " 'taskAssignee_DataSet': [{'userID': '2', 'userFullName': 'Bo Ray', 'userEmailId': 'bo@example.com'}],"
			+ " 'fromTaskAssignee_DataSet': [{'userID': '1', 'userFullName': 'Ann Lee'}]}";
	private static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("reassign@example.com", "pw", true);
	}

	/** A thread as the thread services keep it, so that the partial update of the transfer can save it. */
	private static String thread(int id, int bundleId, String more) {
		// Fills in the fixed fields listed here and injects bramezoUID equal to id at the start of
		// recentData by text replacement, so more must contain "recentData: {" for that to happen;
		// templateId is bundleId with a 0 appended as text, so 6101 gives 61010.
		insert("{id: " + id + ", bundleId: " + bundleId + ", templateId: " + bundleId + "0, active: true, isTrash: false, documents: [], dashboards: [], configData: {}, "
				+ more.replace("recentData: {", "recentData: {bramezoUID: " + id + ", ") + "}");
		// Reads the stored thread back without _id, so its JSON can be pasted straight into a
		// request.
		return TestServer.mongo().findOne(new BasicDBObject("id", id), new BasicDBObject("_id", 0), "thread").toJson();
	}

	private static String first(int id, String listName) {
		return ((BasicDBList) recentData(id).get(listName)).get(0).toString();
	}

	@Test
	public void casesTasksAndTheirNotificationsMoveToTheNewUser() throws Exception {
		String grid = "caseAssignmentGrid: [{slNo: 1, newUserId: '1', newUserFullName: 'Ann Lee', newUserEmailId: 'ann@example.com', newUserRole: 'Analyst'}]";
		String grievance = thread(8600, 6101, "boxId: 161, recentData: {aplGrvId: 'GRV_2026_000600', bookedBy: '1', " + grid + "}");
		thread(8601, 6130, "recentData: {parentThreadId: 8600, taskName: 'Review', stakeHolders: ['Ann Lee'], taskAssignee: ['1'],"
				+ " taskAssignee_DataSet: [{userID: '1', userFullName: 'Ann Lee'}]}");
		thread(8602, 555, "recentData: {parentThreadId: 8600, from: 'ann@example.com', to: ['ann@example.com']}");
		String ctm = thread(8603, 1701, "boxId: 170, recentData: {ctmId: 'CTM_2026_000603', bookedBy: '1', " + grid + "}");
		String task = thread(8604, 6130, "recentData: {taskName: 'Call member', taskAssignee: ['1'], taskAssignee_DataSet: [{userID: '1', userFullName: 'Ann Lee'}]}");
		// One list mixes two cases and a standalone task; task 8601 and the bundle 555 thread 8602
		// are not in the list but still move through their parentThreadId 8600.
		JSONObject answer = new JSONObject(client.bramezo("req", "100019", "data",
				json("{'casesToTransfer': [" + grievance + ", " + ctm + ", " + task + "], " + ASSIGN_TO + "}")));
		// Cases are reported by their aplGrvId or ctmId and tasks by taskName, in the order sent.
		assertEquals("[\"GRV_2026_000600\",\"CTM_2026_000603\"]", answer.getJSONArray("transferredCases").toString());
		assertEquals("[\"Call member\"]", answer.getJSONArray("transferredTasks").toString());
		for (int caseId : new int[] { 8600, 8603 }) {
			assertEquals("2", recentData(caseId).getString("bookedBy"));
			BasicDBList rows = (BasicDBList) recentData(caseId).get("caseAssignmentGrid");
			// The grid gains a second row recording user 1 as the current user alongside the new
			// user's full name.
			assertEquals("1", ((BasicDBObject) rows.get(1)).getString("currentUserId"));
			assertEquals("Bo Ray", ((BasicDBObject) rows.get(1)).getString("newUserFullName"));
		}
		assertEquals("2", first(8601, "taskAssignee"));
		assertEquals("Bo Ray", first(8601, "stakeHolders"));
		assertEquals("bo@example.com", recentData(8602).getString("from"));
		assertEquals("bo@example.com", first(8602, "to"));
		assertEquals("2", first(8604, "taskAssignee"));
	}

	@Test
	public void incidentsMoveToTheNewOwner() throws Exception {
		String first = thread(8610, 6100, "recentData: {incidentId: 'INC_2026_000610', incidentOwner: '1'}");
		String second = thread(8611, 6100, "recentData: {incidentId: 'INC_2026_000611', incidentOwner: '1'}");
		// the middle incident is gone, so its transfer fails and the others still move
		JSONObject answer = new JSONObject(client.bramezo("req", "100021", "data",
				json("{'incidentsToTransfer': [" + first + ", {'id': 8619, 'bundleId': 6100, 'templateId': 61000}, " + second + "], " + ASSIGN_TO + "}")));
		// Only the two stored incidents are reported, in the order sent; the missing 8619 is
		// skipped without stopping the rest.
		assertEquals("[\"INC_2026_000610\",\"INC_2026_000611\"]", answer.getJSONArray("transferredIncidents").toString());
		assertEquals("Bo Ray", recentData(8610).getString("incidentOwnerFullName"));
		assertEquals("2", recentData(8611).getString("incidentOwner"));
	}
}
