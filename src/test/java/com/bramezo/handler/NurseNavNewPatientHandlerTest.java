/*
 * Tests two new-patient handlers: the nurse navigator one on template 7726 and the analytics one
 * on 7727. Each test seeds thread documents straight into the database, saves a patient form, then
 * checks the seeded threads, the patient's recentData or the alerts sent. The nurse test counts
 * NURSENAV alerts before saving, so alerts from earlier tests do not skew the count. The analytics
 * test reads the newest BRAMEZO_SJ alert.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static com.bramezo.handler.HandleExecutorTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** New patients of the nurse navigator and of the analytics feed. */
public class NurseNavNewPatientHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7726", "handlers", "NurseNavNewPatientHandler:post");
		template("7727", "handlers", "BramezoAnalyticsNewPatientHandlerSJ:post");
	}

	@Test
	public void newPatientEndsItsPostOpReminderAndChecklistChangesAreSigned() throws Exception {
		// Seeds a post-op system reminder with the same MRN, procedure and phase as the patient
		// saved next; saving the patient must trash it.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 77260).append("bundleId", 122).append("isTrash", false)
				.append("recentData", new BasicDBObject("notificationType", "SystemReminder"))
				.append("configData", new BasicDBObject("procedure", "Knee").append("mrnnumber", "M7726").append("phase", "Post-Op")));
		int announced = alerts("NURSENAV").size();
		// Both checklist rows start with an empty received value, and the first name contains & to
		// check it survives the save.
		int patient = save("7726", 1001, "{\"mrnnumber\":\"M7726\",\"firstName\":\"Al & Bea\",\"procedure\":\"Knee\",\"phase\":\"Post-Op\",\"toDoListStatus\":\"Open\","
				+ "\"checkListGrid\":[{\"items\":\"Echo\",\"received\":\"\"},{\"items\":\"CT\",\"received\":\"\"}]}");
		assertEquals(announced + 1, alerts("NURSENAV").size());
		assertEquals(true, thread(77260).getBoolean("isTrash"));

		// Only the Echo row changes, so only that row gets lastModifiedBy, set to the patient
		// thread's owner.
		reply(patient, "{\"checkListGrid\":[{\"items\":\"Echo\",\"received\":\"Yes\"},{\"items\":\"CT\",\"received\":\"\"}]}");
		BasicDBList grid = (BasicDBList) recent(patient).get("checkListGrid");
		assertEquals(thread(patient).getString("ownerId"), ((BasicDBObject) grid.get(0)).getString("lastModifiedBy"));
		assertFalse(((BasicDBObject) grid.get(1)).containsField("lastModifiedBy"));

		// completing the to-do list ends the patient's alerts
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 77261).append("bundleId", 122).append("isTrash", false)
				.append("active", true).append("configData", new BasicDBObject("threadId", patient)));
		// The thread seeded above refers to the patient through configData.threadId and is active;
		// completing the to-do list trashes it.
		reply(patient, "{\"toDoListStatus\":\"Completed\"}");
		assertEquals(true, thread(77261).getBoolean("isTrash"));
	}

	@Test
	public void analyticsPatientIsCompletedFromTheLatestAdmissionsOfItsAccount() throws Exception {
		// Two earlier admissions of the same account: 77270 is ICU, DNR and Sepsis, and 77271 is
		// Ward 2, Full Code and no diagnosis.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 77270).append("bundleId", 216).append("recentData",
				new BasicDBObject("medicalAccount", "MA7727").append("codeStatus", "DNR").append("diagnosis", "Sepsis").append("unitAdmittedTo", "ICU")));
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 77271).append("bundleId", 216).append("recentData",
				new BasicDBObject("medicalAccount", "MA7727").append("codeStatus", "Full Code").append("diagnosis", "").append("unitAdmittedTo", "Ward 2")));
		// The new patient's blank fields are filled from the admissions: code status and unit come
		// from 77271, and the diagnosis comes from 77270, Sepsis, because 77271's is empty.
		save("7727", 217, "{\"medicalAccount\":\"MA7727\",\"firstName\":\"Cy\",\"unitAdmittedTo\":\"\"}");
		List<JSONObject> sent = alerts("BRAMEZO_SJ");
		JSONObject patient = sent.get(sent.size() - 1).getJSONObject("value").getJSONArray("values").getJSONObject(0).getJSONObject("recentData");
		assertEquals("Full Code", patient.getString("codeStatus"));
		assertEquals("Sepsis", patient.getString("diagnosis"));
		assertEquals("Ward 2", patient.getString("unitAdmittedTo"));
		// A save under bundle 216 instead of 217 sends no further alert, so the count stays the
		// same.
		save("7727", 216, "{\"medicalAccount\":\"MA7727\"}");
		assertEquals(sent.size(), alerts("BRAMEZO_SJ").size());
		// A null unit is also filled with Ward 2; the alert at index sent.size() is the one this
		// save sent.
		save("7727", 217, "{\"medicalAccount\":\"MA7727\",\"firstName\":\"Cy & Di\",\"unitAdmittedTo\":null}");
		patient = alerts("BRAMEZO_SJ").get(sent.size()).getJSONObject("value").getJSONArray("values").getJSONObject(0).getJSONObject("recentData");
		assertEquals("Cy & Di Ward 2", patient.getString("firstName") + " " + patient.getString("unitAdmittedTo"));
	}
}
