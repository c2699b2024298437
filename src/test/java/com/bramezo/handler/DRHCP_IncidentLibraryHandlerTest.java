/*
 * Checks that an incident library thread and its task threads get numbered ids, and that creating
 * tasks moves the incident to In Progress and counts them. It also checks that a task reply copies
 * its investigation, resolution and corrective action onto the parent incident and raises an
 * update alert.
 */
package com.bramezo.handler;

import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import org.junit.Test;

public class DRHCP_IncidentLibraryHandlerTest {

	@Test
	public void incidentAndItsTasksAreNumberedAndFindingsReachTheIncident() throws Exception {
		start();
		template(53040, "DRHCP_IncidentLibraryHandler", null);
		template(53041, "DRHCP_IncidentTaskLibraryHandler", null);
		int incident = save(3040, 53040, "{\"incTitle\":\"Spill\"}");
		assertTrue(recentData(incident).getString("incident_Id").matches("\\d{4}-INC-\\d+"));
		int task = save(3041, 53041, "{\"parentId\":" + incident + "}");
		// A second task under the same incident, so the incident's taskCount is expected to be 2.
		save(3041, 53041, "{\"parentId\":" + incident + "}");
		String taskId = recentData(task).getString("incident_Task_Id");
		assertTrue(taskId, taskId.matches("\\d{4}-INC-Task-\\d+"));
		assertTrue(alerted("INCIDENTTASKCREATED", taskId));
		BasicDBObject data = recentData(incident);
		assertEquals("In Progress", data.getString("incStatus"));
		assertEquals(2, data.getInt("taskCount"));

		// The reply's findings reach the incident under other keys: investigation becomes
		// Investigation, resolutionComments becomes Resolution, and proposedCorrectiveAction
		// becomes correctiveAction.
		reply(task, 3041, 53041, "{\"parentId\":" + incident + ",\"bramezoUID\":" + task + ",\"investigation\":\"Valve open\","
				+ "\"resolutionComments\":\"Valve replaced\",\"proposedCorrectiveAction\":\"Weekly checks\"}");
		data = recentData(incident);
		assertEquals("Valve open", data.getString("Investigation"));
		assertEquals("Valve replaced", data.getString("Resolution"));
		assertEquals("Weekly checks", data.getString("correctiveAction"));
		assertTrue(alerted("INCIDENTTASKUPDATED", "Weekly checks"));
	}
}
