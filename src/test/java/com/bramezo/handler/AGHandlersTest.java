/*
 * Drives the appeals and grievances handlers through TemplateThreads and reads back what they
 * wrote to related threads. Setup binds each template id to its handler names and creates one
 * incident that every test files its cases under. Each case box is created with named step
 * threads, and steps() returns their ids in that order, so tests address steps by index. Tests
 * then save or update tasks, steps, letters and outreach, and check recentData fields,
 * configData.childThreads flags and alerts. Because the incident is shared, later tests keep
 * adding to its child arrays, so those checks use contains rather than exact values.
 */
package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.alerts;
import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static com.bramezo.handler.TemplateThreads.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Appeals and grievances: incident, grievance and appeal cases, their steps, tasks, letters and outreach. */
public class AGHandlersTest {

	/**
	 * Created once in start for a single user and shared by every test.
	 */
	private static TemplateThreads threads;
	/**
	 * Thread id of the shared incident; every grievance and appeal names it as parentIncId.
	 */
	private static int incident;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("ag@example.com");
		// The incident and case templates also take AGIncidentDetailsBoxHandler; the other
		// templates get only a handler list.
		TemplateThreads.template("961101", new String[0], "AGIncidentDetailsBoxHandler");
		TemplateThreads.template("961102", new String[] { "AGIncidentDetailsHandler" }, "AGIncidentDetailsBoxHandler");
		TemplateThreads.template("961103", new String[] { "AGGrievanceHandler" });
		TemplateThreads.template("961104", new String[] { "AGTaskHandler" });
		TemplateThreads.template("961105", new String[] { "AGPreServiceAppealHandler" });
		TemplateThreads.template("961106", new String[] { "AGAppealHandler" });
		TemplateThreads.template("961107", new String[] { "AGPostServiceAppealHandler" });
		TemplateThreads.template("961108", new String[] { "AGLetterHandler", "AGLetterTaskHandler" });
		TemplateThreads.template("961109", new String[] { "AGFloatingMenuHandler" });
		// Incident box in bundle 6100, with step template 961103 and no named steps.
		incident = threads.box(6100, "961101", "{\"caseShortDescription\":\"Member could not reach PCP\"}", "961103");
	}

	/**
	 * Case fields shared by grievances and appeals. %s fills actionPlan with "Grievance" or
	 * "Appeal".
	 */
	private static final String CASE = "\"actionPlan\":\"%s\",\"member_id\":\"M-1\",\"memberId\":\"M-1\",\"wouldYouLikeToSendTheAORNow\":\"No\","
			+ "\"qualityOfCareIssuesRaised\":\"No\",\"qualityOfServiceIssuesRaised\":\"Yes\",\"isThereAGoodCauseForExtension\":\"Yes\"";

	/**
	 * New grievance under the incident, 12 days after its event. Its six steps are, by index: 0
	 * Initial Determination, 1 Medical Review, 2 Good Cause, 3 AOR, 4 Non-Medical Review, 5 Case
	 * Closing.
	 */
	private int grievance() throws Exception {
		return threads.box(6101, "961102", "{\"parentIncId\":" + incident + "," + String.format(CASE, "Grievance")
				+ ",\"daysSinceGrievanceEvent\":\"12\",\"descriptionOfTheGrievance\":\"No appointment for 3 weeks\"}", "961103",
				"Initial Determination", 6121, "Medical Review", 6105, "Good Cause", 6123, "AOR", 6124, "Non-Medical Review", 6125, "Case Closing", 6106);
	}

	/**
	 * Saves a Pending task in bundle 6130 with a one-element taskType array. fields is spliced
	 * after taskStatus, so it must be empty or begin with a comma.
	 */
	private int task(int parent, int parentBundle, String type, String fields) throws Exception {
		return threads.save(6130, "961104", "{\"parentThreadId\":" + parent + ",\"parentBundleId\":" + parentBundle + ",\"taskType\":[\"" + type
				+ "\"],\"taskStatus\":\"Pending\"" + fields + "}");
	}

	/**
	 * Same splicing rule as task. No parentBundleId or taskStatus is sent unless fields supplies
	 * them, and the config part is empty.
	 */
	private void updateTask(int task, int parent, String type, String fields) throws Exception {
		threads.update(task, 6130, "961104", "{\"parentThreadId\":" + parent + ",\"taskType\":[\"" + type + "\"]" + fields + "}", "{}");
	}

	/**
	 * Reads the hidden flag of the index-th childThreads entry. getBoolean gives false when the
	 * key is absent.
	 */
	private static boolean hidden(int box, int index) {
		return ((BasicDBObject) ((BasicDBList) ((BasicDBObject) thread(box).get("configData")).get("childThreads")).get(index)).getBoolean("hidden");
	}

	@Test
	public void grievanceIsOpenedUnderItsIncidentAndItsDeterminationDismissesIt() throws Exception {
		String incidentId = recent(incident).getString("incidentId");
		assertTrue(incidentId.startsWith("INC_"));
		// Exactly one A_G_incident alert carries the new incident id.
		assertEquals(1, alerts("A_G_incident", incidentId).size());

		int grievance = grievance();
		List<Integer> steps = steps(grievance);
		String grievanceId = recent(grievance).getString("grievanceId");
		assertTrue(grievanceId.startsWith("GRV_"));
		// Case Closing, step 5, gets the grievance id copied onto it.
		assertEquals(grievanceId, recent(steps.get(5)).getString("grievanceId"));
		// Filed 12 days after the event, the grievance is timely; the appeal test filed at 75 days
		// gets No.
		assertEquals("Yes", recent(steps.get(0)).getString("isGrievanceTimely"));
		assertTrue(hidden(grievance, 1) && hidden(grievance, 2) && hidden(grievance, 3));
		assertFalse(hidden(grievance, 4));
		// childGrievanceArr is a comma-separated string. Matching "id," stops id 12 from matching
		// inside 123.
		assertTrue(recent(incident).getString("childGrievanceArr").contains(grievance + ","));

		// The task exists before the determination, so completing step 0 can copy
		// caseExtensionComment into the task's reviewerComment.
		int extension = task(grievance, 6101, "Case Extension Approval", "");
		threads.update(steps.get(0), 6121, "961103", "{\"parentId\":\"" + grievance + "\",\"isCompleted\":true,\"caseExtensionComment\":"
				+ "\"Extension granted\",\"expediteRequestComment\":[],\"validComplaint\":[\"Dismiss Complaint-Untimely Filing\"]}", "{}");
		assertEquals("Extension granted", recent(extension).getString("reviewerComment"));
		// The validComplaint choice "Dismiss Complaint-Untimely Filing" is recorded on step 5 as a
		// Dismissal with reason Untimely filing.
		assertEquals("Dismissal", recent(steps.get(5)).getString("caseFinalResolutionStatus"));
		assertEquals("Untimely filing", recent(steps.get(5)).getString("dismissalReason"));
	}

	@Test
	public void acceptedExtensionMovesTheDueDatesAndReviewsReachTheirSteps() throws Exception {
		int grievance = grievance();
		List<Integer> steps = steps(grievance);
		// Inserts a bare thread 961100 in bundle 6130. The grievance is pointed at it as
		// nativeTaskId and given a regulatory due date and a Standard Grievance type, so the
		// extension's effect can be read on both threads.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 961100).append("bundleId", 6130));
		TestServer.mongo().update(new BasicDBObject("id", grievance), new BasicDBObject("$set", new BasicDBObject("recentData.nativeTaskId", 961100)
				.append("recentData.regulatoryDuedateWizard", "Fri, 15 Jan 2027 10:00:00 GMT").append("recentData.caseType", "Standard Grievance")), "thread");

		// Creating the task with isExtensionRequired Yes copies that value onto step 0.
		int extension = task(grievance, 6101, "Case Extension Approval", ",\"isExtensionRequired\":\"Yes\"");
		assertEquals("Yes", recent(steps.get(0)).getString("isExtensionRequired"));
		updateTask(extension, grievance, "Case Extension Approval", ",\"taskStatus\":\"Accept\",\"reviewerComment\":\"ok\"");
		assertEquals("Accepted", recent(steps.get(0)).getString("caseExtensionStatus"));
		// Accepting the task moves both due dates fourteen days later. The stored value drops the
		// leading weekday.
		assertEquals("29 Jan 2027 10:00:00 GMT", recent(grievance).getString("regulatoryDuedateWizard"));
		assertEquals("29 Jan 2027 10:00:00 GMT", recent(961100).getString("dueDate"));

		// a receipt or expedite request date in another form leaves the due dates as they are
		threads.update(steps.get(3), 6124, "961103", "{\"parentId\":\"" + grievance + "\",\"istheRepresentationValid\":\"Yes\",\"documentreceivedDateTime\":\"01/20/2027\"}", "{}");
		// The AOR update above and this expedite both pass slash-separated dates, unlike the
		// weekday form the due dates use.
		int expedite = task(grievance, 6101, "Expedite Request", "");
		updateTask(expedite, grievance, "Expedite Request", ",\"taskStatus\":\"Accept\",\"expediteRequestDateTime\":\"01/20/2027\"");
		assertEquals("29 Jan 2027 10:00:00 GMT", recent(grievance).getString("regulatoryDuedateWizard"));
		assertEquals("29 Jan 2027 10:00:00 GMT", recent(961100).getString("dueDate"));

		// an appeal's extension task fills the appeal fields of its 6141 step
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 961110).append("bundleId", 6141).append("recentData", new BasicDBObject("parentId", 961111)));
		// Thread 961110 was inserted as a 6141 step whose parentId is 961111, so the Apl field
		// lands there.
		task(961111, 6140, "Case Extension Approval", ",\"isExtensionRequiredApl\":\"Yes\"");
		assertEquals("Yes", recent(961110).getString("isExtensionRequiredApl"));

		// Seeds step 4 with two grid rows: id 1 Claims and id 2 Pharmacy. The array is wrapped
		// under "a" because BasicDBObject.parse needs a JSON object at the top.
		TestServer.mongo().update(new BasicDBObject("id", steps.get(4)), new BasicDBObject("$set", new BasicDBObject("recentData.nonMedicalGrid",
				BasicDBObject.parse("{\"a\":[{\"id\":1,\"department\":\"Claims\"},{\"id\":2,\"department\":\"Pharmacy\"}]}").get("a"))), "thread");
		// slNo 2 selects the second row, which is list index 1.
		int review = task(grievance, 6101, "Non-Medical Review", ",\"slNo\":2");
		updateTask(review, grievance, "Non-Medical Review", ",\"taskStatus\":\"Accept\",\"slNo\":2,\"department\":\"Pharmacy\",\"reviewerComment\":\"refund\"");
		BasicDBObject row = (BasicDBObject) ((BasicDBList) recent(steps.get(4)).get("nonMedicalGrid")).get(1);
		assertEquals("Accepted", row.getString("departmentReviewStatus"));
		assertEquals("refund", row.getString("gridComments"));
		// The alert is found by searching for the quoted reviewer comment.
		assertEquals(1, alerts("alertEmail", "\"refund\"").size());

		// a review whose step thread is gone leaves the grid alone and still notifies
		TestServer.mongo().update(new BasicDBObject("id", grievance), new BasicDBObject("$set", new BasicDBObject("configData.childThreads.4.id", "961199")), "thread");
		updateTask(review, grievance, "Non-Medical Review", ",\"taskStatus\":\"Reject\",\"slNo\":2,\"reviewerComment\":\"again\"");
		assertEquals(1, alerts("alertEmail", "\"again\"").size());
	}

	@Test
	public void appealsTrackTheirStepsAndPassReviewCommentsToTasks() throws Exception {
		// Appeal in bundle 6140, 75 days after its event. Its steps are 0 Appeal Details, 1 Good
		// Cause, 2 Medical Review, 3 Authorization.
		int appeal = threads.box(6140, "961102", "{\"parentIncId\":" + incident + "," + String.format(CASE, "Appeal")
				+ ",\"daysSinceAppealEvent\":\"75\",\"authId\":\"A-55\"}", "961105",
				"Appeal Details", 6147, "Good Cause", 6143, "Medical Review", 6148, "Authorization", 6149);
		List<Integer> steps = steps(appeal);
		assertTrue(recent(appeal).getString("appealId").startsWith("APL_"));
		assertEquals("No", recent(steps.get(1)).getString("isAppealTimely"));
		// After creation, Good Cause holds a modified count of 2.
		assertEquals(2, recent(steps.get(1)).getInt("goodCauseModifiedCount"));
		// The case authId is copied to the Authorization step as Auth_no. The post-service appeal
		// below stores it as partCPostAuth_no.
		assertEquals("A-55", recent(steps.get(3)).getString("Auth_no"));
		assertTrue(hidden(appeal, 2));
		assertTrue(recent(incident).getString("childAppealArr").contains(appeal + ","));

		// Completing Good Cause copies its explanation into this task's description, and only step
		// 1 is flagged completed.
		int goodCause = task(appeal, 6140, "Good Cause Approval", "");
		threads.update(steps.get(1), 6143, "961105", "{\"parentId\":\"" + appeal + "\",\"isCompleted\":true,"
				+ "\"goodCauseExtensionExplanation\":\"Hospital stay\",\"reviewerComment\":\"send to manager\"}", "{}");
		assertEquals("Hospital stay", recent(goodCause).getString("description"));
		assertEquals(Arrays.asList(false, true, false, false), completed(appeal));

		// Completing Appeal Details through template 961106 flags step 0 and leaves step 1
		// unflagged again.
		threads.update(steps.get(0), 6147, "961106", "{\"parentId\":\"" + appeal + "\",\"isCompleted\":true}", "{}");
		assertEquals(Arrays.asList(true, false, false, false), completed(appeal));

		// Post-service appeal in bundle 6161, 10 days after the event and filed by the member. Its
		// Good Cause and AOR steps, indexes 1 and 2, are hidden.
		int postService = threads.box(6161, "961102", "{\"parentIncId\":" + incident + "," + String.format(CASE, "Appeal")
				+ ",\"daysSinceAppealEvent\":\"10\",\"complaintFiledBy\":\"Member\",\"authId\":\"A-77\"}", "961107",
				"Appeal Details", 6163, "Good Cause", 6164, "AOR", 6165, "Authorization", 6167);
		assertTrue(hidden(postService, 1) && hidden(postService, 2));
		assertEquals("A-77", recent(steps(postService).get(3)).getString("partCPostAuth_no"));
		threads.update(steps(postService).get(1), 6164, "961107", "{\"parentId\":\"" + postService + "\",\"isCompleted\":true}", "{}");
		assertEquals(Arrays.asList(false, true, false, false), completed(postService));
	}

	/**
	 * isCompleted of each childThreads entry, in step order. An absent flag reads as false.
	 */
	private static List<Boolean> completed(int box) {
		List<Boolean> flags = new ArrayList<Boolean>();
		for (Object step : (BasicDBList) ((BasicDBObject) thread(box).get("configData")).get("childThreads"))
			flags.add(((BasicDBObject) step).getBoolean("isCompleted"));
		return flags;
	}

	@Test
	public void letterNeedingApprovalGetsAReviewTaskWhoseAnswerReachesTheLetter() throws Exception {
		int grievance = grievance();
		// The JSON is left open at letterApprovalRequired, so each save appends its own value and
		// closing brace. senderId is the grievance's owner.
		String letter = "{\"sourceThreadId\":" + grievance + ",\"senderId\":\"" + thread(grievance).getString("ownerId") + "\","
				+ "\"selectTheLetterReviewer\":[\"101\"],\"selectTheLetterReviewer_DataSet\":[{\"userEmailId\":\"rev@example.com\"}],\"letterApprovalRequired\":";
		// With approval Yes, the letter gets an LTR_ id and Pending status. It also gets a review
		// task, found through taskThreadId, that links back through letterThreadId and is assigned
		// the reviewer email from the data set.
		int approved = threads.save(556, "961108", letter + "\"Yes\"}");
		assertTrue(recent(approved).getString("letterId").startsWith("LTR_"));
		assertEquals("Pending", recent(approved).getString("letterTaskStatus"));
		int review = recent(approved).getInt("taskThreadId");
		assertEquals(approved, recent(review).getInt("letterThreadId"));
		assertEquals(Arrays.asList("rev@example.com"), recent(review).get("taskAssigneeEmailId"));

		// Accepting the task as a Letter Review, with letterThreadId sent as a string, marks the
		// letter Accepted.
		updateTask(review, grievance, "Document Review", ",\"taskStatus\":\"Accept\",\"documentReviewType\":\"Letter Review\",\"letterThreadId\":\"" + approved + "\"");
		assertEquals("Accepted", recent(approved).getString("letterTaskStatus"));

		// With approval No, the letter still gets an id, but no task is made.
		int plain = threads.save(556, "961108", letter + "\"No\"}");
		assertTrue(recent(plain).getString("letterId").startsWith("LTR_"));
		assertNull(recent(plain).get("taskThreadId"));
	}

	@Test
	public void chasedAuthorizationReceivedIsRecordedOnTheAorStep() throws Exception {
		int grievance = grievance();
		// Outreach in bundle 6117 chasing AOR, with the document received. The received flag and
		// date are copied onto the AOR step, index 3.
		threads.save(6117, "961109", "{\"parentThreadId\":" + grievance + ",\"outreachType\":[\"Document Request\"],\"outreachReason\":"
				+ "[\"Chase AOR\"],\"isDocReceived\":\"Yes\",\"dateTimeRecordsReceived\":\"Tue, 05 Jan 2027 11:00:00 GMT\"}");
		BasicDBObject aor = recent(steps(grievance).get(3));
		assertEquals("Yes", aor.getString("AORreceived"));
		assertEquals("Tue, 05 Jan 2027 11:00:00 GMT", aor.getString("documentreceivedDateTime"));
	}
}
