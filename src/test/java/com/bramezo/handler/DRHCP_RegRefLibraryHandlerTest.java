/*
 * Checks the regulation reference library handler and its task handler. A library gets an RL id,
 * each task gets an RL-TASK id and stakeholders, and the library tracks its task count and status.
 * Closing the last open task closes the library and alerts that task's assignee, and deleting a
 * library deactivates its tasks. The task and close helpers build the task JSON, so the tests only
 * vary the library, the assignee and the task.
 */
package com.bramezo.handler;

import static com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManagerTest.passwordGoesInTheFormBody;
import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DRHCP_RegRefLibraryHandlerTest {

	/**
	 * Runs once, so both tests share one server and the library and task templates.
	 */
	@BeforeClass
	public static void templates() throws Exception {
		start();
		template(52034, "DRHCP_RegRefLibraryHandler", null);
		template(52035, "DRHCP_TaskLibraryHandler", null);
	}

	/**
	 * Saves an open Regulation task under the library on bundle 2035 with a single assignee, and
	 * answers the task's thread id.
	 */
	private static int task(int library, String assignee) throws Exception {
		return save(2035, 52035, "{\"parentId\":" + library + ",\"LibraryType\":[\"Regulation\"],\"taskStatus\":[\"Open\"],"
				+ "\"taskAssignee_DataSet\":[{\"userID\":\"" + assignee + "\"}]}");
	}

	/**
	 * Replies to the task with status Closed. parentId names the library whose status the reply
	 * may change.
	 */
	private static void close(int library, int task) throws Exception {
		reply(task, 2035, 52035, "{\"parentId\":" + library + ",\"bramezoUID\":" + task + ",\"LibraryType\":[\"Regulation\"],\"taskStatus\":[\"Closed\"]}");
	}

	@Test
	public void libraryAndItsTasksAreNumberedAndTheLastClosedTaskClosesIt() throws Exception {
		int library = save(2034, 52034, "{\"LibraryType\":[\"Regulation\"],\"Status\":\"Open\",\"DocumentAttachments\":[]}");
		assertTrue(recentData(library).getString("rl_Id").matches("\\d{4}-RL-\\d+"));
		int first = task(library, "bob@example.com"), second = task(library, "cy@example.com");
		assertTrue(recentData(first).getString("task_Id").matches("\\d{4}-RL-TASK-\\d+"));
		// Stakeholders are the task owner followed by the assignee, in that order.
		assertEquals(Arrays.asList(thread(first).getString("ownerId"), "bob@example.com"), recentData(first).get("stakeHolders"));
		assertEquals("In Progress", recentData(library).getString("Status"));
		assertEquals(2, recentData(library).getInt("taskCount"));

		close(library, first);
		// The second task is still open, so the library stays In Progress.
		assertEquals("In Progress", recentData(library).getString("Status"));
		close(library, second);
		assertEquals("Closed", recentData(library).getString("Status"));
		// The TASKCLOSED alert carries the assignee of the task whose closing closed the library.
		assertTrue(alerted("TASKCLOSED", "cy@example.com"));

		int parsed = save(2034, 52034, "{\"LibraryType\":[\"Regulation\"],\"Status\":\"Open\",\"DocumentAttachments\":[{\"id\":\"617.pdf\"}]}");
		// A library with an attachment gets a parse reference, the number in the file id, here
		// 617.
		assertEquals(617, recentData(parsed).getInt("parseRefId"));
		passwordGoesInTheFormBody("1733", () -> save(2034, 52034, "{\"LibraryType\":[\"Regulation\"],\"DocumentAttachments\":[{\"id\":\"618.pdf\"}]}"));
	}

	@Test
	public void deletedLibraryDeactivatesItsTasks() throws Exception {
		int library = save(2034, 52034, "{\"LibraryType\":[\"Regulation\"],\"Status\":\"Open\",\"DocumentAttachments\":[]}");
		int task = task(library, "dan@example.com");
		// Replying to the library with Status Deleted should mark its task inactive and set the
		// task's status to Deleted.
		reply(library, 2034, 52034, "{\"bramezoUID\":" + library + ",\"Status\":\"Deleted\"}");
		assertFalse(thread(task).getBoolean("active"));
		assertEquals(Arrays.asList("Deleted"), recentData(task).get("taskStatus"));
	}
}
