/*
 * Follows a survey from creation, through its delegated entities step and admin review, to Closed.
 * It checks the survey status after each reply. The entities step opens only once a survey owner
 * is assigned, and this must raise a creation alert. The status advances to admin review only
 * after every delegated entity has been updated.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.boxSave;
import static com.bramezo.handler.HandleExecutorTest.child;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.template;
import static com.bramezo.handler.HandleExecutorTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaselineSurveyHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
	}

	@Test
	public void surveyGoesFromDelegatedEntitiesToReviewToClosed() throws Exception {
		template("9201", "handlers", "BaselineSurveyParentHandler:post");
		template("9202", "handlers", "BaselineSurveyChildHandler:post");
		// The two delegated entities listed here are the set that the updateDE replies must cover
		// in full.
		int survey = boxSave("9201", 8092, "{\"surveyName\":\"Vendors\",\"delegatedEntity\":[\"Acme\",\"Globex\"]}", "9202",
				"8093:Delegated Entities", "8094:Admin Review");
		int entities = child(survey, 0), review = child(survey, 1);
		assertTrue(recent(survey).getString("surveyID").matches("\\d{4}-SURVEY-\\d+"));
		// A newly created survey is numbered and waits to be activated.
		assertEquals("Yet to Activate Survey", recent(survey).getString("status"));
		// Without a survey owner the entities' step is not opened.
		reply(survey, "{\"isActiveProcess\":\"Yes\"}");
		assertEquals("Pending with DEs", recent(survey).getString("status"));
		assertFalse(thread(entities).getBoolean("active"));
		int created = alerts("FDR SURVEY CREATION").size();
		// Assigning an owner to an already active survey opens the entities step and adds exactly
		// one creation alert.
		reply(survey, "{\"assignToSurveyOwner\":[\"1\"]}");
		assertTrue(thread(entities).getBoolean("active"));
		assertEquals(created + 1, alerts("FDR SURVEY CREATION").size());
		// Updating only Acme out of the two entities keeps the survey pending; naming both moves
		// it to admin review.
		reply(entities, "{\"updateDE\":[\"Acme\"]}");
		assertEquals("Pending with DEs", recent(survey).getString("status"));
		reply(entities, "{\"updateDE\":[\"Acme\",\"Globex\"]}");
		assertEquals("Admin Review Pending", recent(survey).getString("status"));
		// Final-submitting the entities step opens the review step, and final-submitting the
		// review closes the survey.
		reply(entities, "{\"finalSubmit\":true}");
		assertEquals("Review Complete & Pending Closure", recent(survey).getString("status"));
		assertTrue(thread(review).getBoolean("active"));
		reply(review, "{\"finalSubmit\":true}");
		assertEquals("Closed", recent(survey).getString("status"));
		assertFalse(alerts("FDR SURVEY REVIEW").isEmpty());
	}
}
