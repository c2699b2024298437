/*
 * Exercises RegRefLibraryHandler on library threads (template 7716, bundle 2034) and
 * TaskLibraryHandler on their tasks (template 7717, bundle 2035). start also makes sure the
 * service user exists, because parsing an attached document calls the program back. library and
 * task build the records. The tests then reply to either side and read ids, stakeholders, statuses
 * and task counts from recentData, waiting with SelfCalls.until for the parse result that arrives
 * in the background.
 */
package com.bramezo.handler;

import static com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManagerTest.passwordGoesInTheFormBody;
import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static com.bramezo.handler.HandleExecutorTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The regulatory reference library and its tasks. */
public class RegRefLibraryHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		// The service user must exist before any save whose handler calls the program itself, here
		// the document parse.
		SelfCalls.serviceUser();
		template("7716", "handlers", "RegRefLibraryHandler:post");
		template("7717", "handlers", "TaskLibraryHandler:post");
	}

	private static int library() throws Exception {
		// Each call makes a new Open library of type Regulation with an empty attachment list.
		return save("7716", 2034, "{\"LibraryType\":[\"Regulation\"],\"Status\":\"Open\",\"summary\":\"CMS rule\",\"DocumentAttachments\":[]}");
	}

	/**
	 * Assignee and designee are given twice, as plain lists and as userID data sets;
	 * cannedResponse is Impact Assessment and impacted starts empty.
	 */
	private static int task(int library, String assignee, String designee) throws Exception {
		return save("7717", 2035, "{\"parentId\":" + library + ",\"taskStatus\":[\"Open\"],\"taskAssignee\":[\"" + assignee + "\"],"
				+ "\"taskDesignee\":[\"" + designee + "\"],\"taskAssignee_DataSet\":[{\"userID\":\"" + assignee + "\"}],"
				+ "\"taskDesignee_DataSet\":[{\"userID\":\"" + designee + "\"}],\"cannedResponse\":[\"Impact Assessment\"],\"impacted\":\"\"}");
	}

	@Test
	public void libraryTasksAreTrackedAndTheLibraryClosesWithTheLastOne() throws Exception {
		int library = library();
		assertTrue(recent(library).getString("rl_Id").matches("\\d{4}-RL-\\d+"));
		int first = task(library, "bob@example.com", "cy@example.com"), second = task(library, "dan@example.com", "eve@example.com");
		assertTrue(recent(first).getString("task_Id").matches("\\d{4}-RL-TASK-\\d+"));
		// Stakeholders are listed as the thread owner, then the assignee, then the designee.
		assertEquals(Arrays.asList(thread(first).getString("ownerId"), "bob@example.com", "cy@example.com"), recent(first).get("stakeHolders"));
		// Two tasks move the library to In Progress with a taskCount of 2.
		assertEquals("In Progress", recent(library).getString("Status"));
		assertEquals(2, recent(library).getInt("taskCount"));

		// a new assignee replaces the former one among the stakeholders, and the impact goes to review
		reply(first, "{\"taskAssignee\":[\"fay@example.com\"],\"impacted\":\"Yes\"}");
		// The order becomes owner, designee, new assignee: the former assignee is dropped and the
		// new one is appended at the end.
		assertEquals(Arrays.asList(thread(first).getString("ownerId"), "cy@example.com", "fay@example.com"), recent(first).get("stakeHolders"));
		// Setting impacted to Yes moves the task to Admin Review Pending.
		assertEquals(Arrays.asList("Admin Review Pending"), recent(first).get("taskStatus"));

		reply(first, "{\"taskStatus\":[\"Closed\"]}");
		// The library stays In Progress until its last open task is closed.
		assertEquals("In Progress", recent(library).getString("Status"));
		reply(second, "{\"taskStatus\":[\"Closed\"]}");
		assertEquals("Closed", recent(library).getString("Status"));
	}

	@Test
	public void libraryChangesReachItsTasksAndANewDocumentIsParsed() throws Exception {
		int library = library();
		int task = task(library, "gus@example.com", "hal@example.com");
		// Library changes are copied into each task, the type into tasklibraryType and the summary
		// into regLibSummary; the new attachment starts a parse.
		reply(library, "{\"LibraryType\":[\"Guidance\"],\"summary\":\"CMS rule v2\",\"DocumentAttachments\":[{\"id\":\"7716.pdf\"}]}");
		assertEquals(Arrays.asList("Guidance"), recent(task).get("tasklibraryType"));
		assertEquals("CMS rule v2", recent(task).getString("regLibSummary"));
		List<JSONObject> updated = alerts("REGUPDATED");
		// The latest REGUPDATED alert lists only the task's assignee, not its designee.
		assertEquals("[\"gus@example.com\"]", updated.get(updated.size() - 1).getJSONArray("assignees").toString());
		// the program's parse service (req 1733) answers for the document, here one it cannot read
		assertTrue(SelfCalls.until(() -> recent(library).containsField("isParsed")));
		assertEquals("false", recent(library).getString("isParsed"));
		assertEquals(7716, recent(library).getInt("parseRefId"));
		// A second library with a new attachment is saved under passwordGoesInTheFormBody with req
		// 1733, the parse request.
		passwordGoesInTheFormBody("1733", () -> save("7716", 2034, "{\"LibraryType\":[\"Regulation\"],\"DocumentAttachments\":[{\"id\":\"7718.pdf\"}]}"));

		// Deleting the library deactivates each of its tasks and sets their status to Deleted.
		reply(library, "{\"Status\":\"Deleted\"}");
		assertFalse(thread(task).getBoolean("active"));
		assertEquals(Arrays.asList("Deleted"), recent(task).get("taskStatus"));
	}
}
