/*
 * Checks that saving an incident creates an intake summary and a closure summary linked back to
 * it. The share of filled fields in each form is written to that summary and copied to the
 * incident. The handlers are registered once, after the shared client is started.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class IncidentDetailHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7705", "handlers", "IncidentDetailHandler:post");
		template("100004", "handlers", "IncidentIntakeSummaryHandler:post");
		template("100008", "handlers", "IncidentClosureSummaryHandler:post");
	}

	@Test
	public void incidentGetsIntakeAndClosureFormsWhoseFilledShareReachesIt() throws Exception {
		int incident = save("7705", 7750, "{\"incidentId\":\"INC-77\",\"incidentTitle\":\"Data breach\"}");
		// The incident records each summary's thread id, which is how the test reaches the two
		// forms.
		int intake = recent(incident).getInt("intakeSummaryId"), closure = recent(incident).getInt("closureSummaryId");
		assertEquals("INC-77", recent(intake).getString("incidentId"));
		assertEquals(incident, recent(closure).getInt("parentId"));
		// Before any reply the incident's intake share starts at 0.
		assertEquals(0, recent(incident).getInt("intakePercentage"));

		// parentId, incidentId, reportedBy, location, affected, notes and bramezoUID: five of seven filled
		reply(intake, "{\"reportedBy\":\"Ann\",\"location\":\"\",\"affected\":[\"HR\",\"IT\"],\"notes\":[]}");
		assertEquals(71, recent(intake).getInt("intakePercentage"));
		assertEquals(71, recent(incident).getInt("intakePercentage"));
		// Filling only rootCause brings the closure share on the incident to 100.
		reply(closure, "{\"rootCause\":\"Phishing\"}");
		assertEquals(100, recent(incident).getInt("closurePercentage"));
	}
}
