/*
 * Checks what a box save does when the template has boxHandlers. It assigns users to the child
 * steps from the process grid, opens the first step, and links that step to the next one and its
 * users. It also copies requested documents and the start date into the steps and records each
 * step's owner in the parent thread's config. A second test marks a step as replicated straight in
 * the database. It then checks that activation still assigns the step after it.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.boxSave;
import static com.bramezo.handler.HandleExecutorTest.child;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.template;
import static com.bramezo.handler.HandleExecutorTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** A box save runs the template's boxHandlers once its child threads exist. */
public class BoxHandleExecutorTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
	}

	@Test
	public void boxHandlerAssignsTheStepsAndCopiesTheAuditDataIntoThem() throws Exception {
		// Only the box handler is registered at this point; the child handler is added later, just
		// before the step reply.
		template("9101", "boxHandlers", "BaselineIABoxHandler:post");
		// The first step is assigned "u1,u2" as one comma-separated string and the second is
		// assigned "u3".
		int parent = boxSave("9101", 8004, "{\"auditStartDate\":\"01-05-2027\",\"auditStartDateISODate\":\"2027-01-05\",\"contracts\":[\"C1\"],"
				+ "\"docsRequestedGrid\":[{\"documentName\":\"Policies\"},{\"documentName\":\"Roster\"}],\"processStepsAssignedToUsers\":["
				+ "{\"processSteps\":\"Doc Submission and Review\",\"processStepsAssignedTo\":\"u1,u2\",\"stepsExecutionOrder\":\"1\"},"
				+ "{\"processSteps\":\"Sample Cases\",\"processStepsAssignedTo\":\"u3\",\"stepsExecutionOrder\":\"2\"}]}", "9102",
				"8005:Doc Submission and Review", "8006:Sample Cases", "8007:Supporting Doc Submission and Review", "8008:Field Work",
				"8009:CAP", "8010:Validation", "8011:Final Review and Closure");
		int first = child(parent, 0), second = child(parent, 1);
		BasicDBObject firstStep = recent(first);
		assertTrue(thread(first).getBoolean("active"));
		assertEquals(Arrays.asList("u1", "u2"), firstStep.get("assignedTo"));
		// toBeActivated holds the second step's thread id as a string, and processNextStepUser
		// holds the second step's users.
		assertEquals("" + second, firstStep.getString("toBeActivated"));
		assertEquals(Arrays.asList("u3"), firstStep.get("processNextStepUser"));
		assertEquals(Arrays.asList("Policies", "Roster"), firstStep.get("requestedDocumentInfo"));
		assertFalse(thread(second).getBoolean("active"));
		assertEquals(Arrays.asList("u3"), recent(second).get("assignedTo"));
		// Field Work (index 3) takes the start date as dateAuditStarted, while Final Review and
		// Closure (index 6) keeps the name auditStartDate.
		assertEquals("01-05-2027", recent(child(parent, 3)).getString("dateAuditStarted"));
		assertEquals("01-05-2027", recent(child(parent, 6)).getString("auditStartDate"));
		BasicDBList children = (BasicDBList) ((BasicDBObject) thread(parent).get("configData")).get("childThreads");
		// The owner stored in configData.childThreads keeps the unsplit "u1,u2" string, unlike the
		// assignedTo list.
		assertEquals("u1,u2", ((BasicDBObject) children.get(0)).getString("owner"));

		// Completing the first step adds both its next step's users and its shared users to the parent's stakeholders.
		template("9102", "handlers", "BaselineIAChildHandler:post");
		// The reply names u8 as shared; u3 comes from the next step's users.
		reply(first, "{\"subProcessStatus\":\"Completed\",\"sharedWith\":[\"u8\"]}");
		assertEquals(Arrays.asList("u3", "u8"), recent(parent).get("stakeHolders"));
	}

	/** Activating a process assigns its steps, also when a replicated step has no replicas yet. */
	@Test
	public void parentProcessAssignsTheStepsPastAReplicatedStepWithoutReplicas() throws Exception {
		template("9111", "handlers", "AppraisalParentHandler:post");
		int parent = boxSave("9111", 8200, "{}", "9112", "8201:Self Review", "8202:Manager Review");
		// The first child entry in the parent thread's config is marked as replicated, before the
		// activation reply, which has no replica threads to go with it.
		TestServer.mongo().update(new BasicDBObject("id", parent),
				new BasicDBObject("$set", new BasicDBObject("configData.childThreads.0.replication", true)), "thread");
		reply(parent, "{\"isActiveProcess\":[\"Yes\"],\"processStepsAssignedToUsers\":["
				+ "{\"processSteps\":\"Self Review\",\"processStepsAssignedTo\":\"u1\",\"stepsExecutionOrder\":\"1\"},"
				+ "{\"processSteps\":\"Manager Review\",\"processStepsAssignedTo\":\"u2\",\"stepsExecutionOrder\":\"2\"}]}");
		// The step after the replicated one (index 1) must still receive its assigned user u2.
		assertEquals(Arrays.asList("u2"), recent(child(parent, 1)).get("assignedTo"));
	}
}
