/*
 * Checks StrokePatientHandler (template 7723) and EpicStrokePatientHandler (template 7724). Nurse
 * navigator patients in bundle 124 raise a NURSENAV alert, and a reply with follow-up answers acts
 * on reminder threads inserted straight into Mongo: alerts found by threadId, and system reminders
 * found by bundle and account number. Epic patients in bundle 123 raise STROKENAV, and their
 * replies set a diagnosis, a quintile sequence id and a discharge flag from the codes and
 * discharge time.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static com.bramezo.handler.HandleExecutorTest.thread;
import static org.junit.Assert.assertEquals;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stroke patients (nurse navigator and Epic): announced on admission, their follow-up reminders kept in step. */
public class StrokePatientHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7723", "handlers", "StrokePatientHandler:post");
		template("7724", "handlers", "EpicStrokePatientHandler:post");
	}

	/**
	 * Inserts a bundle 122 reminder thread with the given id, active unless trashed. Alerts get an
	 * empty message; for other types the message is removed from config, so it sits in recentData
	 * and not in configData.
	 */
	private static int reminder(int id, String type, BasicDBObject config, boolean trash) {
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", id).append("bundleId", 122).append("isTrash", trash)
				.append("active", !trash).append("recentData", new BasicDBObject("notificationType", type)
						.append("message", type.equals("Alert") ? "" : config.remove("message"))).append("configData", config));
		return id;
	}

	/**
	 * Leaves the JSON object unclosed so callers can append more fields; field12 carries the
	 * location Room 5 and field11 is empty.
	 */
	private static String followUps(String first, String thirty, String ninety) {
		return "{\"followUpCompleted\":\"" + first + "\",\"_30followUpCompleted\":\"" + thirty + "\",\"_90followUpCompleted\":\"" + ninety
				+ "\",\"field11\":\"\",\"field12\":\"Room 5\"";
	}

	@Test
	public void strokePatientsAreAnnouncedAndTheirFollowUpsFollowTheForm() throws Exception {
		int announced = alerts("NURSENAV").size();
		int patient = save("7723", 124, "{\"accountnumber\":\"A7723\",\"mrnnumber\":\"M7723\",\"firstName\":\"Ann & Bo\",\"lastName\":\"Lee\"}");
		// The same template saved in bundle 7725 is not announced, so the count grows by one only.
		save("7723", 7725, "{\"accountnumber\":\"A7725\"}");
		assertEquals(announced + 1, alerts("NURSENAV").size());

		// The day15 alert is active; the day30 alert is inserted already trashed and inactive.
		int day15 = reminder(77230, "Alert", new BasicDBObject("threadId", patient).append("backDaysFollowUp", "day15"), false);
		int day30 = reminder(77231, "Alert", new BasicDBObject("threadId", patient).append("backDaysFollowUp", "day30"), true);
		BasicDBObject account = new BasicDBObject("bundleId", 124).append("accountnumber", "A7723");
		// Both system reminders are keyed by bundle 124 and account A7723, matching the patient
		// saved above.
		int three = reminder(77232, "SystemReminder", new BasicDBObject(account).append("message", "3 days Stroke follow up due"), false);
		int ninety = reminder(77233, "SystemReminder", new BasicDBObject(account).append("message", "90 days Stroke follow up due"), false);
		// The answers are Yes for the first follow-up, No for 30 days and Removed for 90 days.
		reply(patient, followUps("Yes", "No", "Removed") + "}");
		// Both alerts point at the patient: day15 ends trashed, while day30, inserted inactive, is
		// expected to be active afterwards.
		assertEquals(true, thread(day15).getBoolean("isTrash"));
		assertEquals(true, thread(day30).getBoolean("active"));
		// The 3-day reminder records the Yes as followUpComplete and field12 as its location.
		assertEquals("Yes", ((BasicDBObject) thread(three).get("configData")).getString("followUpComplete"));
		assertEquals("Room 5", ((BasicDBObject) thread(three).get("configData")).getString("location"));
		// Removed for the 90-day follow-up trashes the 90-day reminder.
		assertEquals(true, thread(ninety).getBoolean("isTrash"));
	}

	@Test
	public void epicStrokePatientsAreDiagnosedByTheirIcdCode() throws Exception {
		int announced = alerts("STROKENAV").size();
		int patient = save("7724", 123, "{\"accountnumber\":\"E7724\",\"firstName\":\"Eve & Flo\"}");
		assertEquals(announced + 1, alerts("STROKENAV").size());
		String form = followUps("", "", "") + ",\"secondaryDiagnosisCode\":\"\",\"principalDiagnosisCode\":";
		// I63.9 yields Ischemic Stroke, diagnosed by ICD code, and a discharge time sets
		// dischargeStatus true in configData.
		reply(patient, form + "\"I63.9\",\"dischargeTime\":\"05-02-2026 10:00\"}");
		assertEquals("Ischemic Stroke", recent(patient).getString("finalClinicalDiagnosis"));
		assertEquals("Yes", recent(patient).getString("strokeDiagnosedByICD"));
		assertEquals(true, ((BasicDBObject) thread(patient).get("configData")).getBoolean("dischargeStatus"));
		String quintile = recent(patient).getString("quintileSeqID");
		// Sending the existing quintileSeqID back keeps it unchanged, while G45.9 changes the
		// diagnosis to Transient Ischemic Attack.
		reply(patient, form + "\"G45.9\",\"dischargeTime\":\"05-02-2026 10:00\",\"quintileSeqID\":\"" + quintile + "\"}");
		assertEquals("Transient Ischemic Attack", recent(patient).getString("finalClinicalDiagnosis"));
		assertEquals(quintile, recent(patient).getString("quintileSeqID"));
		// A code that is neither stroke nor TIA, with an empty discharge time, checks the
		// no-related-code box, clears quintileSeqID and sets dischargeStatus to false.
		reply(patient, form + "\"Z00.0\",\"dischargeTime\":\"\"}");
		assertEquals("checked", recent(patient).getString("noStrokeOrTIARelatedICD9CodePresent"));
		assertEquals("", recent(patient).getString("quintileSeqID"));
		assertEquals(false, ((BasicDBObject) thread(patient).get("configData")).getBoolean("dischargeStatus"));
	}
}
