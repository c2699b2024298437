/*
 * Drives the internal monitoring parent and child handlers through thread saves and checks what
 * each save writes back. One TemplateThreads helper is built per class, and the monitoring helper
 * hands box a parent form followed by seven named child steps. Results are read back through
 * recent, thread and steps. The first test saves steps in the order supporting documents, sample
 * cases, field work, then final review. The second test checks the child-step flags when no
 * documents are requested.
 */
package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static com.bramezo.handler.TemplateThreads.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class InternalMonitoringHandlersTest {

	/**
	 * Shared by both tests and created once in start, so they run under the same owner and the
	 * same templates.
	 */
	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("monitoring@example.com");
		// Template 960501 carries the parent handler and the box handler, and 960502 only the
		// child handler. These ids must match the template ids passed to box and update below.
		TemplateThreads.template("960501", new String[] { "InternalMonitoringParentHandler" }, "InternalMonitoringBoxHandler");
		TemplateThreads.template("960502", new String[] { "InternalMonitoringChildHandler" });
	}

	/**
	 * Builds a monitoring parent whose only varying field is docsRequestedGrid, a JSON array of
	 * documentName objects. It returns the parent's thread id, which steps, recent and thread
	 * take.
	 */
	private int monitoring(String docsRequested) throws Exception {
		return threads.box(8021, "960501", "{\"isActiveProcess\":\"No\",\"issueCorrectionAssignedToUsers\":[\"51\"],\"notifytoDeptOwner\":[],"
				+ "\"monitoringStartDate\":\"01-05-2027\",\"docsRequestedGrid\":" + docsRequested + ",\"processStepsAssignedToUsers\":[]}",
				"960502", "Doc Submission and Review", 8022, "Sample Cases", 8023, "Supporting Doc Submission and Review", 8024, "Field Work",
				8025, "CAP", 8026, "Validation", 8027, "Final Review and Closure", 8028);
	}

	@Test
	public void monitoringRunsFromAcceptedDocumentsThroughFieldWorkToClosure() throws Exception {
		int monitoring = monitoring("[{\"documentName\":\"Call log\"},{\"documentName\":\"QA report\"}]");
		assertTrue(recent(monitoring).getString("audit_Id").contains("-MONITORING-"));
		assertEquals("Audit Created", recent(monitoring).getString("auditProgress"));
		List<Integer> steps = steps(monitoring);
		// Document names from the parent's grid arrive on the first step as a flat list, in grid
		// order.
		assertEquals(Arrays.asList("Call log", "QA report"), recent(steps.get(0)).get("requestedDocumentInfo"));
		// Index 6 is the seventh step, Final Review and Closure, and it receives the parent's
		// monitoring start date.
		assertEquals("01-05-2027", recent(steps.get(6)).getString("monitoringStartDate"));

		// Accepting supporting documents on step index 2 moves the parent's progress and activates
		// field work and CAP (indexes 3 and 4).
		threads.update(steps.get(2), 8024, "960502", "{\"parentId\":" + monitoring
				+ ",\"subProcessStatus\":\"Submitted\",\"reviewButton\":\"Accept\",\"docSubmittedStatus\":\"Submitted\"}", "{}");
		assertEquals("Supporting Document Accepted", recent(monitoring).getString("auditProgress"));
		assertEquals(true, thread(steps.get(3)).getBoolean("active"));
		assertEquals(true, thread(steps.get(4)).getBoolean("active"));
		// A later in-progress save of sample cases must not roll the progress back, so the same
		// value is checked again.
		threads.update(steps.get(1), 8023, "960502", "{\"parentId\":" + monitoring + ",\"subProcessStatus\":\"In Progress\",\"sampleCasesSelectedGrid\":[]}", "{}");
		assertEquals("Supporting Document Accepted", recent(monitoring).getString("auditProgress"));

		// Both deficiencies need a CAP, but C2 is marked duplicate, so only C1 is expected in the
		// CAP step's grid: size 1, case C1.
		threads.update(steps.get(3), 8025, "960502", "{\"parentId\":" + monitoring + ",\"subProcessStatus\":\"Submitted\",\"deficiencyDetailsGrid\":"
				+ "[{\"case\":\"C1\",\"capRequired\":\"Yes\",\"duplicate\":\"No\"},{\"case\":\"C2\",\"capRequired\":\"Yes\",\"duplicate\":\"Yes\"}]}", "{}");
		assertEquals("Field Work Completed", recent(monitoring).getString("auditProgress"));
		BasicDBList caps = (BasicDBList) recent(steps.get(4)).get("correctiveActionsGrid");
		assertEquals(1, caps.size());
		assertEquals("C1", ((BasicDBObject) caps.get(0)).getString("case"));

		// Submitting the last step closes the parent: its progress, its monitoringStatus and its
		// active flag all change.
		threads.update(steps.get(6), 8028, "960502", "{\"parentId\":" + monitoring + ",\"subProcessStatus\":\"Submitted\"}", "{}");
		assertEquals("Audit Closed", recent(monitoring).getString("auditProgress"));
		assertEquals("Closed", recent(monitoring).getString("monitoringStatus"));
		assertEquals(false, thread(monitoring).getBoolean("active"));
	}

	@Test
	public void monitoringWithoutRequestedDocumentsHidesTheDocumentSteps() throws Exception {
		// An empty grid means no documents are requested.
		int monitoring = monitoring("[]");
		// childThreads in the parent's configData holds one entry per step, in the order given to
		// box.
		BasicDBList childThreads = (BasicDBList) ((BasicDBObject) thread(monitoring).get("configData")).get("childThreads");
		// The first three entries, the document steps, are hidden, while field work at index 3
		// stays visible and its thread is active.
		for (int i = 0; i < 3; i++)
			assertEquals(true, ((BasicDBObject) childThreads.get(i)).getBoolean("hidden"));
		assertEquals(false, ((BasicDBObject) childThreads.get(3)).getBoolean("hidden"));
		assertEquals(true, thread(steps(monitoring).get(3)).getBoolean("active"));
	}
}
