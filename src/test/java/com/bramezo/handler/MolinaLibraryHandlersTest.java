/*
 * Tests the regulatory library and task library handlers. Regulations are saved under one
 * template, and tasks under another that names their regulation through parentId. The task and
 * saveTask helpers build those forms. The tests cover ids, regulation edits reaching tasks, task
 * status and submission driving the regulation's Status, and a final regulation's attachment being
 * handed off for parsing.
 */
package com.bramezo.handler;

import static com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManagerTest.passwordGoesInTheFormBody;
import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MolinaLibraryHandlersTest {

	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("library@example.com");
		TemplateThreads.template("960701", new String[] { "MolinaRegulatoryLibraryHandler" });
		TemplateThreads.template("960702", new String[] { "MolinaTaskLibraryHandler" });
	}

	/**
	 * Saves an open task on a proposed regulation with one assignee and returns the task's thread
	 * id.
	 */
	private int task(int regulation, String assignee) throws Exception {
		return threads.save(2035, "960702", "{\"parentId\":" + regulation + ",\"regulatorytype\":[\"Proposed Regulation\"],\"taskStatus\":[\"Open\"],"
				+ "\"taskAssignee_DataSet\":[{\"userID\":\"" + assignee + "\"}]}");
	}

	/**
	 * Resaves a task with the given status; submittedBy is added only when it is not null.
	 */
	private void saveTask(int task, int regulation, String status, String submittedBy) throws Exception {
		threads.update(task, 2035, "960702", "{\"parentId\":" + regulation + ",\"regulatorytype\":[\"Proposed Regulation\"],\"taskStatus\":[\""
				+ status + "\"]" + (submittedBy == null ? "" : ",\"submittedBy\":\"" + submittedBy + "\"") + "}", "{}");
	}

	@Test
	public void regulationTasksFollowTheRegulationAndSubmittingAllAwaitsTheFinalRule() throws Exception {
		int regulation = threads.save(2033, "960701", "{\"regulatorytype\":[\"Proposed Regulation\"],\"LibraryType\":[\"State\"],\"Status\":\"New\"}");
		assertTrue(recent(regulation).getString("rl_Id").contains("-RL-"));
		int first = task(regulation, "71"), second = task(regulation, "72");
		assertTrue(recent(first).getString("task_Id").contains("-RL-TASK-"));
		// The task's stakeholders are its owner followed by its assignee.
		assertEquals(Arrays.asList(thread(first).getString("ownerId"), "71"), recent(first).get("stakeHolders"));
		// Once it has tasks, the regulation's Status moves to Internal Feedback.
		assertEquals("Internal Feedback", recent(regulation).getString("Status"));

		// Regulation edits reach its tasks: LibraryType becomes tasklibraryType, and the lowercase
		// summary, not Summary, becomes regLibSummary.
		threads.update(regulation, 2033, "960701", "{\"regulatorytype\":[\"Proposed Regulation\"],\"LibraryType\":[\"Federal\"],"
				+ "\"Summary\":\"Prior auth limits\",\"summary\":\"short\"}", "{}");
		assertEquals("Federal", recent(second).getString("tasklibraryType"));
		assertEquals("short", recent(second).getString("regLibSummary"));

		// After only the first task is submitted, Status is absent, so getString gives null. Once
		// both tasks are submitted it reads Awaiting Final Rule.
		saveTask(first, regulation, "Open", "Submit");
		assertNull(recent(regulation).getString("Status"));
		saveTask(second, regulation, "Open", "Submit");
		assertEquals("Awaiting Final Rule", recent(regulation).getString("Status"));

		// Sends request 1305 for the regulation's thread and parses the reply as JSON, so a
		// non-JSON reply fails the test. Afterwards both tasks must be trashed.
		new JSONObject(threads.client.bramezo("req", "1305", "bundleId", "2033", "threadId", "" + regulation));
		assertEquals(true, thread(first).getBoolean("isTrash"));
		assertEquals(true, thread(second).getBoolean("isTrash"));
	}

	@Test
	public void finalRegulationHandsItsLastAttachmentToTheParseService() throws Exception {
		// Registers a service login through request 1009, then writes the file of the last
		// attachment, rule12.txt, under the web root's uploads/docs.
		new TestServer.Client().bramezo("req", "1009", "collection", "config", "full_name", "Service", "email", "service@bramezo.local", "password", "service");
		Files.write(new File(TestServer.webRoot, "uploads/docs/rule12.txt").toPath(), "Prior auth".getBytes());
		int regulation = threads.save(2033, "960701", "{\"regulatorytype\":[\"Final Regulation\"],\"LibraryType\":[\"State\"],"
				+ "\"DocumentAttachments\":[{\"id\":\"old.txt\"},{\"id\":\"rule12.txt\"}]}");
		// The hand-off completes later, so this polls up to 100 times at 100 ms, about ten
		// seconds, until isParsed appears.
		for (int wait = 0; wait < 100 && !recent(regulation).containsField("isParsed"); wait++)
			Thread.sleep(100);
		assertEquals(true, recent(regulation).getBoolean("isParsed"));
	}

	@Test
	public void parseHandOffSendsTheLoginPasswordInTheFormBody() throws Exception {
		// Hands the shared form-body password check request 1735 and a final regulation save as
		// the action that triggers the login.
		passwordGoesInTheFormBody("1735", () -> threads.save(2033, "960701", "{\"regulatorytype\":[\"Final Regulation\"],\"LibraryType\":[\"State\"],\"DocumentAttachments\":[{\"id\":\"rule13.txt\"}]}"));
	}

	@Test
	public void regulationClosesOnlyWhenNoTaskIsOpen() throws Exception {
		// Closing one of two tasks keeps Internal Feedback; closing the last one closes the
		// regulation and stamps closeddate as two digits, two digits, four digits.
		int regulation = threads.save(2033, "960701", "{\"regulatorytype\":[\"Proposed Regulation\"],\"LibraryType\":[\"State\"]}");
		int first = task(regulation, "73"), second = task(regulation, "74");
		saveTask(first, regulation, "Closed", null);
		assertEquals("Internal Feedback", recent(regulation).getString("Status"));
		saveTask(second, regulation, "Closed", null);
		assertEquals("Closed", recent(regulation).getString("Status"));
		assertTrue(recent(regulation).getString("closeddate").matches("\\d\\d-\\d\\d-\\d{4}"));
	}
}
